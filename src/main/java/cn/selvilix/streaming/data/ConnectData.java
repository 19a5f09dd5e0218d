/*
 * Connect request payload; session and quality are filled by ConnectReq, and version and platform
 * have fixed defaults.
 */
package cn.selvilix.streaming.data;

public class ConnectData {
	public String session;
	public int quality;
	public String version = "1.1";
	public String platform = "android";
}
