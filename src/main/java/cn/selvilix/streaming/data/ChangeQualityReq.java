/*
 * Request with message id 3 whose payload is a fresh, empty ChangeQualityData.
 */
package cn.selvilix.streaming.data;

public class ChangeQualityReq extends Req<ChangeQualityData> {
	private static final int ID = 3;

	public ChangeQualityReq() {
		super (ID);
		this.data = new ChangeQualityData();
	}
}
