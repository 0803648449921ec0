// Part of the stand-in for the Firebase Realtime Database (its real client half needs the Play
// services app on the phone and Google's servers, which this host lacks): maps stored values to and
// from the app's model classes the way the real SDK's class mapper does (public getters and fields
// name the properties; setters, public fields and fields backing a getter are filled).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns model objects into property maps and maps back into model objects by reflection. toMap
 * reads the getter-derived names first, then public instance fields not already present. convert
 * passes through values that already fit, converts numbers and booleans through convertPrimitive,
 * and sends any other map to toBean. toBean builds the object with its no-argument constructor and
 * hands set each key whose lower-cased form is a known property; set converts the value again for
 * the setter's or field's type, so nested model objects are filled recursively.
 */
final class ValueMapper {

    private ValueMapper() {
    }

    /** "getTitle" gives "title", "isTVType" gives "tvtype": the leading capitals are lowered. */
    private static String propertyName(String methodName, String prefix) {
        char[] chars = methodName.substring(prefix.length()).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getReturnType() == void.class || method.getName().equals("getClass")) {
            return null;
        } else if (method.getName().startsWith("get") && method.getName().length() > 3) {
            return propertyName(method.getName(), "get");
        } else if (method.getName().startsWith("is") && method.getName().length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            return propertyName(method.getName(), "is");
        }
        return null;
    }

    private static boolean isInstanceField(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers);
    }

    /** Lower-cased names of the properties a class exposes through public getters and fields. */
    private static Set<String> properties(Class<?> cls) {
        Set<String> names = new HashSet<>();
        for (Method method : cls.getMethods()) {
            String name = getterProperty(method);
            if (name != null) {
                names.add(name.toLowerCase(Locale.US));
            }
        }
        for (Field field : cls.getFields()) {
            if (isInstanceField(field)) {
                names.add(field.getName().toLowerCase(Locale.US));
            }
        }
        return names;
    }

    /** The stored form of an object of a model class: its properties by name. */
    static Map<String, Object> toMap(Object bean) {
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            for (Method method : bean.getClass().getMethods()) {
                String name = getterProperty(method);
                if (name != null) {
                    result.put(name, method.invoke(bean));
                }
            }
            for (Field field : bean.getClass().getFields()) {
                if (isInstanceField(field) && !result.containsKey(field.getName().toLowerCase(Locale.US))) {
                    result.put(field.getName(), field.get(bean));
                }
            }
        } catch (Exception e) {
            throw new DatabaseException("Failed to serialize " + bean.getClass().getName() + ": " + e);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> cls) {
        if (value == null) {
            return null;
        }
        if (cls.isPrimitive()) {
            return (T) convertPrimitive(value, cls);
        } else if (cls == Object.class || cls.isInstance(value) && !(value instanceof Map)) {
            return (T) value;
        } else if (Number.class.isAssignableFrom(cls) || cls == Boolean.class) {
            return (T) convertPrimitive(value, cls);
        } else if (Map.class.isAssignableFrom(cls) && value instanceof Map) {
            return (T) value;
        } else if (cls == String.class || !(value instanceof Map)) {
            throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to type " + cls.getName());
        }
        return toBean((Map<String, Object>) value, cls);
    }

    private static Object convertPrimitive(Object value, Class<?> cls) {
        if (cls == boolean.class || cls == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
        } else if (value instanceof Number) {
            Number number = (Number) value;
            if (cls == long.class || cls == Long.class) {
                return number.longValue();
            } else if (cls == int.class || cls == Integer.class) {
                return number.intValue();
            } else if (cls == double.class || cls == Double.class) {
                return number.doubleValue();
            } else if (cls == float.class || cls == Float.class) {
                return number.floatValue();
            } else if (cls == short.class || cls == Short.class) {
                return number.shortValue();
            }
        }
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to type " + cls.getName());
    }

    private static <T> T toBean(Map<String, Object> values, Class<T> cls) {
        Set<String> properties = properties(cls);
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                String key = entry.getKey();
                if (properties.contains(key.toLowerCase(Locale.US))) {
                    set(bean, cls, key, entry.getValue());
                }
            }
            return bean;
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException("Class " + cls.getName() + " could not be mapped: " + e);
        }
    }

    /** Fills one property by its setter, else by the field of that name; unknown keys are skipped. */
    private static void set(Object bean, Class<?> cls, String key, Object value) throws Exception {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().startsWith("set") && method.getParameterTypes().length == 1
                        && !Modifier.isStatic(method.getModifiers()) && key.equals(propertyName(method.getName(), "set"))) {
                    method.setAccessible(true);
                    method.invoke(bean, convert(value, method.getParameterTypes()[0]));
                    return;
                }
            }
        }
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (isInstanceField(field) && key.equals(field.getName())) {
                    field.setAccessible(true);
                    field.set(bean, convert(value, field.getType()));
                    return;
                }
            }
        }
    }
}
