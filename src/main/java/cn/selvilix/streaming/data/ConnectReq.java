/*
 * Request with message id 1 that carries the session id and the stored quality option.
 */
package cn.selvilix.streaming.data;

public class ConnectReq extends Req<ConnectData> {

	private static final int ID = 1;

	public ConnectReq(String sessionId) {
		super (ID);

		this.data = new ConnectData();
		this.data.session = sessionId;
		// Quality.option() clamps the stored value, so an unset or invalid preference sends 1
		// (smooth).
		this.data.quality = Quality.option();
	}
}
