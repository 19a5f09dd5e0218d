package cn.selvilix.streaming.data;

/**
 * Payload of ChangeQualityReq: the wanted quality index.
 */
public class ChangeQualityData {
	public int quality;
}
