/*
 * Serializable description of an app whose fields map from JSON; the "url" key fills downloadUrl.
 * isPortrait reads the orientation code, and toString prints a subset of the fields.
 */
package cn.selvilix.streaming.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 应用详情
 */

public class AppInfo implements Serializable {
	public int id;
	public String name;
	public String packageName;
	public String icon; // 应用图标
	public String banner; // 滚动播图
	@SerializedName("url")
	public String downloadUrl;  // 下载apk地址
	public String apkName; // 下载到手机存放的文件名
	public String md5;
	public int orientation;  // 应用旋转方向 1--portrait
	public int channelDuration;
	public int channelTipsBegin; // 自定义的提示框出现时机
	public int thresholdHD;  // 切换高清门槛值

	public boolean isPortrait() {
		// Only the value 1 means portrait; 0 or any other code counts as not portrait.
		return orientation == 1;
	}

	@Override
	public String toString() {
		// banner, apkName and md5 are left out of this text.
		return "AppInfo part {" +
				"id=" + id +
				", thresholdHD='" + thresholdHD + '\'' +
				", packageName='" + packageName + '\'' +
				", name='" + name + '\'' +
				", icon='" + icon + '\'' +
				", downloadUrl='" + downloadUrl + '\'' +
				", orientation=" + orientation +
				", channelDuration='" + channelDuration + '\'' +
				", channelTipsBegin=" + channelTipsBegin +
				'}';
	}
}
