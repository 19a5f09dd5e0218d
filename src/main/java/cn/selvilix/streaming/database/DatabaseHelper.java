/*
 * Keeps one SQLiteOpenHelper for the SDK's database file, created by init and closed by fini, and
 * builds a table for each class in TABLES. Each table is named by the class's simple name. It gets
 * _id, created_at and one column for each public @DatabaseField field. BaseDao uses the same
 * static name helpers, so its SQL matches these tables.
 */
package cn.selvilix.streaming.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.selvilix.streaming.data.PlayStatisticalData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's one SQLite database, with a table for each stored class named after it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String NAME = "dianyun_sdk.db";
	/**
	 * Raising this makes onUpgrade drop every table in TABLES and create it again, which loses the
	 * stored rows.
	 */
	private static final int VERSION = 1;

	private static final Class<?>[] TABLES = { PlayStatisticalData.class, StatisticsInfo.class };

	private static DatabaseHelper sInstance;

	public static void init(Context context) {
		sInstance = new DatabaseHelper(context);
	}

	public static void fini() {
		if (sInstance != null) {
			sInstance.close();
			sInstance = null;
		}
	}

	public static DatabaseHelper getInstance() {
		return sInstance;
	}

	private DatabaseHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Class<?> table : TABLES) {
			// Example: a field `name` marked TEXT with isNull false gives CREATE TABLE `Cls`
			// (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `created_at` INTEGER, `name` TEXT NOT NULL
			// DEFAULT '').
			StringBuilder sql = new StringBuilder("CREATE TABLE `").append(getTableName(table))
					.append("` (`").append(BaseInfo.COLUMN_ID).append("` INTEGER PRIMARY KEY AUTOINCREMENT, `")
					.append(BaseInfo.COLUMN_CREATED_AT).append("` INTEGER");
			for (Field field : getColumns(table)) {
				DatabaseField column = field.getAnnotation(DatabaseField.class);
				sql.append(", `").append(getColumnName(field)).append("` ").append(column.type().name());
				// A field left null is not written, so a NOT NULL column takes its default.
				if (!column.isNull()) {
					sql.append(" NOT NULL DEFAULT ").append(column.type() == DatabaseField.DataType.TEXT ? "''" : "0");
				}
			}
			db.execSQL(sql.append(")").toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (Class<?> table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS `" + getTableName(table) + "`");
		}
		onCreate(db);
	}

	static String getTableName(Class<?> clazz) {
		return clazz.getSimpleName();
	}

	static String getColumnName(Field field) {
		String name = field.getAnnotation(DatabaseField.class).name();
		return name.isEmpty() ? field.getName() : name;
	}

	static List<Field> getColumns(Class<?> clazz) {
		List<Field> columns = new ArrayList<Field>();
		// getFields returns only public fields, inherited ones included, in no fixed order.
		// BaseInfo's id and createdAt carry no annotation, so they are left out here.
		for (Field field : clazz.getFields()) {
			if (field.isAnnotationPresent(DatabaseField.class)) {
				columns.add(field);
			}
		}
		return columns;
	}
}
