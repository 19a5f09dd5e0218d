package cn.selvilix.streaming.data;

/**
 * Any protocol packet, read only for its id.
 */
public class Result {
	public int id;
}
