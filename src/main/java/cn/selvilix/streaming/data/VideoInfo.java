/*
 * Video stream width, height and quality index, carried by VideoInfoPacket.
 */
package cn.selvilix.streaming.data;

public class VideoInfo {
	public int width;
	public int height;
	public int quality;
}
