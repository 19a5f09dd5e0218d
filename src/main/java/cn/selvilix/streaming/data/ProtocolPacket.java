/*
 * Generic packet with a numeric id and a typed payload; TouchSettingPacket and VideoInfoPacket
 * build on it.
 */
package cn.selvilix.streaming.data;

public class ProtocolPacket <T>{
	public int id;
	public T data;
}
