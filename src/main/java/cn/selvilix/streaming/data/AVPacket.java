package cn.selvilix.streaming.data;

/**
 * One audio or video packet from the protocol layer. pts is the server's epoch time in
 * microseconds and size the number of valid bytes in data.
 */
public class AVPacket {
	public long pts;
	public byte[] data;
	public int size;

	public AVPacket(long pts, byte[] data, int len) {
		this.pts = pts;
		this.data = data;
		this.size = len;
	}
}
