package cn.selvilix.streaming.data;

/**
 * 获取hub接入信息的响应
 */

public class HubInfoResponse extends Response<HubInfo> {
}
