// Stand-in for xUtils 2 DbUtils (com.lidroid.xutils, not served): stores entity objects in SQLite.
// One table per entity class (named after the class), one column per non-static, non-transient
// field of a simple type (column = field name; fields of other types are not stored), and the
// field "id" as the key: an int/Integer/long/Long id is an autoincrement key. Tables are created,
// and missing columns added, on first use. All values are bound as SQL parameters.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
    private static final Set<String> OPERATORS = new HashSet<String>(Arrays.asList(
            "=", "!=", "<>", "<", ">", "<=", ">=", "LIKE", "like"));

    private final SQLiteOpenHelper helper;
    private final Map<Class<?>, Table> tables = new HashMap<Class<?>, Table>();
    private boolean allowTransaction;
    private boolean debug;

    private DbUtils(Context context, String dbName, int version, final DbUpgradeListener listener) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // With a null listener a version change leaves the existing tables as they are in
                // this stub, whereas xUtils 2 drops all tables when the version changes and no
                // upgrade listener was given.
                if (listener != null) {
                    listener.onUpgrade(DbUtils.this, oldVersion, newVersion);
                }
            }
        };
    }

    public static synchronized DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
        DbUtils db = INSTANCES.get(dbName);
        if (db == null) {
            db = new DbUtils(context, dbName, dbVersion, listener);
            INSTANCES.put(dbName, db);
        }
        return db;
    }

    public DbUtils configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        return this;
    }

    public DbUtils configDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T findFirst(Selector selector) throws DbException {
        // Looking up the table creates it if it is missing, so a query on an entity that was never
        // saved runs against a new empty table and returns null; xUtils 2 returns null without
        // creating the table.
        Table table = table(selector.getEntityType());
        StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(table.name).append('"');
        List<String[]> conditions = selector.getConditions();
        List<Object> values = selector.getValues();
        List<String> args = new ArrayList<String>();
        for (int i = 0; i < conditions.size(); i++) {
            String column = conditions.get(i)[0];
            String op = conditions.get(i)[1];
            if (!table.columns.containsKey(column)) {
                throw new DbException("no column " + column + " in " + table.name);
            }
            // Only the nine comparison operators in OPERATORS pass this check, and conditions are
            // joined only with AND; xUtils 2 also accepts operators such as IN and BETWEEN, which
            // this stub rejects with a DbException.
            if (!OPERATORS.contains(op)) {
                throw new DbException("unsupported operator " + op);
            }
            sql.append(i == 0 ? " WHERE " : " AND ");
            Object value = values.get(i);
            if (value == null && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
                sql.append('"').append(column).append("\" IS ").append("=".equals(op) ? "NULL" : "NOT NULL");
            } else {
                sql.append('"').append(column).append("\" ").append(op).append(" ?");
                args.add(sqlText(value));
            }
        }
        sql.append(" LIMIT 1");
        return (T) queryFirst(table, sql.toString(), args.toArray(new String[0]));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T findFirst(Class<T> entityType) throws DbException {
        Table table = table(entityType);
        return (T) queryFirst(table, "SELECT * FROM \"" + table.name + "\" LIMIT 1", new String[0]);
    }

    public synchronized void save(Object entity) throws DbException {
        insert(entity);
    }

    public synchronized boolean saveBindingId(Object entity) throws DbException {
        long rowId = insert(entity);
        if (rowId < 0) {
            return false;
        }
        Table table = table(entity.getClass());
        if (table.autoId) {
            setValue(table.idField, entity, rowId);
        }
        return true;
    }

    public synchronized void update(Object entity) throws DbException {
        final Table table = table(entity.getClass());
        final Object id = idValue(table, entity);
        final ContentValues values = contentValues(table, entity, false);
        if (debug) {
            Log.d("DbUtils", "UPDATE " + table.name + " " + values + " WHERE id=" + id);
        }
        write(new Work() {
            @Override
            public long run(SQLiteDatabase db) {
                return db.update("\"" + table.name + "\"", values, "\"id\" = ?", new String[]{sqlText(id)});
            }
        });
    }

    public synchronized void delete(Object entity) throws DbException {
        final Table table = table(entity.getClass());
        final Object id = idValue(table, entity);
        write(new Work() {
            @Override
            public long run(SQLiteDatabase db) {
                return db.delete("\"" + table.name + "\"", "\"id\" = ?", new String[]{sqlText(id)});
            }
        });
    }

    public synchronized void deleteAll(Class<?> entityType) throws DbException {
        final Table table = table(entityType);
        write(new Work() {
            @Override
            public long run(SQLiteDatabase db) {
                return db.delete("\"" + table.name + "\"", null, null);
            }
        });
    }

    // ---- internals ----

    private interface Work {
        long run(SQLiteDatabase db);
    }

    private static final class Table {
        Class<?> type;
        String name;
        Field idField;
        boolean autoId;
        final Map<String, Field> columns = new LinkedHashMap<String, Field>();
    }

    private long write(Work work) throws DbException {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (!allowTransaction) {
                return work.run(db);
            }
            db.beginTransaction();
            try {
                long result = work.run(db);
                db.setTransactionSuccessful();
                return result;
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private long insert(Object entity) throws DbException {
        final Table table = table(entity.getClass());
        final ContentValues values = contentValues(table, entity, true);
        if (debug) {
            Log.d("DbUtils", "INSERT " + table.name + " " + values);
        }
        return write(new Work() {
            @Override
            public long run(SQLiteDatabase db) {
                return db.insertOrThrow("\"" + table.name + "\"", null, values);
            }
        });
    }

    private Object idValue(Table table, Object entity) throws DbException {
        try {
            Object id = table.idField.get(entity);
            if (id == null) {
                throw new DbException("entity " + table.name + " has no id");
            }
            return id;
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private ContentValues contentValues(Table table, Object entity, boolean forInsert) throws DbException {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> column : table.columns.entrySet()) {
                Field field = column.getValue();
                Object value = field.get(entity);
                if (field == table.idField) {
                    // An autoincrement key is left to SQLite unless the entity already has one;
                    // an update never rewrites the key.
                    if (!forInsert || (table.autoId && (value == null || ((Number) value).longValue() == 0))) {
                        continue;
                    }
                }
                put(values, column.getKey(), value);
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
        return values;
    }

    private static void put(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Boolean) {
            values.put(key, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Date) {
            values.put(key, ((Date) value).getTime());
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            values.put(key, ((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            values.put(key, ((Number) value).doubleValue());
        } else if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else if (value instanceof Enum) {
            values.put(key, ((Enum<?>) value).name());
        } else {
            values.put(key, value.toString());
        }
    }

    private static String sqlText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }

    private Object queryFirst(Table table, String sql, String[] args) throws DbException {
        if (debug) {
            Log.d("DbUtils", sql + " " + Arrays.toString(args));
        }
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().rawQuery(sql, args);
            if (!cursor.moveToFirst()) {
                return null;
            }
            Object entity = newEntity(table);
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                Field field = table.columns.get(cursor.getColumnName(i));
                if (field != null) {
                    readColumn(cursor, i, field, entity);
                }
            }
            return entity;
        } catch (RuntimeException e) {
            throw new DbException(e);
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static Object newEntity(Table table) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> ctor = table.type.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    private static void readColumn(Cursor c, int i, Field field, Object entity) throws IllegalAccessException {
        Class<?> t = field.getType();
        if (c.isNull(i)) {
            if (!t.isPrimitive()) {
                field.set(entity, null);
            }
            return;
        }
        if (t == int.class || t == Integer.class) {
            field.set(entity, c.getInt(i));
        } else if (t == long.class || t == Long.class) {
            field.set(entity, c.getLong(i));
        } else if (t == short.class || t == Short.class) {
            field.set(entity, c.getShort(i));
        } else if (t == byte.class || t == Byte.class) {
            field.set(entity, (byte) c.getInt(i));
        } else if (t == boolean.class || t == Boolean.class) {
            field.set(entity, c.getInt(i) != 0);
        } else if (t == float.class || t == Float.class) {
            field.set(entity, c.getFloat(i));
        } else if (t == double.class || t == Double.class) {
            field.set(entity, c.getDouble(i));
        } else if (t == Date.class) {
            field.set(entity, new Date(c.getLong(i)));
        } else if (t == byte[].class) {
            field.set(entity, c.getBlob(i));
        } else if (t.isEnum()) {
            for (Object constant : t.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(c.getString(i))) {
                    field.set(entity, constant);
                }
            }
        } else {
            field.set(entity, c.getString(i));
        }
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        if (t == String.class || t == char.class || t == Character.class || t.isEnum()) {
            return "TEXT";
        }
        return null;
    }

    private Table table(Class<?> type) throws DbException {
        Table table = tables.get(type);
        if (table != null) {
            return table;
        }
        table = new Table();
        table.type = type;
        table.name = type.getName().replace('.', '_').replace('$', '_');
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || sqlType(field.getType()) == null || table.columns.containsKey(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                table.columns.put(field.getName(), field);
            }
        }
        // Only a field named exactly id becomes the key in this stub; xUtils 2 also takes a field
        // annotated @Id, or one named _id, as the key.
        table.idField = table.columns.get("id");
        if (table.idField == null) {
            throw new DbException(type.getName() + " has no id field");
        }
        Class<?> idType = table.idField.getType();
        table.autoId = idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class;

        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table.name).append("\" (");
        ddl.append("\"id\" ").append(table.autoId ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(idType) + " PRIMARY KEY");
        for (Map.Entry<String, Field> column : table.columns.entrySet()) {
            if (column.getValue() != table.idField) {
                ddl.append(", \"").append(column.getKey()).append("\" ").append(sqlType(column.getValue().getType()));
            }
        }
        ddl.append(')');
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (debug) {
                Log.d("DbUtils", ddl.toString());
            }
            db.execSQL(ddl.toString());
            Set<String> existing = new HashSet<String>();
            Cursor info = db.rawQuery("PRAGMA table_info(\"" + table.name + "\")", null);
            try {
                while (info.moveToNext()) {
                    existing.add(info.getString(info.getColumnIndexOrThrow("name")));
                }
            } finally {
                info.close();
            }
            // This stub adds any field that has no column yet with ALTER TABLE, so a new field on
            // an entity class gets a column in an existing table; xUtils 2 only issues CREATE
            // TABLE IF NOT EXISTS and adds no columns to a table that already exists.
            for (Map.Entry<String, Field> column : table.columns.entrySet()) {
                if (!existing.contains(column.getKey())) {
                    db.execSQL("ALTER TABLE \"" + table.name + "\" ADD COLUMN \"" + column.getKey() + "\" "
                            + sqlType(column.getValue().getType()));
                }
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        tables.put(type, table);
        return table;
    }

    private static void setValue(Field field, Object entity, long value) throws DbException {
        try {
            Class<?> t = field.getType();
            if (t == int.class || t == Integer.class) {
                field.set(entity, (int) value);
            } else {
                field.set(entity, value);
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }
}
