/*
 * Saves and deletes PlayStatisticalData rows through BaseDao. save inserts a record that reports
 * itself new and writes the returned id back onto it; otherwise it updates the record. delete
 * removes the row whose _id matches.
 */
package cn.selvilix.streaming.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.selvilix.streaming.data.PlayStatisticalData;

public class PlayDao extends BaseDao<PlayStatisticalData> {

    public PlayDao(Context context) {
        super(context, PlayStatisticalData.class);
    }

    public PlayStatisticalData save(PlayStatisticalData info) {
        return save(info, null);
    }

    private PlayStatisticalData save(PlayStatisticalData info, SQLiteDatabase db) {
        if (info.isNewRecord()) {
            info.id = insert(info, db);
        } else {
            update(info);
        }
        return info;
    }

    /**
     * Returns -1 without touching the table when info is null.
     */
    public int delete(PlayStatisticalData info) {
        if (info == null || TextUtils.isEmpty(String.valueOf(info.id))) {
            return -1;
        }
        return deleteBy("_id", String.valueOf(info.id));
    }
}
