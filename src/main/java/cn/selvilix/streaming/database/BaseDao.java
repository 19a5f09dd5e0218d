/*
 * Maps BaseInfo subclasses to rows of the table that DatabaseHelper names after the class. The
 * constructor finds the @DatabaseField columns once by reflection. Writes turn each non-null
 * column field into a string value, and reads walk a cursor and set the fields back by type. Every
 * call goes through DatabaseHelper's shared instance, so DatabaseHelper.init must have run first.
 */
package cn.selvilix.streaming.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the rows of T's table, one column for each @DatabaseField field.
 */
public class BaseDao<T extends BaseInfo> {
	private Class<T> mClass;
	private String mTable;
	private List<Field> mColumns;

	public BaseDao(Context context, Class<T> clazz) {
		mClass = clazz;
		mTable = DatabaseHelper.getTableName(clazz);
		mColumns = DatabaseHelper.getColumns(clazz);
	}

	private SQLiteDatabase getDatabase() {
		return DatabaseHelper.getInstance().getWritableDatabase();
	}

	public long insert(T item) {
		return insert(item, null);
	}

	/**
	 * Stamps createdAt and inserts into db, or the SDK's database when db is null.
	 *
	 * @return the new row id, -1 on failure
	 */
	public long insert(T item, SQLiteDatabase db) {
		// The _id column is never put into the values, so SQLite assigns it. item.id keeps its old
		// value, and the new id is only in the return value.
		item.createdAt = System.currentTimeMillis();
		ContentValues values = toValues(item);
		values.put(BaseInfo.COLUMN_CREATED_AT, item.createdAt);
		return (db != null ? db : getDatabase()).insert(mTable, null, values);
	}

	public int update(T item) {
		// Matches the row by _id. created_at and any field left null are not in the values, so
		// those columns keep what is stored. Returns the count of changed rows, which is 0 when no
		// row has that id.
		return getDatabase().update(mTable, toValues(item), "`" + BaseInfo.COLUMN_ID + "`=?",
				new String[] { String.valueOf(item.id) });
	}

	public int deleteBy(String column, String value) {
		return getDatabase().delete(mTable, "`" + column + "`=?", new String[] { value });
	}

	public T findBy(String column, String value) {
		// Only the first matching row is read. The result is null when no row matches.
		Cursor cursor = query("`" + column + "`=?", new String[] { value }, null, null, null);
		T item = fillItem(cursor);
		cursor.close();
		return item;
	}

	public List<T> findAll() {
		List<T> items = new ArrayList<T>();
		Cursor cursor = query(null, null, null, null, null);
		T item;
		while ((item = fillItem(cursor)) != null) {
			items.add(item);
		}
		cursor.close();
		return items;
	}

	public Cursor query(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return getDatabase().query(mTable, null, selection, selectionArgs, groupBy, having, orderBy);
	}

	/**
	 * Reads the cursor's next row.
	 *
	 * @return the row, null when the cursor has no more rows
	 */
	public T fillItem(Cursor cursor) {
		if (!cursor.moveToNext()) {
			return null;
		}
		try {
			// Needs an accessible no-argument constructor. long and int fields are read as
			// numbers, and a field of any other type is read as a String.
			T item = mClass.newInstance();
			item.id = cursor.getLong(cursor.getColumnIndex(BaseInfo.COLUMN_ID));
			item.createdAt = cursor.getLong(cursor.getColumnIndex(BaseInfo.COLUMN_CREATED_AT));
			for (Field field : mColumns) {
				int index = cursor.getColumnIndex(DatabaseHelper.getColumnName(field));
				if (field.getType() == long.class) {
					field.setLong(item, cursor.getLong(index));
				} else if (field.getType() == int.class) {
					field.setInt(item, cursor.getInt(index));
				} else {
					field.set(item, cursor.getString(index));
				}
			}
			return item;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private ContentValues toValues(T item) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : mColumns) {
				Object value = field.get(item);
				if (value != null) {
					values.put(DatabaseHelper.getColumnName(field), value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}
}
