/*
 * Serializable bundle passed to launch and on to PreviewActivity; launch reads only appId from it
 * for the play record.
 */
package cn.selvilix.streaming.data;

import java.io.Serializable;

public class LaunchInfo implements Serializable {
	public int appId; // 应用ID
	public String appName;
	public String channel;  // 启动渠道
	public HubInfo hubInfo;
	public long expiryRemainSec;
	public String logo; // 应用图标
	public String intro;
	public String shortIntro;
	public String rating;
	public String devices;
	public boolean isVip; // VIP用户
	public String downloadUrl;  // 下载app_id对应的应用
}
