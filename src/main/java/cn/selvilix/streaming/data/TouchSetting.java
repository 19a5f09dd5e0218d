package cn.selvilix.streaming.data;

/**
 * The server's touch screen: touches are sent in its coordinates, 0..maxX and 0..maxY, with a
 * pressure up to maxPressure and at most maxContacts fingers.
 */
public class TouchSetting {
	public int maxContacts;
	public int maxX;
	public int maxY;
	public int maxPressure;
}
