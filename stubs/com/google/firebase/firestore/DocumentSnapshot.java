/*
 * Stand-in for Cloud Firestore's document snapshot: the id and a copy of the fields at the time
 * of the snapshot (null data when the document does not exist).
 */
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private static final SnapshotMetadata METADATA = new SnapshotMetadata();
    private final String mId;
    private final Map<String, Object> mData;

    DocumentSnapshot(String id, Map<String, Object> data) {
        mId = id;
        mData = data;
    }

    public String getId() {
        return mId;
    }

    public boolean exists() {
        return mData != null;
    }

    public Map<String, Object> getData() {
        return mData == null ? null : new HashMap<>(mData);
    }

    public SnapshotMetadata getMetadata() {
        return METADATA;
    }

    /**
     * Builds the object with its no-argument constructor and fills each field through the
     * matching bean setter (field "txt" -> setTxt) or public field. Fields with no setter or
     * public field are skipped; a value that cannot be converted is an error.
     */
    public <T> T toObject(Class<T> valueType) {
        if (mData == null) {
            return null;
        }
        try {
            java.lang.reflect.Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> entry : mData.entrySet()) {
                setProperty(object, entry.getKey(), entry.getValue());
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + valueType.getName(), e);
        }
    }

    private static void setProperty(Object object, String name, Object value) throws ReflectiveOperationException {
        if (name.isEmpty()) {
            return;
        }
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterTypes().length == 1) {
                Object converted = convert(value, method.getParameterTypes()[0], name);
                if (converted != null || !method.getParameterTypes()[0].isPrimitive()) {
                    method.invoke(object, converted);
                }
                return;
            }
        }
        try {
            Field field = object.getClass().getField(name);
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                Object converted = convert(value, field.getType(), name);
                if (converted != null || !field.getType().isPrimitive()) {
                    field.set(object, converted);
                }
            }
        } catch (NoSuchFieldException ignored) {
            // No property of that name on the class: the field is skipped.
        }
    }

    private static Object convert(Object value, Class<?> type, String name) {
        if (value == null) {
            return null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        if (value instanceof Boolean && type == boolean.class) {
            return value;
        }
        throw new RuntimeException("Could not convert field '" + name + "' of type "
                + value.getClass().getName() + " to " + type.getName());
    }
}
