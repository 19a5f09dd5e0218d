package cn.selvilix.streaming.data;

import java.io.Serializable;

/**
 * hub接入信息
 */

public class HubInfo implements Serializable {
	/**
	 * Serializable together with its AppInfo, as required because LaunchInfo holds a HubInfo.
	 */
	public String ip;  // hub地址
	public int port;  // hub端口号
	public String session; // 唯一标识
	public AppInfo app; // 应用信息
}
