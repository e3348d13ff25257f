// Stand-in for xUtils 2 (com.lidroid.xutils): DbUtils, a small ORM over android.database.sqlite.
// One database ("xUtils.db"); a table per entity class (@Table name, else the class name) made on
// first use; columns from the fields (@Column column, else the field name); the key is the @Id
// field, else a field named id or _id, and an int/long key is filled in by SQLite.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {

	private static final String DB_NAME = "xUtils.db";
	private static DbUtils instance;

	private final Context context;
	private final SQLiteDatabase db;
	private final Map<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();

	private DbUtils(Context context) {
		this.context = context;
		this.db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	/** One instance per application, as long as its database is open. */
	public static synchronized DbUtils create(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app || !instance.db.isOpen()) {
			instance = new DbUtils(app);
		}
		return instance;
	}

	/**
	 * Unlike xUtils, where save leaves the entity's id field untouched, this one also writes the
	 * generated key back into it, as saveBindingId does.
	 */
	public void save(Object entity) throws DbException {
		saveBindingId(entity);
	}

	/** Inserts the entity and writes the key SQLite gave it back into its id field. */
	public synchronized boolean saveBindingId(Object entity) throws DbException {
		TableInfo table = table(entity.getClass());
		try {
			ContentValues values = new ContentValues();
			for (Field field : table.columns) {
				if (field != table.id || !table.autoId) {
					put(values, table.columnName(field), field.get(entity));
				}
			}
			long rowId = db.insertOrThrow(table.name, null, values);
			if (table.autoId) {
				if (table.id.getType() == long.class || table.id.getType() == Long.class) {
					table.id.set(entity, rowId);
				} else {
					table.id.set(entity, (int) rowId);
				}
			}
			return rowId != -1;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** Updates the given columns (all when none are named) of the row with the entity's key. */
	public synchronized void update(Object entity, String... columns) throws DbException {
		TableInfo table = table(entity.getClass());
		if (table.id == null) {
			throw new DbException("no id in " + table.name);
		}
		try {
			Object key = table.id.get(entity);
			WhereBuilder where = WhereBuilder.b(table.columnName(table.id), "=", key);
			update(table, entity, where, columns);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	public synchronized void update(Object entity, WhereBuilder where, String... columns) throws DbException {
		update(table(entity.getClass()), entity, where, columns);
	}

	private void update(TableInfo table, Object entity, WhereBuilder where, String[] columns) throws DbException {
		try {
			List<String> names = Arrays.asList(columns);
			ContentValues values = new ContentValues();
			for (Field field : table.columns) {
				String name = table.columnName(field);
				if (names.isEmpty() ? field != table.id : names.contains(name)) {
					put(values, name, field.get(entity));
				}
			}
			db.update(table.name, values, where.toString(), where.getBindArgs());
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public synchronized void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		TableInfo table = table(entityType);
		try {
			db.delete(table.name, where.toString(), where.getBindArgs());
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public synchronized void deleteAll(Class<?> entityType) throws DbException {
		TableInfo table = table(entityType);
		try {
			db.delete(table.name, null, null);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** The first row the selector finds, or null. */
	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = query(selector, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Selector selector) throws DbException {
		return query(selector, 0);
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return query(Selector.from(entityType), 0);
	}

	@SuppressWarnings("unchecked")
	private synchronized <T> List<T> query(Selector selector, int limit) throws DbException {
		// table() creates a missing table here, so a query on an entity never saved gives an empty
		// list, or null from findFirst; xUtils instead returns null from findAll when the table
		// does not exist.
		TableInfo table = table(selector.getEntityType());
		StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(table.name).append('"');
		String[] args = null;
		WhereBuilder where = selector.getWhereBuilder();
		if (where != null) {
			sql.append(" WHERE ").append(where);
			args = where.getBindArgs();
		}
		if (selector.getOrderBy() != null) {
			sql.append(" ORDER BY ").append(selector.getOrderBy());
		}
		if (limit > 0) {
			sql.append(" LIMIT ").append(limit);
		}
		List<T> result = new ArrayList<T>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), args);
			Constructor<?> constructor = selector.getEntityType().getDeclaredConstructor();
			constructor.setAccessible(true);
			while (cursor.moveToNext()) {
				Object entity = constructor.newInstance();
				for (Field field : table.columns) {
					int index = cursor.getColumnIndex(table.columnName(field));
					if (index >= 0 && !cursor.isNull(index)) {
						field.set(entity, read(cursor, index, field.getType()));
					}
				}
				result.add((T) entity);
			}
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/** The table of an entity class, created in the database the first time it is used. */
	private TableInfo table(Class<?> entityType) throws DbException {
		TableInfo table = tables.get(entityType);
		if (table == null) {
			table = new TableInfo(entityType);
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table.name).append("\" (");
			for (int i = 0; i < table.columns.size(); i++) {
				Field field = table.columns.get(i);
				if (i > 0) {
					sql.append(", ");
				}
				sql.append('"').append(table.columnName(field)).append("\" ").append(sqlType(field.getType()));
				if (field == table.id) {
					sql.append(table.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
				}
			}
			sql.append(')');
			try {
				db.execSQL(sql.toString());
			} catch (Exception e) {
				throw new DbException(e);
			}
			tables.put(entityType, table);
		}
		return table;
	}

	private static boolean isColumnType(Class<?> type) {
		return type == String.class || sqlType(type) != null;
	}

	private static String sqlType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		}
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return "REAL";
		}
		return null;
	}

	private static void put(ContentValues values, String name, Object value) {
		if (value == null) {
			values.putNull(name);
		} else if (value instanceof String) {
			values.put(name, (String) value);
		} else if (value instanceof Boolean) {
			values.put(name, (Boolean) value ? 1 : 0);
		} else if (value instanceof Integer || value instanceof Short) {
			values.put(name, ((Number) value).intValue());
		} else if (value instanceof Long) {
			values.put(name, (Long) value);
		} else {
			values.put(name, ((Number) value).doubleValue());
		}
	}

	private static Object read(Cursor cursor, int index, Class<?> type) {
		if (type == String.class) {
			return cursor.getString(index);
		}
		if (type == int.class || type == Integer.class) {
			return cursor.getInt(index);
		}
		if (type == long.class || type == Long.class) {
			return cursor.getLong(index);
		}
		if (type == short.class || type == Short.class) {
			return cursor.getShort(index);
		}
		if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(index) != 0;
		}
		if (type == float.class || type == Float.class) {
			return cursor.getFloat(index);
		}
		return cursor.getDouble(index);
	}

	/** Table name, columns and key of an entity class. */
	private static class TableInfo {
		final String name;
		final List<Field> columns = new ArrayList<Field>();
		Field id;
		boolean autoId;

		TableInfo(Class<?> type) {
			Table table = type.getAnnotation(Table.class);
			name = table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_');
			Field named = null;
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int mod = field.getModifiers();
					// Fields of any other type, such as Date or byte[], are left out of the table
					// here, while xUtils stores such fields through its column converters.
					if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic() || !isColumnType(field.getType())) {
						continue;
					}
					field.setAccessible(true);
					columns.add(field);
					if (field.isAnnotationPresent(Id.class)) {
						id = field;
					} else if (named == null && ("id".equals(field.getName()) || "_id".equals(field.getName()))) {
						named = field;
					}
				}
			}
			if (id == null) {
				id = named;
			}
			if (id != null) {
				Class<?> t = id.getType();
				autoId = t == int.class || t == Integer.class || t == long.class || t == Long.class;
			}
		}

		String columnName(Field field) {
			Column column = field.getAnnotation(Column.class);
			if (column != null && column.column().length() > 0) {
				return column.column();
			}
			return field.getName();
		}
	}
}
