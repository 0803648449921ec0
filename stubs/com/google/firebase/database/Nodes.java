// Part of the stand-in for the Firebase Realtime Database (its real client half needs the Play
// services app on the phone and Google's servers, which this host lacks): the tree the in-memory
// database keeps, and the ordering rules of its keys and values.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A node is null (absent), a String, Boolean, Long or Double leaf, or a TreeMap of non-null
 * children kept in key order. Empty maps do not exist: removing the last child removes the node.
 */
final class Nodes {

    /** Keys that are 32-bit integers come first, in numeric order; the rest follow as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            } else if (ia != null) {
                return -1;
            } else if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private Nodes() {
    }

    private static Integer intKey(String key) {
        if (key.matches("-?(0|[1-9][0-9]{0,9})")) {
            long value = Long.parseLong(key);
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                return (int) value;
            }
        }
        return null;
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static List<String> append(List<String> path, String childPath) {
        List<String> result = new ArrayList<>(path);
        result.addAll(split(childPath));
        return result;
    }

    /** Turns a value the app writes into a node: numbers become Long (whole) or Double. */
    @SuppressWarnings("unchecked")
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0E18) {
                return (long) d;
            }
            return d;
        } else if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(entry.getKey(), child);
                }
            }
            return node.isEmpty() ? null : node;
        } else if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            Map<String, Object> node = new LinkedHashMap<>();
            int i = 0;
            for (Object item : items) {
                node.put(String.valueOf(i++), item);
            }
            return normalize(node);
        }
        return normalize(ValueMapper.toMap(value));
    }

    /** A copy of the node at path, with maps as LinkedHashMaps in key order; null if absent. */
    @SuppressWarnings("unchecked")
    static Object get(Object root, List<String> path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(segment);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (node instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                result.put(entry.getKey(), copy(entry.getValue()));
            }
            return result;
        }
        return node;
    }

    /** Returns the new root after putting the already normalized value at path. */
    @SuppressWarnings("unchecked")
    static Object set(Object root, List<String> path, Object value) {
        if (path.isEmpty()) {
            return value;
        }
        Object base = root instanceof TreeMap ? root : root instanceof Map ? normalize(root) : null;
        TreeMap<String, Object> node = base != null ? (TreeMap<String, Object>) base : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(0);
        Object child = set(node.get(key), path.subList(1, path.size()), value);
        if (child == null) {
            node.remove(key);
        } else {
            node.put(key, child);
        }
        return node.isEmpty() ? null : node;
    }

    private static int typeRank(Object value) {
        if (value == null) {
            return 0;
        } else if (Boolean.FALSE.equals(value)) {
            return 1;
        } else if (Boolean.TRUE.equals(value)) {
            return 2;
        } else if (value instanceof Number) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        }
        return 5;
    }

    /** The order of orderByChild/orderByValue: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int rank = typeRank(a) - typeRank(b);
        if (rank != 0) {
            return rank;
        } else if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }
}
