package cn.selvilix.streaming.data;

/**
 * Request id 2. It carries no data.
 */
public class DisconnectReq extends Req<Object> {
	private static final int ID = 2;

	public DisconnectReq() {
		super (ID);
	}
}
