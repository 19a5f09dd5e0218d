/*
 * Bridges a native streaming protocol library to Java. Outgoing requests and touch input go to
 * native send methods, while the public on* methods forward connection events, errors and media or
 * protocol data to the one IProtocolListener given at construction. Requests are serialized to
 * JSON with Gson before sending. Once disconnect is called, touch input is dropped for good, but
 * protocol requests still go out.
 */
package cn.selvilix.streaming.protocol;

import android.util.Log;

import cn.selvilix.streaming.data.AVPacket;
import cn.selvilix.streaming.data.DisconnectReq;
import cn.selvilix.streaming.data.Req;

import com.google.gson.Gson;

public class ProtocolProxy {

	private static final String TAG = ProtocolProxy.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	public static final int ERROR_PROTOCOL_TOUCH_SETTING = -10001;
	public static final int ERROR_PROTOCOL_VIDEO_INFO = -10002;
	
	private IProtocolListener mProtocolListener;
	
	private Gson mGson;
	
	private boolean mDisconnect;
	
	public interface IProtocolListener {
		public void onConnected();
		public void onError(int err, String info);
		public int onAudioPacket(AVPacket pkt);
		public int onVideoPacket(AVPacket pkt);
		public int onProtocolPacket(String data);
	}
	
	public ProtocolProxy(IProtocolListener listener) {
		mProtocolListener = listener;
		mGson = new Gson();
	}
	
	public void protocolSend(Req req) {
		protocolSend(mGson.toJson(req));
	}
	
	public void touchInfoSend(String info) {
		if (!mDisconnect) 
			touchSend(info);
	}
	
	public void disconnect() {
		mDisconnect = true;
		protocolSend(new DisconnectReq());
	}
	
	public void onConnected() {
		mProtocolListener.onConnected();
	}
	public void onError(int err, String info) {
		mProtocolListener.onError(err, info);
	}
	
	/**
	 * Wraps the raw timestamp, buffer and length in an AVPacket and returns whatever status the
	 * listener gives back.
	 */
	public int onAudioPacket(long pts, byte[] data, int len) {
		return mProtocolListener.onAudioPacket(new AVPacket(pts, data, len));
	}
	
	public int onVideoPacket(long pts, byte[] data, int len) {
		return mProtocolListener.onVideoPacket(new AVPacket(pts, data, len));
	}
	
	public int onProtocolPacket(String data) {
		return mProtocolListener.onProtocolPacket(data);
	}
	
	static {
		// A load failure is only logged, so class initialization still succeeds; any native method
		// called afterwards then throws UnsatisfiedLinkError.
		try {
	        System.loadLibrary("cx");
		} catch (Exception | UnsatisfiedLinkError e){
			Log.e(TAG, "loadLibrary 'cx' failed.");
		}
	}
	public static native void init();
	public static native void fini();
	public native void open(String host, int port);
	public native void close();
	public native void touchSend(String info);
	public native void protocolSend(String info);
}
