/*
 * Maps numeric error codes to user-facing message strings, filled once in a static block.
 */
package cn.selvilix.streaming.misc;

import android.util.SparseArray;

public class ErrorCode {

	private static SparseArray<String> mErrorCodeArray;
	static {
		mErrorCodeArray = new SparseArray<String>();
		mErrorCodeArray.put(-1, "太多人试玩门都挤爆了，大爷等会再来玩儿吧");
		mErrorCodeArray.put(-101, "服务器好像睡着了，我去喊醒它，您稍后再试");
		mErrorCodeArray.put(-102, "服务器好像睡着了，我去喊醒它，您稍后再试");
		mErrorCodeArray.put(-103, "服务器好像睡着了，我去喊醒它，您稍后再试");
		mErrorCodeArray.put(-104, "太多人试玩门都挤爆了，大爷等会再来玩儿吧");
		mErrorCodeArray.put(-105, "服务器好像睡着了，我去喊醒它，您稍后再试");
		mErrorCodeArray.put(-106, "服务器好像睡着了，我去喊醒它，您稍后再试");
		mErrorCodeArray.put(-107, "服务器好像睡着了，我去喊醒它，您稍后再试");
	}

	/**
	 * Looks the code up with a fallback, so any unmapped code, such as 0 or -200, returns the
	 * default, which is the same text stored for -1.
	 */
	public static String getErrorString(int error) {
		String defaultString = "太多人试玩门都挤爆了，大爷等会再来玩儿吧";
		return mErrorCodeArray.get(error, defaultString);
	}
}
