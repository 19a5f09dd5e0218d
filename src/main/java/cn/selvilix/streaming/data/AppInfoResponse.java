/*
 * Reply envelope that pairs a status code and message with one AppInfo payload.
 */
package cn.selvilix.streaming.data;

public class AppInfoResponse {
	public int code;
	public String msg;
	public AppInfo data;
}
