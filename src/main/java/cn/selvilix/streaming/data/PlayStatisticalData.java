/*
 * Records one cloud-play session, with persisted fields marked by DatabaseField column types.
 * Times are milliseconds from System.nanoTime, so they measure elapsed time and not wall-clock
 * time. The expected order of calls is: construction starts the clock, onStartConnect marks when
 * connecting began, onFirstFrameShow fixes the startup and connect durations, onReceiveData keeps
 * the throughput figures, setBackstageTime adds time spent in the background, and setPlayEnd
 * freezes the totals. updateStatus keeps a negative error code from being overwritten by the
 * success code 0.
 */
package cn.selvilix.streaming.data;

import cn.selvilix.streaming.database.BaseInfo;
import cn.selvilix.streaming.database.DatabaseField;
import cn.selvilix.streaming.database.DatabaseField.DataType;
import cn.selvilix.streaming.util.NetworkHelper;

/**
 * 云畅session数据埋点
 */

public class PlayStatisticalData extends BaseInfo {
	private static final String TAG = PlayStatisticalData.class.getSimpleName();
	private static final boolean DEBUG = false;

	public String network; // 网络类型
	@DatabaseField(type = DataType.TEXT)
	public String sessionId;  // 云畅sessionId
	public String channel;  // 渠道
	// 断线重连次数
	@DatabaseField(type = DataType.INTEGER, isNull = false)
	public int reconnectTimes;
	@DatabaseField(type = DataType.INTEGER, isNull = false)
	public long opTimes;                // 操作次数
	@DatabaseField(type = DataType.INTEGER, isNull = false)
	public long startupDuration; // 连接时长
	public long connectDuration; // connect时间
	@DatabaseField(type = DataType.INTEGER, isNull = false)
	public long totalDuration; // 总播放时长
	@DatabaseField(type = DataType.INTEGER, isNull = false)
	public long averageSpeed; // 平均播放速度
	@DatabaseField(type = DataType.INTEGER, isNull = false)
	public long maxSpeed;// 最高播放速度
	@DatabaseField(type = DataType.INTEGER, isNull = false)
	public long totalDataLen; // 总下载字节数
	@DatabaseField(type = DataType.TEXT, isNull = false)
	public String ip; // 连接服务器IP
	@DatabaseField(type = DataType.INTEGER, isNull = false)
	public int deviceId; // 服务器ID
	@DatabaseField(type = DataType.INTEGER, isNull = false)
	public int appId;        // 游戏ID
	@DatabaseField(type = DataType.INTEGER, isNull = false)
	public int quality;     //画质方案
	@DatabaseField(type = DataType.INTEGER, isNull = false)
	public int change;              //切换画质次数
	@DatabaseField(type = DataType.INTEGER, isNull = false)
	public int errorCode;          // 错误码 0成功
	@DatabaseField(type = DataType.INTEGER, isNull = false)
	public int sourceId;            // 来源ID

	// 安装次数
	@DatabaseField(type = DataType.INTEGER, isNull = false)
	public int download;

	// 错误原因
	public static final int REASON_NORMAL = 0; // 正常
	public static final int REASON_NOT_INIT = 1; // 未初始化
	public static final int REASON_HUB_FAIL = -20; // 获取hub失败
	public static final int REASON_BACKSTAGE = -21; // 云畅退入后台
	public static final int REASON_RATIO_ERROR = -22; // 图像出现黑边
	public static final int REASON_TOUCH_ERROR = -23; // 未获取Touch信息
	public static final int REASON_FORCE_EXIT = -24; // 强制退出
	public static final int REASON_SERVER_REFUSE = -25; // 服务器拒绝服务
	public static final int REASON_INTERNET_ERROR = -26; // 网络错误

	private long startTime;
	private long startConnectTime;
	/**
	 * Number of the one-second window currently being filled, starting at 1.
	 */
	private long second;
	/**
	 * Bytes received in the current one-second window; used to find maxSpeed.
	 */
	private long dataLenPerSecond;
	public boolean mIsPlayEnd;

	private long totalBackstageTime;

	public PlayStatisticalData() {
		this (null, -1);
	}

	public PlayStatisticalData(String channel, int sourceId) {
		this.channel = channel;
		this.sourceId = sourceId;

		this.startTime = getTime();
		// The network type is read once here and not updated later in the session.
		this.second = 1;

		// REASON_NOT_INIT is positive, so a later updateStatus(0) can replace it; only negative
		// codes are protected.
		this.errorCode = REASON_NOT_INIT;		// 默认设置初始化失败
		this.opTimes = 0;
		this.mIsPlayEnd = false;
		totalBackstageTime = 0;

		network = NetworkHelper.getInstance().getNetwork();
	}

	private long getTime() {
		// Converts nanoseconds to milliseconds; the value only makes sense as a difference between
		// two readings.
		return System.nanoTime() / 1000000;
	}

	// 已记录的错误码不会被正常状态覆盖
	public void updateStatus(int errorCode) {
		// For example, after -26 a call with 0 keeps -26, a call with -24 replaces it, and
		// starting from 1 a call with 0 gives 0.
		if (this.errorCode < 0 && errorCode == 0) {
			return;
		}

		this.errorCode = errorCode;
	}

	public void onReceiveData(int length) {
		totalDataLen += length;
		long now = getTime();
		long diff = now - startTime;
		// Average bytes per second since construction; for example, 50,000 bytes after 2,000 ms
		// gives 25,000.
		averageSpeed = totalDataLen * 1000 / diff;
		// When elapsed time passes the end of the current window, the finished window's byte count
		// becomes a candidate for maxSpeed and a new window begins. The bytes from this call go
		// into the new window, and each call moves on by only one window. The last window is never
		// compared.
		if (diff > second * 1000) {
			if (maxSpeed < dataLenPerSecond) {
				maxSpeed = dataLenPerSecond;
			}

			dataLenPerSecond = 0;
			second++;
		}
		dataLenPerSecond += length;
	}

	/**
	 * 首帧显示时记录启动和连接耗时
	 */
	public void onFirstFrameShow() {
		// A startupDuration of 0 means no frame has been shown yet, so only the first call sets
		// the durations.
		if (startupDuration == 0) {
			long endTime = getTime();
			startupDuration = endTime - startTime;
			connectDuration = endTime - startConnectTime;
		}
	}

	/**
	 * 累计后台时长
	 *
	 * @param totalBackTime 进入后台的时长
	 */
	public void setBackstageTime(long totalBackTime) {
		// Background time is counted only after the first frame, because time before it already
		// falls inside startupDuration.
		if (startupDuration > 0) {
			totalBackstageTime += totalBackTime;
		}
	}

	/**
	 * 记录开始连接的时间
	 */
	public void onStartConnect() {
		startConnectTime = getTime();
	}

	/**
	 * 设置云畅退出
	 */
	public void setPlayEnd() {
		// Runs before mIsPlayEnd is set, because updateTotalDuration does nothing once the play
		// has ended.
		updateTotalDuration();
		if (startupDuration == 0) {
			// If no frame was ever shown, the whole elapsed time counts as startup, and
			// totalDuration stays 0 because the call above skipped it.
			startupDuration = getTime() - startTime;
		}
		
		updateStatus(REASON_NORMAL);
		mIsPlayEnd = true;
	}

	public void updateTotalDuration() {
		if (!mIsPlayEnd && startupDuration != 0) { // 正常显示出来画面且未退出
			// Visible play time. For example, a start at 0, now at 60,000, 10,000 ms in the
			// background and a 2,000 ms startup give 48,000 ms.
			totalDuration = getTime() - startTime - totalBackstageTime - startupDuration;
		}
	}

	@Override
	public String toString() {
		return "PlayStatisticalData{" +
				", errorCode=" + errorCode +
				", ip='" + ip + '\'' +
				", deviceId=" + deviceId +
				", startupDuration=" + startupDuration +
				", totalDuration=" + totalDuration +
				", connectDuration=" + connectDuration +
				", averageSpeed=" + averageSpeed +
				", maxSpeed=" + maxSpeed +
				", totalDataLen=" + totalDataLen +
				", networkType=" + network +
				", quality=" + quality +
				", change=" + change +
				", download=" + download +
				", appId=" + appId +
				", channel='" + channel + '\'' +
				", startTime=" + startTime +
				", startConnectTime=" + startConnectTime +
				", second=" + second +
				", dataLenPerSecond=" + dataLenPerSecond +
				", sessionId=" + sessionId +
				'}';
	}
}
