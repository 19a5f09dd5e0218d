/*
 * Configures an H.264 ("video/avc") decoder on top of MediaCodecThread by supplying its MIME type
 * and a MediaFormat sized by the constructor, and reports the first output it renders to an
 * optional listener. The no-arg constructor uses 640x1136.
 */
package cn.selvilix.streaming.play;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.nio.ByteBuffer;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class VideoThread extends MediaCodecThread {

    private static final String MIME_TYPE = "video/avc";
    public static final int WIDTH = 640;
    public static final int HEIGHT = 1136;
    
    public static final int WIDTH2 = 720;
    public static final int HEIGHT2 = 1280;
    
    private int mWidth;
    private int mHeight;
    
    /**
     * Set on the first onRender call and never reset, so the listener fires at most once per
     * instance; a listener attached after that point is never called.
     */
    private boolean mFirst;
    private onFirstListener mListener;
    
    public VideoThread() {
        this(WIDTH, HEIGHT);
    }
    public VideoThread(int w, int h) {
        mWidth = w;
        mHeight = h;
    }
    public int getWidth() {
    	return mWidth;
    }
    public int getHeight() {
    	return mHeight;
    }
    @Override
    protected String mimeType() {
        return MIME_TYPE;
    }

    @Override
    protected MediaFormat createMediaFormat() {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);

        // 华为设备不设置max-input-size
        if (!Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        }
        return mediaFormat;
    }

    public void setListener(onFirstListener listener) {
    	mListener = listener;
    }
    @Override
    protected boolean onRender(MediaCodec.BufferInfo bufferInfo, ByteBuffer readByteBuffer) {
    	if (!mFirst) {
    		mFirst = true;
    		if (mListener != null) {
    			// Passes the byte size of that first output buffer, taken from its BufferInfo.
    			mListener.onFirstFrameRendered(bufferInfo.size);
    		}
    	}
        // False is returned for every buffer, first or not.
        return false;
    }

    public interface onFirstListener {
    	public void onFirstFrameRendered(int size);
    }
}
