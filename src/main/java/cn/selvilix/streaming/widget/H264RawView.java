/*
 * Connects a surface view to the streaming MediaPlayer. setDataSource records the uri and size,
 * and open builds the player only when a surface exists, either right away or later from
 * surfaceCreated. Player callbacks arrive through OnMediaPlayerListener and either update the
 * shared PlayStatisticalData or are passed on to the EventListener. The touch setting the player
 * reports both gates and scales the touch commands that are sent back through the same player.
 */
package cn.selvilix.streaming.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.selvilix.streaming.data.PlayStatisticalData;
import cn.selvilix.streaming.data.TouchSetting;
import cn.selvilix.streaming.media.MediaPlayer;

import java.util.Locale;

/**
 * The play screen's video view. It plays the stream given to setDataSource once its surface
 * exists, stops it when the surface is destroyed and reconnects it on a new surface, keeps the
 * play statistics up to date and sends its touches to the server.
 */
public class H264RawView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnMediaPlayerListener {

    public interface EventListener {
        void onFirstFrame();

        void onFirstFrameShow();

        void onError(int error);

        void onVideoLatency();
    }

    private MediaPlayer mMediaPlayer;
    private EventListener mEventListener;
    private PlayStatisticalData mStatisticalData;
    /**
     * Volatile, so a setting written by onTouchSetting is seen by onTouchEvent whichever thread
     * each runs on; until the first setting arrives, every touch is swallowed.
     */
    private volatile TouchSetting mTouchSetting;
    private Uri mUri;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * True between surfaceCreated and surfaceDestroyed; setDataSource opens the player at once
     * only while this is set.
     */
    private boolean mSurfaceReady;

    public H264RawView(Context context) {
        this(context, null);
    }

    public H264RawView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public H264RawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getHolder().addCallback(this);
    }

    public void setStatisticalData(PlayStatisticalData data) {
        mStatisticalData = data;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public void setDataSource(Uri uri) {
        setDataSource(uri, 0, 0);
    }

    /**
     * Plays uri at the given video size; 0 keeps the player's default size.
     */
    public void setDataSource(Uri uri, int width, int height) {
        mUri = uri;
        mVideoWidth = width;
        mVideoHeight = height;
        // Without a surface the open waits: surfaceCreated opens the player when a uri is set and
        // no player exists yet.
        if (mSurfaceReady) {
            open();
        }
    }

    private void open() {
        // The player is fully configured before prepareAsync starts it; completion comes back
        // through onPrepared.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnMediaPlayerListener(this);
        mMediaPlayer.setDataSource(mUri);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            mMediaPlayer.setVideoSize(mVideoWidth, mVideoHeight);
        }
        mMediaPlayer.setSurface(getHolder().getSurface());
        mMediaPlayer.prepareAsync();
    }

    public void changeQuality(int quality) {
        if (mMediaPlayer != null) {
            mMediaPlayer.changeQuality(quality);
        }
    }

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        // The first surface with a pending uri opens a player. A later surface, after
        // surfaceDestroyed has stopped the player, reconnects the existing player instead of
        // building another.
        if (mUri != null && mMediaPlayer == null) {
            open();
        } else if (mMediaPlayer != null) {
            mMediaPlayer.reconnect();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mMediaPlayer != null) {
            // The player is only stopped here; the object is kept so the next surfaceCreated can
            // reconnect it.
            mMediaPlayer.stop();
        }
    }

    /**
     * Sends each touch as touch commands in the server's coordinates: "d id x y pressure" for a
     * finger down, "m ..." for a move, "u id" for a finger up, each batch ending with "c".
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TouchSetting setting = mTouchSetting;
        // Touches are consumed by returning true but are not sent until the view is laid out and
        // both the player and the touch setting exist; this check also prevents dividing by a zero
        // width or height.
        if (setting == null || mMediaPlayer == null || getWidth() == 0 || getHeight() == 0) {
            return true;
        }
        StringBuilder touch = new StringBuilder();
        int action = event.getActionMasked();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            // Only the first finger down counts as an operation; extra fingers joining the gesture
            // do not.
            if (action == MotionEvent.ACTION_DOWN && mStatisticalData != null) {
                mStatisticalData.opTimes++;
            }
            // For a pointer going down, only that pointer is sent, found through the action index.
            appendPoint(touch, "d", event, event.getActionIndex(), setting);
            break;
        case MotionEvent.ACTION_MOVE:
            // A move event carries every active pointer, so each pointer's position is sent again.
            for (int i = 0; i < event.getPointerCount(); i++) {
                appendPoint(touch, "m", event, i, setting);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            touch.append("u ").append(event.getPointerId(event.getActionIndex())).append('\n');
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancel lifts every pointer still down, so the server is not left holding stuck
            // fingers.
            for (int i = 0; i < event.getPointerCount(); i++) {
                touch.append("u ").append(event.getPointerId(i)).append('\n');
            }
            break;
        default:
            return true;
        }
        // Each batch goes out as a single string ending in the c line.
        mMediaPlayer.sendTouchInfo(touch.append("c\n").toString());
        return true;
    }

    private void appendPoint(StringBuilder touch, String command, MotionEvent event, int index, TouchSetting setting) {
        // The position becomes a fraction of the view, clamped to 0..1, then is scaled to the
        // server range. For example, x 540 on a 1080-wide view with maxX 1079 gives 0.5 * 1079 =
        // 539.5, which rounds to 540.
        int x = Math.round(Math.max(0, Math.min(1, event.getX(index) / getWidth())) * setting.maxX);
        int y = Math.round(Math.max(0, Math.min(1, event.getY(index) / getHeight())) * setting.maxY);
        // Pressure is capped at 1 before scaling and floored at 1 after it, so a zero-pressure
        // touch still reads as pressed. With maxPressure 255, a pressure of 0.5 gives 127.5, which
        // rounds to 128.
        int pressure = Math.max(1, Math.round(Math.min(1, event.getPressure(index)) * setting.maxPressure));
        touch.append(String.format(Locale.US, "%s %d %d %d %d\n", command, event.getPointerId(index), x, y, pressure));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The end of preparation reaches the listener as onFirstFrame.
        if (mEventListener != null) {
            mEventListener.onFirstFrame();
        }
    }

    @Override
    public void onVideoQualityChanged(int quality, boolean success) {
        // Only successful switches are recorded, and change counts how many there have been.
        if (success && mStatisticalData != null) {
            mStatisticalData.quality = quality;
            mStatisticalData.change++;
        }
    }

    @Override
    public void onVideoLatency() {
        if (mEventListener != null) {
            mEventListener.onVideoLatency();
        }
    }

    /**
     * The player dropped its surface when it stopped; the reopened stream gets it again.
     */
    @Override
    public void onReconnect() {
        if (mStatisticalData != null) {
            mStatisticalData.reconnectTimes++;
        }
        mMediaPlayer.setSurface(getHolder().getSurface());
    }

    @Override
    public void onTouchSetting(TouchSetting setting) {
        mTouchSetting = setting;
    }

    @Override
    public void onReceivePacket(int length) {
        if (mStatisticalData != null) {
            mStatisticalData.onReceiveData(length);
        }
    }

    @Override
    public void onError(int errorCode) {
        if (mEventListener != null) {
            mEventListener.onError(errorCode);
        }
    }

    @Override
    public void onFirstFrameShow(int size) {
        // The statistics are updated before the listener hears of the frame.
        if (mStatisticalData != null) {
            mStatisticalData.onFirstFrameShow();
        }
        if (mEventListener != null) {
            mEventListener.onFirstFrameShow();
        }
    }
}
