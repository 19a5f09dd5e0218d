/*
 * Stores StatisticsInfo rows through BaseDao, looking them up and deleting them by their url
 * column. save inserts new records, storing the returned id on them, and updates existing ones.
 */
package cn.selvilix.streaming.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class StatisticsDao extends BaseDao<StatisticsInfo> {

	public StatisticsDao(Context context) {
		super(context, StatisticsInfo.class);
	}

	public StatisticsInfo findByUrl(String url) {
		return findBy("url", url);
	}

	/**
	 * Queries every row sorted by created_at ascending, closes the cursor after fillItem reads it,
	 * and returns null if query gives no cursor.
	 */
	public StatisticsInfo findInfo() {
		StatisticsInfo info = null;
		Cursor cursor = query(null, null, null, null, "`created_at` ASC");
		if (cursor != null) {
			info = fillItem(cursor);
			cursor.close();
		}
		return info;
	}

	public int deleteByUrl(String url) {
		return deleteBy("url", url);
	}

	public StatisticsInfo save(StatisticsInfo info) {
		return save(info, null);
	}

	private StatisticsInfo save(StatisticsInfo info, SQLiteDatabase db) {
		if (info.isNewRecord()) {
			info.id = insert(info, db);
		} else {
			update(info);
		}
		return info;
	}
}
