package cn.selvilix.streaming.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;

import cn.selvilix.streaming.misc.Constant;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.UUID;

public class Util {
	private static final String KEY_UID = "KEY_UID";
	private static final String MIME_AVC = "video/avc";

	private static Gson sGson = new Gson();

	/**
	 * Play needs an H.264 decoder, the one VideoThread creates.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isSupport() {
		for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (info.isEncoder()) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase(MIME_AVC)) {
					return true;
				}
			}
		}
		return false;
	}

	public static String ObjToJson(Object object) {
		return sGson.toJson(object);
	}

	/**
	 * null for empty or malformed json.
	 */
	public static <T> T loadObject(String json, Class<T> clazz) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return sGson.fromJson(json, clazz);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	/**
	 * A random id made on first use and kept in the preferences, so it stays for this install.
	 */
	public static String getUid(Context context) {
		PreferenceManager preferences = PreferenceManager.getInstance();
		String uid = preferences.retriveStringPreference(KEY_UID);
		if (TextUtils.isEmpty(uid)) {
			uid = UUID.randomUUID().toString();
			preferences.save(KEY_UID, uid);
		}
		return uid;
	}

	public static String getAppName(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * Makes a server-relative address absolute on Constant.URL_PREFIX; absolute and empty ones
	 * are returned as they are.
	 */
	public static String ensureUrl(String url) {
		if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		if (url.startsWith("//")) {
			return "http:" + url;
		}
		return Constant.URL_PREFIX + (url.startsWith("/") ? "" : "/") + url;
	}
}
