// Stand-in for the Firebase Realtime Database's com.google.firebase.database.Query (its real client
// half needs the Play services app on the phone and Google's servers, which this host lacks).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location, optionally ordered by a child's value or by the value itself and filtered to one
 * value of that order.
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    /** null: key order; "" : by value; else the child key to order by. */
    final String orderBy;
    final Object equalTo;
    final boolean filtered;

    Query(FirebaseDatabase database, List<String> path, String orderBy, Object equalTo, boolean filtered) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
        this.filtered = filtered;
    }

    public Query orderByChild(String childKey) {
        return new Query(database, path, childKey, equalTo, filtered);
    }

    public Query orderByValue() {
        return new Query(database, path, "", equalTo, filtered);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    DatabaseReference getReference() {
        return new DatabaseReference(database, path);
    }

    @SuppressWarnings("unchecked")
    private Object orderValue(Object child) {
        if ("".equals(orderBy)) {
            return child;
        }
        return child instanceof Map ? ((Map<String, Object>) child).get(orderBy) : null;
    }

    /** The data this query sees, taken from a copy of the location's node. */
    @SuppressWarnings("unchecked")
    Object apply(Object node) {
        if (orderBy == null && !filtered || !(node instanceof Map)) {
            return node;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int result = orderBy == null ? 0 : Nodes.compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                return result != 0 ? result : Nodes.KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            Object key = orderBy == null ? entry.getKey() : orderValue(entry.getValue());
            if (!filtered || Nodes.compareValues(key, equalTo) == 0 && key != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result.isEmpty() ? null : result;
    }
}
