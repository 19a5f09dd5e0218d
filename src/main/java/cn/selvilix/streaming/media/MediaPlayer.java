/*
 * Plays a remote stream by opening the data source URI's host and port through ProtocolProxy,
 * which calls back into this class. On connect, handleConnect starts the video, audio and latency
 * threads and sends a ConnectReq. Audio and video packets then go to AudioThread and VideoThread,
 * while JSON protocol packets carry touch settings and video size and quality changes. Connect and
 * error callbacks are moved onto mHandler, and a first error triggers one stop-and-reconnect
 * before later errors are reported. Expected order: setDataSource, setSurface, then prepareAsync.
 */
package cn.selvilix.streaming.media;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import cn.selvilix.streaming.data.AVPacket;
import cn.selvilix.streaming.data.ChangeQualityReq;
import cn.selvilix.streaming.data.ConnectReq;
import cn.selvilix.streaming.data.Quality;
import cn.selvilix.streaming.data.Result;
import cn.selvilix.streaming.data.TouchSetting;
import cn.selvilix.streaming.data.TouchSettingPacket;
import cn.selvilix.streaming.data.VideoInfoPacket;
import cn.selvilix.streaming.play.AudioThread;
import cn.selvilix.streaming.play.VideoThread;
import cn.selvilix.streaming.protocol.ProtocolProxy;
import cn.selvilix.streaming.widget.LatencyMonitor;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * MediaPlayer类似Android提供的MediaPlayer
 */
public class MediaPlayer implements ProtocolProxy.IProtocolListener {

    /**
     * onPrepared, onTouchSetting and onReceivePacket are called directly from the protocol
     * callbacks. onError and a successful onVideoQualityChanged are delivered through mHandler.
     */
    public interface OnMediaPlayerListener {

        void onPrepared(MediaPlayer mp);

        void onVideoQualityChanged(int quality, boolean success);

        void onVideoLatency();

        void onReconnect();

        void onTouchSetting(TouchSetting setting);

        void onReceivePacket(int length);

        void onError(int errorCode);

        void onFirstFrameShow(int size);
    }

    private static final String TAG = MediaPlayer.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Values of Result.id in JSON protocol packets: touch settings and video info (size and
     * quality).
     */
    private static final int TOUCH_SETTING = 100;
    private static final int VIDEO_CHANGED = 101;
    private ProtocolProxy mProtocolProxy;
    private VideoThread mVideoThread;
    private AudioThread mAudioThread;
    private Uri mUri;
    private Surface mSurface;
    private OnMediaPlayerListener mOnMediaPlayerListener;
    private Quality.QualityOptions mCurrentQuality;
    private LatencyMonitor mLatencyMonitor;
    /**
     * Initial frame size for the VideoThread made in doOpen; setVideoSize must come before
     * prepareAsync to take effect.
     */
    private int mVideoWidth = VideoThread.WIDTH;
    private int mVideoHeight = VideoThread.HEIGHT;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the player, so
     * callbacks posted here run on that thread.
     */
    private Handler mHandler = new Handler();
    private boolean mQualityChanging;
    /**
     * Set when a VIDEO_CHANGED packet reports a new size and cleared from a handler callback,
     * while onVideoPacket spins on it; volatile keeps the change visible across threads.
     */
    private volatile boolean mMediaSizeChanged;
    private boolean mError;
    private boolean mPrepared;
    private boolean mReconnected;
    private boolean mClosed;
    private boolean mReleased;
    private boolean mConnected;
    private Gson mGson = new Gson();

    public MediaPlayer() {
        mProtocolProxy = new ProtocolProxy(this);
        mLatencyMonitor = new LatencyMonitor();
        // The listener field's initializer runs before this constructor body, so it is non-null
        // here.
        mLatencyMonitor.setOnReduceQualityListener(mLatencyInnerListener);
    }

    private void start() {
        mVideoThread.start(mSurface);
        mAudioThread.start();
        mLatencyMonitor.start();
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.mVideoWidth = videoWidth;
        this.mVideoHeight = videoHeight;
    }

    /**
     * Does nothing once stop or release has set mClosed; after that only reconnect reopens.
     */
    public void prepareAsync() {
        if (!mClosed) {
            doOpen();
        }
    }

    /**
     * Closes the connection, drops pending handler work and stops the worker threads. The surface
     * is cleared, so setSurface is needed before video can show again.
     */
    public void stop() {
        mSurface = null;
        mProtocolProxy.close();
        mHandler.removeCallbacksAndMessages(null);
        mLatencyMonitor.stop();
        mClosed = true;
        mMediaSizeChanged = false;
        reset();
    }

    /**
     * Disconnects at once but defers stop by 500 ms. The flags are set now, so later onConnected,
     * onError and packet callbacks are ignored, and repeat calls do nothing.
     */
    public void release() {
        if (!mReleased) {
            if (mConnected) {
                mProtocolProxy.disconnect();
                mConnected = false;
            }
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    stop();
                    reset();
                }
            }, 500);
            mMediaSizeChanged = false;
            mClosed = true;
            mReleased = true;
        }
    }

    /**
     * The null checks make repeated calls harmless; stop already calls this before release's
     * runnable calls it again.
     */
    private void reset() {
        if (mVideoThread != null) {
            mVideoThread.stop();
            mVideoThread = null;
        }
        if (mAudioThread != null) {
            mAudioThread.stop();
            mAudioThread = null;
        }
    }

    public void setDataSource(Uri uri) {
        mUri = uri;
    }

    /**
     * Builds fresh video and audio threads with the current quality option and frame size, but
     * leaves them unstarted until onConnected; mUri must be set first.
     */
    private void doOpen() {
        mCurrentQuality = Quality.QualityOptions.getOptions(Quality.option());
        mVideoThread = new VideoThread(mVideoWidth, mVideoHeight);
        mAudioThread = new AudioThread();
        mVideoThread.setListener(new VideoThread.onFirstListener() {

            @Override
            public void onFirstFrameRendered(int size) {
                if (mOnMediaPlayerListener != null) {
                    mOnMediaPlayerListener.onFirstFrameShow(size);
                }
            }
        });

        mReleased = false;
        mClosed = false;
        mProtocolProxy.open(mUri.getHost(), mUri.getPort());
    }

    /**
     * Runs only after a stop and before release. Marking mReconnected means that if this attempt
     * also fails, handleError reports the error instead of retrying again.
     */
    public void reconnect() {
        if (mClosed && !mReleased) {
            mReconnected = true;
            doOpen();
            if (mOnMediaPlayerListener != null) {
                mOnMediaPlayerListener.onReconnect();
            }
        }
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void setOnMediaPlayerListener(OnMediaPlayerListener listener) {
        this.mOnMediaPlayerListener = listener;
    }

    public void sendTouchInfo(String touchInfo) {
        if (mConnected) {
            mProtocolProxy.touchInfoSend(touchInfo);
        }
    }

    @Override
    public void onConnected() {
        // Posted so the thread start and ConnectReq happen on the handler thread; skipped if the
        // player was stopped in between.
        mHandler.post(new Runnable() {
            public void run() {
                if (!mClosed) {
                    handleConnect();
                }
            }
        });
    }

    @Override
    public void onError(final int code, String error) {
        // Cleared at once so a VIDEO_CHANGED packet after reconnect is not taken as the answer to
        // the abandoned quality request.
        mQualityChanging = false;
        mHandler.post(new Runnable() {
            public void run() {
                // mError stays set after the first reported error, so later errors are not
                // reported again.
                if (!mReleased && !mError) {
                    handleError(code);
                }
            }
        });
    }

    @Override
    public int onAudioPacket(AVPacket packet) {
        if (!mClosed) {
            mAudioThread.putPacket(packet);
            if (mOnMediaPlayerListener != null) {
                mOnMediaPlayerListener.onReceivePacket(packet.size);
            }
        }
        return 0;
    }

    @Override
    public int onVideoPacket(AVPacket packet) {
        if (!mClosed) {
            // wait until the video thread has been recreated for the new size
            while (mMediaSizeChanged) {
                // Sleeps in 5 ms steps. The flag is cleared 50 ms after the new VideoThread
                // starts, so each size change holds up this thread for at least that long.
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mVideoThread.putPacket(packet);
            mLatencyMonitor.onVideoPacket(packet);
            if (mOnMediaPlayerListener != null) {
                mOnMediaPlayerListener.onReceivePacket(packet.size);
            }
        }
        return 0;
    }

    @Override
    public int onProtocolPacket(String protocolPacket) {
        // The packet is parsed once as Result to read its id, then again as the specific type;
        // unknown ids fall through and return 0.
        if (!TextUtils.isEmpty(protocolPacket)) {
            Result result = mGson.fromJson(protocolPacket, Result.class);
            VideoInfoPacket videoInfo;
            switch (result.id) {
                case TOUCH_SETTING:
                    TouchSetting touchSetting = null;
                    try {
                        TouchSettingPacket packet = mGson.fromJson(protocolPacket, TouchSettingPacket.class);
                        touchSetting = packet.data;
                    } catch (JsonSyntaxException e) {
                        return ProtocolProxy.ERROR_PROTOCOL_TOUCH_SETTING;
                    }
                    if (mOnMediaPlayerListener != null) {
                        mOnMediaPlayerListener.onTouchSetting(touchSetting);
                    }
                    break;
                case VIDEO_CHANGED:
                    try {
                        videoInfo = mGson.fromJson(protocolPacket, VideoInfoPacket.class);
                    } catch (JsonSyntaxException e) {
                        return ProtocolProxy.ERROR_PROTOCOL_VIDEO_INFO;
                    }
                    if (videoInfo != null && videoInfo.data != null) {
                        final int videoW = videoInfo.data.width;
                        final int videoH = videoInfo.data.height;
                        // The flag is raised here, before posting, so video packets arriving while
                        // the handler rebuilds the thread wait instead of reaching the old one.
                        // For example, 1280x720 changing to 1920x1080 triggers it; a same-size
                        // packet does not.
                        if (videoW != mVideoThread.getWidth() || videoH != mVideoThread.getHeight()) {
                            mMediaSizeChanged = true;
                            mHandler.post(new Runnable() {
                                public void run() {
                                    mVideoThread.stop();
                                    mVideoThread = new VideoThread(videoW, videoH);
                                    mVideoThread.start(mSurface);
                                    mVideoThread.setListener(new VideoThread.onFirstListener() {

                                        @Override
                                        public void onFirstFrameRendered(int size) {
                                            if (mOnMediaPlayerListener != null) {
                                                mOnMediaPlayerListener.onFirstFrameShow(size);
                                            }
                                        }
                                    });
                                    mHandler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            mMediaSizeChanged = false;
                                        }
                                    }, 50);
                                }
                            });
                        }

                        // A pending quality request is answered by the quality in this packet,
                        // which is stored through Quality.setOption. Otherwise the first
                        // VIDEO_CHANGED packet marks the player prepared; mPrepared is never
                        // reset, so onPrepared fires once per player, even across reconnects.
                        if (mQualityChanging) {
                            mCurrentQuality = Quality.QualityOptions.getOptions(videoInfo.data.quality);
                            Quality.setOption(mCurrentQuality);
                            mQualityChanging = false;
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (mOnMediaPlayerListener != null) {
                                        mOnMediaPlayerListener.onVideoQualityChanged(mCurrentQuality.getIndex(), true);
                                    }
                                }
                            });
                        } else if (!mPrepared) {
                            if (mOnMediaPlayerListener != null) {
                                mOnMediaPlayerListener.onPrepared(this);
                            }
                            mPrepared = true;
                        }
                    }
                    break;
            }
        }
        return 0;
    }

    /**
     * Starts the playback threads before sending ConnectReq with the URI's last path segment, then
     * marks the connection live for sendTouchInfo and release.
     */
    private void handleConnect() {
        start();
        mProtocolProxy.protocolSend(new ConnectReq(mUri.getLastPathSegment()));
        mReconnected = false;
        mConnected = true;
    }

    /**
     * On a first failure, stops and reconnects once. On a second failure, while mReconnected is
     * still true, sets mError and reports the code.
     */
    private void handleError(int code) {
        mConnected = false;
        if (!mReconnected) {
            stop();
            reconnect();
        } else {
            mError = true;
            if (mOnMediaPlayerListener != null) {
                mOnMediaPlayerListener.onError(code);
            }
        }
    }

    /**
     * Asking for the current index is a no-op. Otherwise the request is sent and the listener is
     * told at once with success false; the true result comes later from the next VIDEO_CHANGED
     * packet.
     */
    public void changeQuality(int quality) {
        if (mCurrentQuality != null && mCurrentQuality.getIndex() == quality) {
            return;
        }
        mQualityChanging = true;
        ChangeQualityReq changeQualityReq = new ChangeQualityReq();
        changeQualityReq.data.quality = quality;
        mProtocolProxy.protocolSend(changeQualityReq);
        if (mOnMediaPlayerListener != null) {
            mOnMediaPlayerListener.onVideoQualityChanged(quality, false);
        }
    }

    /**
     * A positive quality from the latency monitor is requested through changeQuality; 0 or below
     * is reported through onVideoLatency instead.
     */
    LatencyMonitor.Listener mLatencyInnerListener = new LatencyMonitor.Listener() {

        @Override
        public void onReduceQuality(int quality) {
            if (quality > 0) {
                changeQuality(quality);
            } else {
                if (mOnMediaPlayerListener != null) {
                    mOnMediaPlayerListener.onVideoLatency();
                }
            }
        }
    };

}
