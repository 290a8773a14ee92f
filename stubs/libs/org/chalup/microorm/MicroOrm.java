// Stand-in for microorm (org.chalup.microorm), written from the app's calls.
// Maps the current cursor row onto the fields annotated with @Column (superclasses included).
package org.chalup.microorm;

import android.database.Cursor;

import org.chalup.microorm.annotations.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class MicroOrm {

    public <T> T fromCursor(Cursor cursor, Class<T> klass) {
        T object = newInstance(klass);
        for (Class<?> c = klass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) continue;
                int index = cursor.getColumnIndex(column.value());
                if (index < 0) continue;
                field.setAccessible(true);
                try {
                    field.set(object, read(cursor, index, field.getType()));
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("Cannot set field " + field, e);
                }
            }
        }
        return object;
    }

    public <T> List<T> listFromCursor(Cursor cursor, Class<T> klass) {
        List<T> result = new ArrayList<>();
        if (cursor == null || !cursor.moveToFirst()) return result;
        do {
            result.add(fromCursor(cursor, klass));
        } while (cursor.moveToNext());
        return result;
    }

    private static Object read(Cursor cursor, int i, Class<?> type) {
        boolean isNull = cursor.isNull(i);
        if (type == String.class) return isNull ? null : cursor.getString(i);
        if (type == int.class) return isNull ? 0 : cursor.getInt(i);
        if (type == Integer.class) return isNull ? null : cursor.getInt(i);
        if (type == long.class) return isNull ? 0L : cursor.getLong(i);
        if (type == Long.class) return isNull ? null : cursor.getLong(i);
        if (type == short.class) return isNull ? (short) 0 : cursor.getShort(i);
        if (type == Short.class) return isNull ? null : cursor.getShort(i);
        if (type == double.class) return isNull ? 0d : cursor.getDouble(i);
        if (type == Double.class) return isNull ? null : cursor.getDouble(i);
        if (type == float.class) return isNull ? 0f : cursor.getFloat(i);
        if (type == Float.class) return isNull ? null : cursor.getFloat(i);
        if (type == boolean.class) return !isNull && toBoolean(cursor, i);
        if (type == Boolean.class) return isNull ? null : toBoolean(cursor, i);
        if (type == byte[].class) return isNull ? null : cursor.getBlob(i);
        throw new IllegalArgumentException("Unsupported column field type " + type.getName());
    }

    private static boolean toBoolean(Cursor cursor, int i) {
        if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
            String s = cursor.getString(i).trim();
            return s.equalsIgnoreCase("true") || (!s.isEmpty() && !s.equals("0") && !s.equalsIgnoreCase("false"));
        }
        return cursor.getLong(i) != 0;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(Class<T> klass) {
        try {
            Constructor<T> constructor = klass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            try {
                // no no-argument constructor: allocate without running one, as the fields are filled from the row
                Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                Field f = unsafeClass.getDeclaredField("theUnsafe");
                f.setAccessible(true);
                return (T) unsafeClass.getMethod("allocateInstance", Class.class).invoke(f.get(null), klass);
            } catch (ReflectiveOperationException e2) {
                throw new IllegalArgumentException("Cannot instantiate " + klass.getName(), e2);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot instantiate " + klass.getName(), e);
        }
    }
}
