/*
 * Outgoing message with a numeric id set at construction and a typed payload that subclasses fill
 * in.
 */
package cn.selvilix.streaming.data;

public class Req <T> {
	public int id;
	public T data;

	public Req(int id) {
		this.id = id;
	}
}
