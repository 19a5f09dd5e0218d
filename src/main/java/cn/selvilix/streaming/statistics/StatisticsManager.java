/*
 * Stores analytics events as request URLs in a local table and uploads them in the background one
 * at a time. It also keeps the current play session saved to disk so that it can still be reported
 * after a crash. init builds the singleton, whose constructor first reports any play rows left in
 * the play table. A thread then wakes every 5 s and, if no upload chain is running, sends one
 * stored URL. A successful response deletes that row and sends the next one at once, while an
 * error leaves the row for the next tick. While a play runs, a timer under mLock writes it back
 * every 5 s, and completePlay turns it into a stat and deletes its row.
 */
package cn.selvilix.streaming.statistics;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.selvilix.streaming.data.PlayStatisticalData;
import cn.selvilix.streaming.database.PlayDao;
import cn.selvilix.streaming.database.StatisticsDao;
import cn.selvilix.streaming.database.StatisticsInfo;
import cn.selvilix.streaming.misc.Constant;
import cn.selvilix.streaming.util.NetworkHelper;
import cn.selvilix.streaming.util.Util;
import cn.selvilix.streaming.volley.GsonRequest;
import cn.selvilix.streaming.volley.VolleySingleton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StatisticsManager {
    private static final String TAG = StatisticsManager.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static StatisticsManager sInstance = null;

    public static void init(Context context, String channel) {
        sInstance = new StatisticsManager(context, channel);
        sInstance.start();
    }

    /**
     * After fini, getInstance returns null until init runs again.
     */
    public static void fini() {
        if (sInstance != null) {
            sInstance.stop();
            sInstance = null;
        }
    }

    public static StatisticsManager getInstance() {
        return sInstance;
    }

    private Context mContext;
    private StatisticsDao mStatisticsDao;

    private String mChannel;
    private String mId;
    private String mAppName;
    private String mAppVer;

    private long mPlayDuration;
    private PlayDao mPlayDao;
    private PlayStatisticalData mCurPlayData;

    private StatisticsManager(Context context, String channel) {
        this.mContext = context;
        this.mChannel = channel;
        this.mPlayDao = new PlayDao(context);
        this.mStatisticsDao = new StatisticsDao(context);
        this.mId = Util.getUid(mContext);
        this.mAppName = Util.getAppName(mContext);
        this.mAppVer = Util.getAppVersion(mContext);

        // report and clear play records left over from a previous run
        final List<PlayStatisticalData> playInfos = mPlayDao.findAll();
        for (PlayStatisticalData info : playInfos) {
            // A leftover row still marked REASON_NOT_INIT never received an outcome, so it is
            // reported as a forced exit. mCurPlayData is still null here, so each row keeps its
            // own createdAt and network.
            if (info.errorCode == PlayStatisticalData.REASON_NOT_INIT) {
                info.errorCode = PlayStatisticalData.REASON_FORCE_EXIT;
            }
            completePlay(info);
            mPlayDao.delete(info);
        }
    }

    /**
     * Both flags are read by QueryThread and by the Volley callbacks. mQuerying stays true for as
     * long as an upload chain runs, which stops the thread from starting a second chain.
     */
    private boolean mStopped = false;
    private boolean mQuerying = false;

    private void start() {
        mQueryThread = new QueryThread();
        mStopped = false;
        mQueryThread.start();
    }

    /**
     * mStopped is set first so neither the loop nor the response callback starts another query.
     * Pending requests are cancelled by TAG, and the interrupt cuts the 5 s sleep short before
     * join. Clearing mQuerying lets the next start query again. The play backup timer stops too,
     * as the database it writes to is closed next.
     */
    private void stop() {
        stopBackupTimer();
        if (mQueryThread != null) {
            mStopped = true;
            VolleySingleton.getInstance(mContext).cancelByTag(TAG);
            mQueryThread.interrupt();
            try {
                mQueryThread.join();
            } catch (InterruptedException e) {
            }
            mQueryThread = null;
            mQuerying = false;
        }
    }

    public PlayStatisticalData getCurPlayData() {
        return mCurPlayData;
    }

    /**
     * While a play is current, the duration is recomputed live. Otherwise it returns the last
     * stored value: createPlay resets it to 0, and completePlay sets it for plays that have a
     * session.
     */
    public long getPlayDuration() {
        if (mCurPlayData != null) {
            mCurPlayData.updateTotalDuration();
            mPlayDuration = mCurPlayData.totalDuration;
        }
        return mPlayDuration;
    }

    /**
     * A null play is ignored. The row is saved before the timer starts, so the timer's updates
     * always find an existing row.
     */
    public void createPlay(PlayStatisticalData play) {
        if (play == null) {
            return;
        }
        this.mPlayDuration = 0;
        this.mCurPlayData = play;
        mCurPlayData.updateTotalDuration();
        mPlayDao.save(play);
        startBackupTimer();
    }

    /**
     * If a play is current, its createdAt and network replace the ones in info. The reported start
     * time and network therefore come from when the play began, not from when it ended.
     */
    public void completePlay(PlayStatisticalData info) {
        if (mCurPlayData != null) {
            info.createdAt = mCurPlayData.createdAt;
            info.network = mCurPlayData.network;
        }

        Stat stat = new Stat("sdk_play");
        stat.putLong("ts", info.createdAt);
        stat.putString("network", info.network);
        stat.putLong("result", info.errorCode);
        stat.putLong("sourceId", info.sourceId);

        // Fields are added in layers. appId > 0 adds appId and downloaded. A non-empty session id
        // that is not the literal "null" also adds the detailed metrics, with speeds divided by
        // 1024 using integer division.
        if (info.appId > 0) {
            stat.putLong("appId", info.appId);
            stat.putLong("downloaded", info.download);
            if (!TextUtils.isEmpty(info.sessionId) && !info.sessionId.equals("null")) {

                stat.putString("session", info.sessionId);
                stat.putString("ip", info.ip);

                stat.putLong("deviceId", info.deviceId);
                stat.putLong("preDuration", info.startupDuration);
                stat.putLong("duration", info.totalDuration);
                stat.putLong("maxSpeed", info.maxSpeed / 1024);
                stat.putLong("avgSpeed", info.averageSpeed / 1024);
                stat.putLong("bytes", info.totalDataLen);
                stat.putLong("quality", info.quality);
                stat.putLong("changeTimes", info.change);
                stat.putLong("retryTimes", info.reconnectTimes);
                stat.putLong("opTimes", info.opTimes);
                mPlayDuration = info.totalDuration;
            }
        }
        report(stat);

        // The row is deleted under mLock. A timer tick that is already running therefore either
        // finishes its update first or finds mCurPlayData null and writes nothing.
        stopBackupTimer();
        synchronized (mLock) {
            if (mCurPlayData != null) {
                mPlayDao.delete(mCurPlayData);
                mCurPlayData = null;
            }
        }
    }

    private Timer mBackupTimer;

    /**
     * The timer starts only when none is running, a play is current, and that play has not ended.
     * Its first run is after 5 s and it repeats every 5 s. A tick cancels the timer itself once
     * the play reports mIsPlayEnd.
     */
    public void startBackupTimer() {
        if (mBackupTimer == null && mCurPlayData != null && !mCurPlayData.mIsPlayEnd) {
            mBackupTimer = new Timer("timer");
            mBackupTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                	synchronized (mLock) {
                        if (mCurPlayData != null) {
                            mCurPlayData.updateTotalDuration();
                            mPlayDao.update(mCurPlayData);
                            if (mCurPlayData.mIsPlayEnd) {
                            	StatisticsManager.this.stopBackupTimer();
                            }
                        }
					}
                }
            }, 5000, 5000);
        }
    }

    /**
     * Called both from the UI side and from the timer's own thread.
     */
    public synchronized void stopBackupTimer() {
        if (mBackupTimer != null) {
            mBackupTimer.cancel();
            mBackupTimer = null;
        }
    }

    /**
     * Makes info the current play and writes it right away instead of waiting for the next timer
     * tick.
     */
    public void savePlayImmediately(PlayStatisticalData info) {
        mCurPlayData = info;
        mCurPlayData.updateTotalDuration();
        mPlayDao.update(info);
    }

    /**
     * An interrupted sleep goes straight back to the mStopped check, so stop() does not wait out
     * the full 5 s.
     */
    private class QueryThread extends Thread {
        @Override
        public void run() {
            while (!mStopped) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    continue;
                }
                if (!mQuerying) {
                    doQuery();
                }
            }
        }
    }

    private QueryThread mQueryThread;

    /**
     * On success the stored row is deleted and doQuery is called directly, so the chain keeps
     * mQuerying true until the table is empty. On error mQuerying is cleared, and the thread tries
     * again on its next 5 s tick.
     */
    private void reportHistory(final StatisticsInfo info) {
        GsonRequest<Void> request = new GsonRequest<>(info.url, null, Void.class, new Response.Listener<Void>() {
            @Override
            public void onResponse(Void ignored) {
                mStatisticsDao.deleteByUrl(info.url);
                if (!mStopped)
                    doQuery();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mQuerying = false;
            }
        });
        // The tag lets stop() cancel requests that are still pending.
        request.setTag(TAG);
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Synchronized so that concurrent callers each stamp the common fields and insert their row
     * without interleaving. network and ts are filled in only when the caller has not set them, so
     * speed and play stats keep their start time and start network.
     */
    public void report(Stat stat) {
        synchronized (this) {
            stat.putString("id", mId);
            stat.putString("sdkVer", Constant.SDK_VERSION);
            stat.putString("osVer", Build.VERSION.RELEASE);
            stat.putString("platform", "android");
            stat.putString("model", Util.getModel());
            stat.putString("channel", mChannel);
            stat.putString("appName", mAppName);
            stat.putString("appVer", mAppVer);
            if (!stat.contains("network"))
                stat.putString("network", NetworkHelper.getInstance().getNetwork());

            if (!stat.contains("ts"))
                stat.putLong("ts", new Date().getTime());

            StatisticsInfo info = new StatisticsInfo();
            info.url = String.format("%s?%s", Constant.URL_STAT_TEMPLATE, stat.toString());
            mStatisticsDao.insert(info);
        }
    }

    /**
     * mQuerying is set before the lookup and cleared only when no row is found. While a row is
     * being uploaded, the flag stays set.
     */
    private void doQuery() {
        mQuerying = true;
        final StatisticsInfo info = mStatisticsDao.findInfo();
        if (info != null) {
            reportHistory(info);
        } else {
            mQuerying = false;
        }
    }

    /**
     * Guards mCurPlayData and its row between the backup timer thread and completePlay.
     */
    private Object mLock = new Object();
}
