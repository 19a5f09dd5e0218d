/*
 * Packet type whose payload is a TouchSetting.
 */
package cn.selvilix.streaming.data;

public class TouchSettingPacket extends ProtocolPacket<TouchSetting>{
}
