/*
 * Holds the SDK as one static instance that initSdk creates and finiSdk clears, so a caller can
 * init again after a release. init brings up the preference, network, database and statistics
 * helpers, and starts the protocol layer only when Util.isSupport() is true; fini shuts the same
 * pieces down in reverse order. The launch report is sent at most once while the class stays
 * loaded. finiSdk only releases while the activity count kept by increase/decrease is zero.
 * initSdk, finiSdk and launch throw unless they are called on the main looper thread.
 */
package cn.selvilix.streaming;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import cn.selvilix.streaming.data.LaunchInfo;
import cn.selvilix.streaming.data.PlayStatisticalData;
import cn.selvilix.streaming.database.DatabaseHelper;
import cn.selvilix.streaming.listener.DYSdkListener;
import cn.selvilix.streaming.misc.Constant;
import cn.selvilix.streaming.play.PreviewActivity;
import cn.selvilix.streaming.protocol.ProtocolProxy;
import cn.selvilix.streaming.statistics.Statistics;
import cn.selvilix.streaming.statistics.StatisticsManager;
import cn.selvilix.streaming.util.NetworkHelper;
import cn.selvilix.streaming.util.PreferenceManager;
import cn.selvilix.streaming.util.Util;

/**
 * 云游SDK入口类
 */

public class DianyunSdk {
	/**
	 * Set by the first initSdk and reset by finiSdk, so getInstance returns null before init and
	 * after a release.
	 */
	private static DianyunSdk sInstance;

	private String mChannel;

	/**
	 * Raised and lowered through increase/decrease; while it is above zero, finiSdk leaves
	 * everything running.
	 */
	private static int sActivityCount = 0;

	/**
	 * Static and never reset, so an initSdk that follows a finiSdk does not report the launch a
	 * second time.
	 */
	private static boolean sReportLaunch = false;

	private static final int REASON_DEVICE_INCOMPATIBLE = -10;

	/**
	 * 初始化SDK
	 * @param context Context
	 * @param channel 渠道
	 * @return true 此设备支持云游，false此设备不支持云游
	 */
	public static boolean initSdk(Context context, String channel) {
		checkParams(context);
		checkParams(channel);
		checkThread();

		// A repeated initSdk keeps the first channel and only reports support again; the helpers
		// are not initialised twice.
		if (sInstance == null) {
			sInstance = new DianyunSdk(channel);
			return sInstance.init(context.getApplicationContext());
		} else {
			return Util.isSupport();
		}
	}

	/**
	 * 释放SDK资源
	 */
	public static void finiSdk() {
		checkThread();

		// A nonzero count makes this call do nothing, and the instance stays alive.
		if (sActivityCount == 0) {
			sInstance.fini();
			sInstance = null;
		}
	}

	/**
	 * SDK资源是否已释放
	 * @return true 未释放
	 */
	public static boolean isAlive() {
		return sInstance != null;
	}

	public static DianyunSdk getInstance() {
		return sInstance;
	}

	private DianyunSdk(String channel) {
		mChannel = channel;
	}

	private boolean init(Context context) {
		PreferenceManager.init(context);
		NetworkHelper.init(context);
		DatabaseHelper.init(context);
		StatisticsManager.init(context, mChannel);
		if (!sReportLaunch) {
			// Sent before the support check, so an unsupported device is still counted, with
			// reason -10 instead of 0.
			Statistics.reportLaunch(Util.isSupport() ? 0 : REASON_DEVICE_INCOMPATIBLE);
			sReportLaunch = true;
		}

		boolean isSupport = Util.isSupport();
		if (isSupport) {
			ProtocolProxy.init();
		}

		return isSupport;
	}

	private void fini() {
		if (Util.isSupport()) {
			ProtocolProxy.fini();
		}

		StatisticsManager.fini();
		DatabaseHelper.fini();
		NetworkHelper.fini();
		PreferenceManager.fini();
	}

	/**
	 * @return 返回试玩时长; SDK已释放时返回0
	 */
	public long getPlayDuration() {
		return isAlive() ? StatisticsManager.getInstance().getPlayDuration() : 0;
	}

	/**
	 * @return 返回渠道信息
	 */
	public String getChannel() {
		return mChannel;
	}

	/**
	 * @return 版本号
	 */
	public static String getVersion() {
		return Constant.SDK_VERSION;
	}

	/**
	 * 启动云畅试玩页面
	 * @param activity 页面载体
	 * @param listener 试玩页面生命周期监听
	 * @throws UnsupportedOperationException 设备不支持云畅时抛出该异常
	 */
	public void launch(Activity activity ,DYSdkListener listener, LaunchInfo info) throws UnsupportedOperationException {
		checkParams(activity);
		checkThread();

		// info is not passed through checkParams, and its appId is read here, so it must not be
		// null.
		PlayStatisticalData playStatisticalData = new PlayStatisticalData(mChannel, info.appId);
		// The play start is reported before the support check, so a rejected launch is still
		// counted and followed by a second record that carries the failure code.
		Statistics.reportPlay(playStatisticalData, true);

		if (!Util.isSupport()) {
			playStatisticalData.updateStatus(REASON_DEVICE_INCOMPATIBLE);
			Statistics.reportPlay(playStatisticalData, false);
			throw new UnsupportedOperationException("设备不支持试玩");
		}

		// Below Jelly Bean the method returns without opening anything and without throwing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			PreviewActivity.launch(activity, listener, info);
		}
	}

	public static void increase () {
		sActivityCount ++;
	}

	public static void decrease () {
		sActivityCount --;
	}

	private static void checkThread () {
		// A background thread without a looper returns null here and also fails the check.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalThreadStateException("不能在非主线程调用");
		}
	}

	private static void checkParams (Object object) {
		if (object == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
	}
}
