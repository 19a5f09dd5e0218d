/*
 * Plain holder of the fields used to download, verify and label an app package.
 */
package cn.selvilix.streaming.data;

public class DownloadParams {
	public String downloadUrl;
	public String appName;
	public String packageName;
	public String md5;
	public String apkName;
	public String iconUrl;
}
