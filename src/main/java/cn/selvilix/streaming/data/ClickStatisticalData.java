/*
 * Holds one click or layer-exposure record for the statistics reporter, changed in place and
 * reused for each report. reportLocalBtn and reportLocalLayer set the layer id, work out its type
 * through getLocalLayerType, and pass this same object to Statistics. The session and app id start
 * as null and 0 until setSessionAndAppId fills them.
 */
package cn.selvilix.streaming.data;

import cn.selvilix.streaming.statistics.Statistics;

/**
 * 控制数据埋点信息
 */

public class ClickStatisticalData {
	/**
	 * Stays null until setSessionAndAppId is called, so reports sent before that carry no session.
	 */
	public String session = null;
	public String channel;
	public int appId = 0;
	public int sourceId;

	// 上报数据成员
	public int btnId;
	public int layerType;
	public int layerId;

	// 层类型
	public static final int LAYER_TYPE_STATIC = 1; // 媒体文件上报
	public static final int LAYER_TYPE_START = 2; // 开场层上报
	public static final int LAYER_TYPE_FIX = 3; // 常驻层上报
	public static final int LAYER_TYPE_DOWNLOAD = 4; // 下载层上报
	public static final int LAYER_TYPE_END = 5; // 结束层上报
	public static final int LAYER_TYPE_PICTURE = 6; // 云畅画面
	public static final int LAYER_TYPE_QUIT = 7; // 退出提示
	public static final int LAYER_TYPE_ALARM = 8; // 网络告警
	public static final int LAYER_TYPE_ERROR = 9; // 错误提示

	// 层ID
	public static final int LOCAL_LAYER_ID_INTERNET_ERROR = 100; // 网络异常
	public static final int LOCAL_LAYER_ID_NO_EQUIPMENT = 101; // 无排队设备
	public static final int LOCAL_LAYER_ID_QUIT = 102; // 退出提示
	public static final int LOCAL_LAYER_ID_SLOW_SPEED = 103; // 网络较差
	public static final int LOCAL_LAYER_ID_PLAY_INCAPABLE = 104; // 设备不支持云畅
	public static final int LOCAL_LAYER_ID_ERROR_END = 105; // 通用错误提示
	public static final int CX_LAYER_ID_LOGO = 106; // 云畅logo
	public static final int CX_LAYER_ID_DOWNLOAD = 107; // 云畅下载页面
	public static final int CX_LAYER_ID_END = 108; // 云畅结束界面

	// 点击事件类型
	public static final int ACTION_TYPE_OK = 0; // 确定
	public static final int ACTION_TYPE_CANCEL = 1; // 取消
	public static final int ACTION_TYPE_CONTINUE = 2; // 继续体验
	public static final int ACTION_TYPE_DOWNLOAD = 3; // 下载全版
	public static final int ACTION_TYPE_QUALITY = 4; // 画质
	public static final int ACTION_TYPE_EXIT = 5; // 退出
	public static final int ACTION_TYPE_RETRY = 6; // 重试
	public static final int ACTION_TYPE_SHARE = 7; // 分享
	public static final int ACTION_TYPE_HIGH_QUALITY = 8; // 高清
	public static final int ACTION_TYPE_LOW_QUALITY = 9; // 流畅

	public ClickStatisticalData(String channel, int sourceId) {
		this.channel = channel;
		this.sourceId = sourceId;

		// The chained assignment sets all three report fields to 0, the same value that
		// getLocalLayerType returns for an unknown layer.
		btnId = layerId = layerType = 0;
	}

	public void setSessionAndAppId(String session, int appId) {
		this.session = session;
		this.appId = appId;
	}

	public void reportLocalBtn(int layerId, int actionType) {
		// The type is derived from the id rather than passed in; an id with no mapping is reported
		// with layer type 0.
		layerType = getLocalLayerType(layerId);
		this.layerId = layerId;
		this.btnId = actionType;

		Statistics.reportClick(this);
	}

	public void reportLocalLayer(int layerId) {
		// btnId is not reset here, so a layer report carries whatever button id the last
		// reportLocalBtn left behind.
		layerType = getLocalLayerType(layerId);
		this.layerId = layerId;

		Statistics.reportLayer(this);
	}

	/**
	 * Maps layer ids to layer types. For example, 103 gives 8 (alarm), 107 gives 4 (download), and
	 * 100, 101, 104 and 105 all give 9 (error). The types static, start and picture are never
	 * returned by this method.
	 */
	public static int getLocalLayerType(int layerId) {
		switch (layerId) {
		case LOCAL_LAYER_ID_INTERNET_ERROR:
		case LOCAL_LAYER_ID_NO_EQUIPMENT:
		case LOCAL_LAYER_ID_PLAY_INCAPABLE:
		case LOCAL_LAYER_ID_ERROR_END:
			return LAYER_TYPE_ERROR;

		case LOCAL_LAYER_ID_QUIT:
			return LAYER_TYPE_QUIT;

		case LOCAL_LAYER_ID_SLOW_SPEED:
			return LAYER_TYPE_ALARM;

		case CX_LAYER_ID_LOGO:
			return LAYER_TYPE_FIX;

		case CX_LAYER_ID_DOWNLOAD:
			return LAYER_TYPE_DOWNLOAD;

		case CX_LAYER_ID_END:
			return LAYER_TYPE_END;

		default:
			// Any id outside 100–108 gives 0.
			return 0;
		}
	}
}
