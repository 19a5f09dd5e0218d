/*
 * Keeps the most recent network speed test as JSON under one preference key. save overwrites that
 * single entry and get reads it back.
 */
package cn.selvilix.streaming.data;

import android.text.TextUtils;

import cn.selvilix.streaming.util.PreferenceManager;
import cn.selvilix.streaming.util.Util;

/**
 * 网络测速信息
 */

public class SpeedTestHistory {
	private static final String NAME = "SpeedTestHistory";

	/**
	 * wifi名称
	 */
	public String wifi;

	/**
	 * 网速
	 */
	public long speed;

	/**
	 * 上次测速时间
	 */
	public long timeInterval;

	public void save() {
		// Saves only when a wifi name is present and the speed is positive; otherwise the entry
		// already stored is left as it is.
		if (!TextUtils.isEmpty(wifi) && speed > 0) {
			String json = Util.ObjToJson(this);
			PreferenceManager.getInstance().save(NAME, json);
		}
	}

	public static SpeedTestHistory get() {
		String json = PreferenceManager.getInstance().retriveStringPreference(NAME);
		// Returns whatever Util.loadObject makes of the stored string, including when nothing has
		// been saved yet.
		return Util.loadObject(json, SpeedTestHistory.class);
	}
}
