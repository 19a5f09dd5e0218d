/*
 * Generic reply envelope holding a result code, a message and a typed payload.
 */
package cn.selvilix.streaming.data;

public class Response <T> {
	public int result;
	public String msg;
	public T data;
}
