/*
 * 开始监控后，在 30 秒窗口内检查视频包的时间戳。如果延时超过 500ms 并持续 2 秒，就通知监听器降低画质：先从高清降到流畅并重新开始监控，再从流畅降到 0 并停止监控。mLatency
 * 表示是否已有一个待执行的降画质任务。所有定时任务都通过创建本对象时所在线程的 Handler 执行。
 */
package cn.selvilix.streaming.widget;

import android.os.Handler;

import cn.selvilix.streaming.data.AVPacket;
import cn.selvilix.streaming.data.Quality;

/**
 * 监控用户网络,为了优化画质 和降低用户的延时<br>
 * 1,检测网络延时500ms;<br>
 * 2,如果已经检测到延时; 降低视频画质
 */
public class LatencyMonitor {

    private static final String TAG = LatencyMonitor.class.getSimpleName();

    // 总共监控30秒
    private static final int MONITOR_TIME = 30 * 1000;
    // 延时2秒 开始降低画质
    private static final int LATENCY_DURATION = 2000;
    // 如果延时在500ms以上 才降低画质
    private static final int LATENCY_MS = 500;

    private static final boolean DEBUG = false;

    private boolean mStopped = false;
    private boolean mLatency = false;

    public interface Listener {
        void onReduceQuality(int quality);
    }

    private Listener mOnReduceQualityListener;

    public void setOnReduceQualityListener(Listener listener) {
        mOnReduceQualityListener = listener;
    }

    private Handler mHandler = new Handler();

    public void onVideoPacket(AVPacket packet) {
        if (mStopped) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // pts 按微秒处理，换算成毫秒后与系统时间比较。例如当前时间为 10000600ms，pts 为 10000000000µs，则 late = 600 > 500。
        long late = currentTime - packet.pts / 1000;
        if (late > LATENCY_MS) {
            // 每段延时只投递一次降画质任务；只要中途来一个不延时的包就会取消它，因此延时必须连续 2 秒才会降画质。
            if (!mLatency) {
                mHandler.postDelayed(mLatencyRunnable, LATENCY_DURATION);
                mLatency = true;
            }
        } else {
            if (mLatency) {
                mHandler.removeCallbacks(mLatencyRunnable);
                mLatency = false;
            }
        }
    }

    public void start() {
        mLatency = false;
        mStopped = false;
        // 监控窗口的计时任务是匿名的，只能由 stop() 中的 removeCallbacksAndMessages 移除。
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mStopped = true;
            }
        }, MONITOR_TIME);
    }

    public void stop() {
        // 传入 null 会清除所有待执行任务，包括监控窗口计时和待执行的降画质任务。
        mHandler.removeCallbacksAndMessages(null);
        mLatency = false;
        mStopped = true;
    }

    private Runnable mLatencyRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mStopped) {
                if (Quality.option() == Quality.QualityOptions.QualityOptionHigh.getIndex()) {
                    // 降低成流畅画质
                    if (mOnReduceQualityListener != null) {
                        mOnReduceQualityListener.onReduceQuality(Quality.QualityOptions.QualityOptionSmooth.getIndex());
                    }
                    // 先 stop 清掉旧的窗口计时，再 start 以流畅画质开启新的 30 秒窗口，这样之后还能再降一级。
                    stop();
                    start();
                } else if (Quality.option() == Quality.QualityOptions.QualityOptionSmooth.getIndex()) {
                    // 降低画质
                    if (mOnReduceQualityListener != null) {
                        mOnReduceQualityListener.onReduceQuality(0);
                    }
                    // 降到最低一级后结束监控；如果当前是其他画质，则不做任何处理，监控会持续到窗口结束。
                    stop();
                }
            }
        }
    };
}
