/*
 * Stand-in for ActiveAndroid (not served by any registry): a small working replacement over
 * android.database.sqlite with only the members the app calls.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Table name, id column and column fields of a model class, with the conversions to SQLite. */
public final class TableInfo {

    private static final Map<Class<?>, TableInfo> INFOS = new HashMap<>();

    final Class<? extends Model> type;
    public final String name;
    final String idName;
    final Map<String, Field> columns = new LinkedHashMap<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        // A class without @Table fails here with a NullPointerException; ActiveAndroid falls back
        // to the class's simple name as the table name.
        name = table.name();
        idName = table.id();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    columns.put(column.name().isEmpty() ? field.getName() : column.name(), field);
                }
            }
        }
    }

    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    List<String> createSql() {
        List<String> sql = new ArrayList<>();
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (").append(idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            Class<?> fieldType = entry.getValue().getType();
            create.append(", ").append(entry.getKey()).append(' ').append(sqlType(fieldType));
            if (Model.class.isAssignableFrom(fieldType)) {
                @SuppressWarnings("unchecked")
                TableInfo target = of((Class<? extends Model>) fieldType);
                Column column = entry.getValue().getAnnotation(Column.class);
                create.append(" REFERENCES ").append(target.name).append('(').append(target.idName).append(')')
                        .append(" ON DELETE ").append(column.onDelete().name().replace('_', ' '))
                        .append(" ON UPDATE ").append(column.onUpdate().name().replace('_', ' '));
            }
        }
        sql.add(create.append(')').toString());
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            if (entry.getValue().getAnnotation(Column.class).index()) {
                sql.add("CREATE INDEX IF NOT EXISTS index_" + name + "_" + entry.getKey()
                        + " ON " + name + "(" + entry.getKey() + ")");
            }
        }
        return sql;
    }

    /**
     * Everything but strings and floating types maps to INTEGER; ActiveAndroid maps char to TEXT
     * and byte arrays to BLOB.
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    /** The value SQLite stores for a field value or a query argument. */
    public static Object toSql(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Model) {
            return ((Model) value).getId();
        }
        return value;
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> entry : columns.entrySet()) {
                Object value = toSql(entry.getValue().get(model));
                if (value == null) {
                    values.putNull(entry.getKey());
                } else if (value instanceof Number && !(value instanceof Double || value instanceof Float)) {
                    values.put(entry.getKey(), ((Number) value).longValue());
                } else if (value instanceof Number) {
                    values.put(entry.getKey(), ((Number) value).doubleValue());
                } else {
                    values.put(entry.getKey(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T load(Cursor cursor) {
        try {
            java.lang.reflect.Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = (T) constructor.newInstance();
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(idName)));
            for (Map.Entry<String, Field> entry : columns.entrySet()) {
                int index = cursor.getColumnIndex(entry.getKey());
                if (index >= 0) {
                    entry.getValue().set(model, read(cursor, index, entry.getValue().getType()));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object read(Cursor cursor, int index, Class<?> type) {
        boolean isNull = cursor.isNull(index);
        if (type == String.class) {
            return isNull ? null : cursor.getString(index);
        }
        if (type == int.class || type == Integer.class) {
            return isNull && type == Integer.class ? null : cursor.getInt(index);
        }
        if (type == long.class || type == Long.class) {
            return isNull && type == Long.class ? null : cursor.getLong(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return isNull && type == Boolean.class ? null : cursor.getInt(index) != 0;
        }
        if (type == double.class || type == Double.class) {
            return isNull && type == Double.class ? null : cursor.getDouble(index);
        }
        if (type == float.class || type == Float.class) {
            return isNull && type == Float.class ? null : cursor.getFloat(index);
        }
        if (type == Date.class) {
            return isNull ? null : new Date(cursor.getLong(index));
        }
        if (Model.class.isAssignableFrom(type)) {
            return isNull ? null : Model.load((Class<? extends Model>) type, cursor.getLong(index));
        }
        // Byte, short, char and byte-array fields end here, though ActiveAndroid reads them.
        throw new IllegalArgumentException("unsupported column type " + type);
    }
}
