/*
 * Packet type whose payload is a VideoInfo.
 */
package cn.selvilix.streaming.data;

public class VideoInfoPacket extends ProtocolPacket<VideoInfo> {
}
