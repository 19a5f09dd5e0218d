/*
 * Runs a full-screen trial session that streams a remote device's video and records play and click
 * statistics. The static launch methods keep the listener in a static field and pass LaunchInfo in
 * the Intent. In normal mode, onCreate asks the hub for a device; in hangup mode it uses the hub
 * info already in the launch data. Either way onRequestVirtualDeviceSuccess sets time limits,
 * orientation and quality, then points H264RawView at the device. Once the first frame shows, a
 * one-second Timer counts mPlayTime up toward mPlayEndTime, while a main-thread Handler runs an
 * inactivity countdown that touches and dialog dismissals restart. onPlayEnd stops playback once,
 * and the overridden finish sends the final statistics report.
 */
package cn.selvilix.streaming.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.selvilix.streaming.DianyunSdk;
import cn.selvilix.streaming.R;
import cn.selvilix.streaming.data.AppInfo;
import cn.selvilix.streaming.data.ClickStatisticalData;
import cn.selvilix.streaming.data.DownloadParams;
import cn.selvilix.streaming.data.HubInfo;
import cn.selvilix.streaming.data.HubInfoResponse;
import cn.selvilix.streaming.data.LaunchInfo;
import cn.selvilix.streaming.data.PlayStatisticalData;
import cn.selvilix.streaming.data.Quality;
import cn.selvilix.streaming.dialog.PlayEndDialog;
import cn.selvilix.streaming.listener.DYSdkListener;
import cn.selvilix.streaming.misc.Constant;
import cn.selvilix.streaming.misc.ErrorCode;
import cn.selvilix.streaming.statistics.Statistics;
import cn.selvilix.streaming.statistics.StatisticsManager;
import cn.selvilix.streaming.util.NetworkHelper;
import cn.selvilix.streaming.util.ResourceUtils;
import cn.selvilix.streaming.util.UIHelper;
import cn.selvilix.streaming.util.Util;
import cn.selvilix.streaming.volley.GsonRequest;
import cn.selvilix.streaming.volley.VolleySingleton;
import cn.selvilix.streaming.widget.ControlPannel;
import cn.selvilix.streaming.widget.H264RawView;
import cn.selvilix.streaming.widget.LoadingView;
import cn.selvilix.streaming.widget.VDHLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预览界面
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public final class PreviewActivity extends Activity implements H264RawView.EventListener {

    /**
     * TAG also tags every Volley request made here, so onDestroy can cancel them all with one
     * cancelByTag call.
     */
    private static final String TAG = PreviewActivity.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Intent extra key for the Serializable LaunchInfo; launchWithoutCheckNetwork writes it and
     * initData reads it back.
     */
    private static final String LAUNCH_INFO = "launch_info";

    /**
     * The DOWNLOAD_* values go to download() as its 'which' argument and on to the listener's
     * onDownloadClick, telling it which entry point started the download.
     */
    private static final int DOWNLOAD_LOGO = 0; // 控制条下载按钮
    private static final int DOWNLOAD_LATENCY = 1; // 视频连接超时
    private static final int DOWNLOAD_END_DIALOG = 2; // 游玩结束对话框上的下载按钮

    //判断无操作时间
    private static final int NO_OPERATION_TIME = 120; //无操作时间为120s
    /**
     * mExitTime counts down from EXIT_TIME once the inactivity tip is shown. The tip reads 15, 14
     * … 1 at one-second steps, and finish runs one second after the counter hits 0, so 15 s in
     * all; postNoOperationRunnable resets it.
     */
    private static final int EXIT_TIME = 15; //强制退出操作倒计时
    private int mExitTime = EXIT_TIME;

    /**
     * Null until the device info arrives, and it stays null if HubInfo.app is null; download and
     * onRequestVirtualDeviceSuccess check for that.
     */
    private AppInfo mAppInfo;

    private VDHLayout mVDHLayout; // 显示下载提示
    private H264RawView mH264RawView; // 视频播放
    private TextView mTimeTextView; // 显示剩余试玩时间
    private LoadingView mLoadingView; // Loading动画

    private String mChannel; // 渠道号
    private LaunchInfo mLaunchInfo; // 启动Activity时的数据
    private int mAppId; // app ID
    private PlayStatisticalData mPlayStatisticalData; // 游玩统计数据
    private ClickStatisticalData mClickStatisticalData; // 点击统计数据

    private Dialog mExitDialog; // 游玩结束对话框

    /**
     * The Timer thread does no work itself: each tick hops to the UI thread, so mPlayTime and the
     * views are only touched on the main thread.
     */
    private Timer mTimer; // 统计游玩时间

    /**
     * A one-way latch set in onPlayEnd; onError and onPlayEnd check it so playback is released and
     * the end dialog raised only once.
     */
    private boolean mPlayEnd; // 游玩是否结束
    /**
     * Written by the end dialog's share button and read in onActivityResult, which tells the
     * listener which share target the result belongs to.
     */
    private int mShareIndex; // 最近一次分享的目标
    /**
     * Seconds since the first frame was shown, bumped once per timer tick; compared against
     * mPlayEndTime and mTipsTime.
     */
    private int mPlayTime; // 单位s
    /**
     * Milliseconds taken from System.nanoTime in onPause, and 0 when not paused. nanoTime is
     * monotonic, so changes to the wall clock do not skew the interval.
     */
    private long mPauseTimestamp;
    private long mPauseInterval; // 应用退到后台时长 单位ms
    /**
     * 0 means no limit: startTimer does not start and the inactivity checks treat the session as
     * unbounded.
     */
    private int mPlayEndTime; // 游玩结束时间 单位s
    /**
     * 0 turns the download tip off, since the timer check also needs mTipsTime > 0.
     */
    private int mTipsTime; // 触发下载提示的时间，单位s

    //无操作提示显示控件
    private TextView mNoOperationTips; // 无操作时间提示
    //无操作事件message
    private Handler mHandler = new Handler();

    /**
     * Static because an Intent cannot carry a callback; only one listener is held at a time, and
     * onDestroy clears it after onStop.
     */
    private static DYSdkListener sListener = null; // 监听游玩开始和结束时间

    /**
     * 打开试玩界面，不检查网络是否存在。
     *
     * @param activity 打开Activity的句柄
     * @param listener 回调函数
     * @param launchInfo 启动Activity需要的参数
     */
    public static void launchWithoutCheckNetwork(final Activity activity, final DYSdkListener listener,
                                                 final LaunchInfo launchInfo) {
        // Stored before startActivity so that onCreate of the new instance can already call
        // onStart on it.
        sListener = listener;
        Intent intent = new Intent(activity, PreviewActivity.class);
        intent.putExtra(LAUNCH_INFO, launchInfo);
        activity.startActivity(intent);
        // Zero animation resources, so the activity appears with no transition.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * 打开试玩界面，检查网络
     *
     * @param activity 打开Activity的句柄
     * @param listener 回调函数
     * @param launchInfo 启动Activity需要的参数
     */
    public static void launch(final Activity activity, final DYSdkListener listener, final LaunchInfo launchInfo) {
        // On mobile data, the launch is handed to the dialog as a Runnable instead of starting at
        // once.
        if (NetworkHelper.getInstance().isMobileNetwork()) {
            NetworkHelper.getInstance().show3GNetworkDialog(activity, new Runnable() {
                @Override
                public void run() {
                    launchWithoutCheckNetwork(activity, listener, launchInfo);
                }
            });
        } else {
            launchWithoutCheckNetwork(activity, listener, launchInfo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The counter goes up before the liveness check because the matching decrease in onDestroy
        // still runs when finish() is called here.
        DianyunSdk.increase();
        if (!DianyunSdk.isAlive()) {
            finish();
            return;
        }
        // The layout id is looked up by name at runtime instead of through an R constant.
        int layoutId = ResourceUtils.getLayoutId(getApplicationContext(), "dianyun_activity_preview");
        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(layoutId);
        // init must run before loadData and the listener callbacks, since they read mLaunchInfo
        // and the views it sets up.
        init();
        // 注册网络监听器
        NetworkHelper.getInstance().registerNetworkListener(mNetworkChangeListener);

        loadData();
        if (sListener != null) {
            sListener.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only true after an onPause, so the first resume after onCreate skips it. Example: paused
        // at 10000 ms and resumed at 16500 ms gives 6500, which is above the 5000 ms threshold
        // used in onError.
        if (mPauseTimestamp > 0) {
            mPauseInterval = System.nanoTime() / 1000000L - mPauseTimestamp;
            mPlayStatisticalData.setBackstageTime(mPauseInterval);
            mPauseTimestamp = 0;
        }
        // The backup timer is started on every resume and stopped on every pause, so it only runs
        // in the foreground.
        StatisticsManager.getInstance().startBackupTimer(); // 备份定时器只在前台工作
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPauseTimestamp = System.nanoTime() / 1000000L;
        // 退到后台后暂停备份定时器
        StatisticsManager.getInstance().stopBackupTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DianyunSdk.decrease();
        // Cancels a pending hub request so its response listener is not delivered to a destroyed
        // activity.
        VolleySingleton.getInstance(this).cancelByTag(TAG); // 取消网络请求
        stopTimer(); // 停止游玩统计定时器
        // A null token removes every pending runnable, so neither the countdown nor the forced
        // finish can fire after destruction.
        mHandler.removeCallbacksAndMessages(null);//取消无操作事件
        if (mExitDialog != null && mExitDialog.isShowing()) {
            mExitDialog.dismiss();
        }
        // Skipped when the SDK was not alive; that matches the early-finish path in onCreate,
        // where the network listener was never registered.
        if (DianyunSdk.isAlive()) {
            // 取消网络监听器
            NetworkHelper.getInstance().unregisterNetworkListener(mNetworkChangeListener);
            if (sListener != null) {
                sListener.onStop();
                sListener = null;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share the host started from onShare reports back here.
        if (sListener != null) {
            // requestCode and data are passed through unchanged, together with the share target
            // stored in mShareIndex.
            sListener.onShareComplete(mShareIndex, requestCode, data);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch that reaches this activity's window restarts the inactivity countdown before
        // normal dispatch.
        postNoOperationRunnable();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onFirstFrame() {
        // Moved to the UI thread because the statistics save is followed by work on views and the
        // main-thread Handler.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DianyunSdk.isAlive()) {
                    StatisticsManager.getInstance().savePlayImmediately(mPlayStatisticalData);
                }
                // The first inactivity window is armed only once video is actually arriving.
                postNoOperationRunnable();
            }
        });
    }

    @Override
    public void onFirstFrameShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 首帧显示后展示倒计时
                startTimer();
                mLoadingView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onError(int error) {
        // 取消无操作事件
        mHandler.removeCallbacksAndMessages(null);
        // -4095 is recorded as a server refusal; every other error code is recorded as an internet
        // error.
        if (error == -4095) {
            mPlayStatisticalData.updateStatus(PlayStatisticalData.REASON_SERVER_REFUSE);
        } else {
            mPlayStatisticalData.updateStatus(PlayStatisticalData.REASON_INTERNET_ERROR);
        }
        // Skipped once play has already ended, such as after time ran out, and in hangup mode,
        // where an error only updates the status.
        if (!mPlayEnd && !isHangup()) {
            // The backstage reason replaces the one set above when the last trip to the background
            // lasted over 5 s, for example 6500 ms.
            if (mPauseInterval > 5000) {
                // 曾退到后台较长时间
                mPlayStatisticalData.updateStatus(PlayStatisticalData.REASON_BACKSTAGE);
            }
            // Not cancelable and disconnect false; onPlayEnd is called right after, so playback
            // stops either way.
            showExitDialog(false, false);
            onPlayEnd();
        }
    }

    @Override
    public void onVideoLatency() {
        showVideoLatencyDialog();
    }

    /**
     * 重启无操作事件线程
     */
    private void postNoOperationRunnable() {
        // 设置界面可见性
        if (mNoOperationTips.getVisibility() == View.VISIBLE) {
            mNoOperationTips.setVisibility(View.GONE);
        }
        // 恢复时间
        mExitTime = EXIT_TIME;
        // 清除强行退出程序操作;
        mHandler.removeCallbacks(mFinishRunnable);
        mHandler.removeCallbacks(mUpdateNoOperationRunnable);
        mHandler.removeCallbacks(mNoOperationRunnable);
        if (mPlayEndTime - mPlayTime > NO_OPERATION_TIME ||  mPlayEndTime == 0) {
            mHandler.postDelayed(mNoOperationRunnable, NO_OPERATION_TIME * 1000L);
        }
    }

    /**
     * 2分钟无操作事件线程
     */
    private Runnable mNoOperationRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again when it fires, because time has passed. With mExitTime at 15 and, say,
            // 10 s left, no tip is shown, so the countdown cannot outlast the session.
            if (mPlayEndTime - mPlayTime > mExitTime || mPlayEndTime == 0) {
                mNoOperationTips.setVisibility(View.VISIBLE);
                // Called directly so the first value, 15, shows at once instead of a second later.
                mUpdateNoOperationRunnable.run();
            }
        }
    };
    /**
     * Reposts itself every second until the counter reaches 0, then hands over to mFinishRunnable.
     */
    private Runnable mUpdateNoOperationRunnable = new Runnable() {
        @Override
        public void run() {
            updateNoOperationTips();
            mExitTime--;
            if (mExitTime > 0) {
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.postDelayed(mFinishRunnable, 1000);
            }
        }
    };
    /**
     * Goes through the overridden finish, so an idle exit still ends playback and reports
     * statistics.
     */
    private Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private void updateNoOperationTips() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        mNoOperationTips.setText(String.format(Locale.US,
                "由于您长时间无操作，将于%d秒后自动退出", mExitTime));
    }

    private void startTimer() {
        // Only one Timer at a time. With mPlayEndTime 0 no timer starts, so mPlayTime stays 0, no
        // countdown shows and the download tip never fires.
        if (mTimer == null && mPlayEndTime > 0) {
            mTimer = new Timer("timer");
            // Delay 0 and period 1000 ms: the first tick runs at once and shows the full remaining
            // time.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For a VIP, the countdown stays hidden while more than 1800 s remain
                            // and appears from 1800 s down. A negative leftTime leaves the text as
                            // it was.
                            int leftTime = mPlayEndTime - mPlayTime;
                            if (mLaunchInfo.isVip && leftTime > 1800) {
                                mTimeTextView.setVisibility(View.GONE);
                            } else if (leftTime >= 0) {
                                mTimeTextView.setText(formatTime(leftTime));
                                if (mTimeTextView.getVisibility() != View.VISIBLE) {
                                    mTimeTextView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Exact equality makes the tip fire once, on the tick when mPlayTime
                            // equals mTipsTime.
                            if (mPlayTime == mTipsTime && mTipsTime > 0) {
                                mVDHLayout.showDownloadTips();
                                mClickStatisticalData.reportLocalLayer(ClickStatisticalData.CX_LAYER_ID_DOWNLOAD);
                            } else if (leftTime == 0) { // 时间已到,取消所有无操作事件
                                mHandler.removeCallbacks(mFinishRunnable);
                                mHandler.removeCallbacks(mUpdateNoOperationRunnable);
                                mHandler.removeCallbacks(mNoOperationRunnable);
                                if (mLaunchInfo.isVip) {
                                    showAlertDialog("会员已到期，是否要续费？", "续费", new Runnable() {
                                        @Override
                                        public void run() {
                                            if (sListener != null) {
                                                sListener.onVipExpired(PreviewActivity.this);
                                            }
                                            finish();
                                        }
                                    }, "取消", new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });
                                } else {
                                    showExitDialog(false, true);
                                }
                                mClickStatisticalData.reportLocalLayer(ClickStatisticalData.CX_LAYER_ID_END);
                            }
                            // Incremented after the checks, so the first tick compares with 0 and
                            // shows the whole duration.
                            ++mPlayTime;
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Example: 3725 gives hour 1, minute 2, second 5, so "01:02:05"; 125 gives "02:05" because the
     * hour part is dropped.
     */
    private String formatTime(int playTime) {
        String text;
        int hour = playTime / 3600;
        int minute = (playTime / 60) % 60;
        int second = playTime % 60;
        if (hour > 0) {
            text = String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        } else {
            text = String.format(Locale.US, "%02d:%02d", minute, second);
        }
        return text;
    }

    /**
     * Setting the field to null after cancel lets startTimer create a fresh Timer; cancel drops
     * scheduled ticks but does not interrupt one already running.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void init() {
        initData();
        initViews();
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        // Depends on the LAUNCH_INFO extra written by launchWithoutCheckNetwork.
        mLaunchInfo = (LaunchInfo) bundle.getSerializable(LAUNCH_INFO);
        mChannel = mLaunchInfo.channel;
        mAppId = mLaunchInfo.appId;
        // Reuses the play record StatisticsManager already holds. Only a newly created record gets
        // the opening report with true; finish later reports with false.
        mPlayStatisticalData = StatisticsManager.getInstance().getCurPlayData();
        if (mPlayStatisticalData == null) {
            mPlayStatisticalData = new PlayStatisticalData(mChannel, mAppId);
            // 发起统计
            Statistics.reportPlay(mPlayStatisticalData, true);
        }
        mClickStatisticalData = new ClickStatisticalData(mChannel, mAppId);
    }

    private void initViews() {
        mVDHLayout = (VDHLayout) findViewByName("dianyun_float_container");
        mH264RawView = (H264RawView) findViewByName("dianyun_video_view");
        mH264RawView.setStatisticalData(mPlayStatisticalData);
        mLoadingView = (LoadingView) findViewByName("dianyun_loading_view");
        ControlPannel cp = (ControlPannel) findViewByName("dianyun_control_pannel");
        cp.setOnControlPannelClickListener(mOnControlPannelClickListener);
        // Hangup mode is detected from LaunchInfo.hubInfo, so the download button is hidden before
        // any data loads.
        if (isHangup()) { // 挂机则不显示下载按钮
            cp.hideDownloadButton();
        }
        mTimeTextView = (TextView) findViewByName("dianyun_tv_play_time");
        mNoOperationTips = (TextView) findViewByName("dianyun_tv_announcement");
    }

    private View findViewByName(String name) {
        // Ids are looked up by resource name at runtime; findViewById returns null when the name
        // is not in the inflated layout.
        return findViewById(ResourceUtils.getId(getApplicationContext(), name));
    }

    private void onPlayEnd() {
        // Idempotent, because onError, showExitDialog, finish and the timer path can all reach it.
        if (!mPlayEnd) {
            mPlayEnd = true;
            mH264RawView.release(); // 停止播放
            mPlayStatisticalData.setPlayEnd();
            stopTimer(); // 停止定时器
            mTimeTextView.setVisibility(View.GONE); // 不再显示倒计时
        }
    }

    private boolean isHangup() {
        // In hangup mode the hub info comes with the launch data, so no hub request is made and no
        // time limit or tip is set.
        return mLaunchInfo.hubInfo != null;
    }

    private void loadData() {
        if (!isHangup()) {
            requestVirtualDevice();
        } else {
            // The loading view is shown here too; onFirstFrameShow hides it in both modes.
            mLoadingView.setVisibility(View.VISIBLE);
            onRequestVirtualDeviceSuccess(mLaunchInfo.hubInfo);
        }
    }

    private void requestVirtualDevice() {
        mLoadingView.setVisibility(View.VISIBLE);
        // The POST body is JSON carrying channel, appId and a fixed platform value.
        String url = Constant.URL_HUB;
        JSONObject params = new JSONObject();
        try {
            params.put("channel", mChannel);
            params.put("appId", mAppId);
            params.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GsonRequest<HubInfoResponse> request = new GsonRequest<>(Request.Method.POST, url, params.toString(),
                HubInfoResponse.class, new Response.Listener<HubInfoResponse>() {
            @Override
            public void onResponse(HubInfoResponse response) {
                // Responses arriving after finish has begun are dropped, so no dialog opens on a
                // closing activity.
                if (isFinishing()) {
                    return;
                }
                // result 0 means success. Any other value is shown through
                // ErrorCode.getErrorString and stored as the play status.
                if (response.result == 0) {
                    onRequestVirtualDeviceSuccess(response.data);
                } else {
                    mLoadingView.setVisibility(View.GONE);
                    // 根据错误码分析状态
                    showRequestDeviceFailedDialog(ClickStatisticalData.LOCAL_LAYER_ID_NO_EQUIPMENT, ErrorCode.getErrorString(response.result));
                    mPlayStatisticalData.updateStatus(response.result);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLoadingView.setVisibility(View.GONE);
                showRequestDeviceFailedDialog(ClickStatisticalData.LOCAL_LAYER_ID_INTERNET_ERROR, getString(R.string.dianyun_error_data_failed));
                mPlayStatisticalData.updateStatus(PlayStatisticalData.REASON_HUB_FAIL);
            }
        });
        // The tag lets onDestroy cancel this request if it is still pending.
        request.setTag(TAG);
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    private void onRequestVirtualDeviceSuccess(HubInfo item) {
        mAppInfo = item.app;
        // Limits come from the app info only in normal mode. A VIP gets expiryRemainSec, cast from
        // long to int, in place of the channel duration. In hangup mode mPlayEndTime stays 0,
        // meaning unlimited.
        if (!isHangup() && mAppInfo != null) {
            mTipsTime = mAppInfo.channelTipsBegin;
            mPlayEndTime = mAppInfo.channelDuration;
            if (mLaunchInfo.isVip) { // 会员使用剩余时长
                mPlayEndTime = (int) mLaunchInfo.expiryRemainSec;
            }
        }

        // Switches to landscape unless the app is portrait; with no app info the orientation is
        // left as it is.
        if (mAppInfo != null && !mAppInfo.isPortrait()) {
            // 横屏显示
            rotateScreen();
        }
        // 设置视频质量
        if (NetworkHelper.getInstance().isWifiNetwork()) {
            Quality.setOption(Quality.QualityOptions.QualityOptionHigh);
        } else {
            Quality.setOption(Quality.QualityOptions.QualityOptionSmooth);
        }
        // 保存各种ID，修改状态，用于统计
        final int appId = mAppInfo != null ? mAppInfo.id : 0;
        mPlayStatisticalData.quality = Quality.option();
        mPlayStatisticalData.appId = appId;
        mPlayStatisticalData.sessionId = item.session;
        mPlayStatisticalData.ip = item.ip;
        // Example: port 20345 gives deviceId 345.
        mPlayStatisticalData.deviceId = item.port % 1000;
        mPlayStatisticalData.onStartConnect();
        StatisticsManager.getInstance().savePlayImmediately(mPlayStatisticalData);
        mClickStatisticalData.setSessionAndAppId(item.session, appId);
        // 连接服务器获取数据流
        String url = String.format(Locale.US, "cx://%s:%d/%s", item.ip, item.port, item.session);
        // The listener is set before setDataSource so connection events such as onFirstFrame and
        // onError reach this activity.
        mH264RawView.setEventListener(PreviewActivity.this);
        if (!isHangup()) {
            mH264RawView.setDataSource(Uri.parse(url));
        } else {
            // Hangup mode passes VideoThread.WIDTH2 and HEIGHT2 as explicit dimensions.
            mH264RawView.setDataSource(Uri.parse(url), VideoThread.WIDTH2, VideoThread.HEIGHT2);
        }
    }

    private void rotateScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });
    }

    private void download(final int which) {
        // An empty downloadUrl in the launch data blocks the download with a toast, even when the
        // app info has its own URL.
        if (TextUtils.isEmpty(mLaunchInfo.downloadUrl)) {
            UIHelper.showToast(getApplicationContext(), getString(
                    ResourceUtils.getStringId(getApplicationContext(), "dianyun_cannot_download_tips")),
                    Toast.LENGTH_LONG);
            return;
        }
        mPlayStatisticalData.download = 1;
        DownloadParams params = new DownloadParams();
        // App info is null until the device request answers.
        if (mAppInfo != null) {
            params.appName = mAppInfo.name;
            params.packageName = mAppInfo.packageName;
            params.iconUrl = Util.ensureUrl(mAppInfo.icon);
            params.downloadUrl = mAppInfo.downloadUrl;
            params.md5 = mAppInfo.md5;
            params.apkName = mAppInfo.apkName;
        }
        if (sListener != null) {
            sListener.onDownloadClick(mLaunchInfo.downloadUrl, params.packageName, which);
        }
        // Every successful download request closes the activity, which sends the final statistics
        // through finish.
        PreviewActivity.this.finish();
    }

    private void showVideoLatencyDialog() {
        // The layer is reported when the dialog is shown; each button then reports its own action
        // on the same layer.
        mClickStatisticalData.reportLocalLayer(ClickStatisticalData.LOCAL_LAYER_ID_SLOW_SPEED);
        showAlertDialog(ResourceUtils.getStringId(getApplicationContext(), "dianyun_video_latency"),"立即下载", new Runnable() {
            @Override
            public void run() {
                mClickStatisticalData.reportLocalBtn(ClickStatisticalData.LOCAL_LAYER_ID_SLOW_SPEED, ClickStatisticalData.ACTION_TYPE_DOWNLOAD);
                download(DOWNLOAD_LATENCY);
            }
        }, "继续试玩", new Runnable() {
            @Override
            public void run() {
                mClickStatisticalData.reportLocalBtn(ClickStatisticalData.LOCAL_LAYER_ID_SLOW_SPEED, ClickStatisticalData.ACTION_TYPE_CONTINUE);
            }
        });
    }

    /**
     * Retry sends the hub request again; exit reports, and then the three-argument showAlertDialog
     * calls finish.
     */
    private void showRequestDeviceFailedDialog(final int layerId, String str) {
        mClickStatisticalData.reportLocalLayer(layerId);
        showAlertDialog(str, new Runnable() {
            @Override
            public void run() {
                mClickStatisticalData.reportLocalBtn(layerId, ClickStatisticalData.ACTION_TYPE_RETRY);
                requestVirtualDevice();
            }
        }, new Runnable() {
            @Override
            public void run() { // 退出
                mClickStatisticalData.reportLocalBtn(layerId, ClickStatisticalData.ACTION_TYPE_EXIT);
            }
        });
    }

    /**
     * If the dialog is already showing only its cancelable flag is updated. With disconnect set,
     * playback ends after the dialog is shown, or at once if it is already showing.
     */
    private void showExitDialog(boolean cancelable, boolean disconnect) {
        // Avoids showing a dialog while the activity is finishing, which could leak its window.
        if (isFinishing()) {
            return;
        }
        // An open dialog is kept: only its cancelable flag changes, and disconnect still ends
        // playback.
        if (mExitDialog != null && mExitDialog.isShowing()) {
            mExitDialog.setCancelable(cancelable);
            if (disconnect) {
                onPlayEnd();
            }
            return;
        }
        mExitDialog = new PlayEndDialog.Builder(this)
                .setName(mLaunchInfo.appName)
                .setLogo(mLaunchInfo.logo)
                .setDesc(mLaunchInfo.shortIntro)
                .setRating(mLaunchInfo.rating)
                .setOnClickDownloadListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // download finishes the activity, so the report after it is made during
                        // shutdown.
                        download(DOWNLOAD_END_DIALOG);
                        mClickStatisticalData.reportLocalBtn(ClickStatisticalData.CX_LAYER_ID_END, ClickStatisticalData.ACTION_TYPE_DOWNLOAD);
                    }
                })
                .setOnClickExitListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 退出
                        mClickStatisticalData.reportLocalBtn(ClickStatisticalData.CX_LAYER_ID_END, ClickStatisticalData.ACTION_TYPE_EXIT);
                        finish();
                    }
                })
                .setOnClickShareListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Kept so onActivityResult can match the returning result to this share
                        // target.
                        mShareIndex = which;
                        if (sListener != null) {
                            sListener.onShare(PreviewActivity.this, which);
                        }
                        mClickStatisticalData.reportLocalBtn(ClickStatisticalData.CX_LAYER_ID_END, ClickStatisticalData.ACTION_TYPE_SHARE);
                    }
                })
                .create();
        mExitDialog.show();
        // Not cancelable for time-outs, errors and network loss; cancelable when the user opened
        // it with back or exit.
        mExitDialog.setCancelable(cancelable); // 收到用户结束事件后，点外部区域能否取消
        // Closing the dialog re-arms the inactivity countdown, and onDestroy clears it again if
        // the activity is closing.
        mExitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                postNoOperationRunnable();
            }
        });
        if (disconnect) {
            onPlayEnd();
        }
    }

    /**
     * The retry callback leaves the activity open, while the exit button always calls finish after
     * its optional callback.
     */
    private void showAlertDialog(String msg, final Runnable runnable, final Runnable cancelRunnable) {
        if (isFinishing()) {
            return;
        }
        Dialog dialog = new AlertDialog.Builder(this, R.style.CXAlertDialogStyle)
                .setMessage(msg)
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                })
                .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelRunnable != null) {
                            cancelRunnable.run();
                        }
                        finish();
                    }
                })
                .show();
        // Not cancelable, so the user has to pick a button; dismissing it re-arms the inactivity
        // countdown.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                postNoOperationRunnable();
            }
        });
    }

    private void showAlertDialog(int strId, String sure, final Runnable runnable, String cancel, final Runnable cancelRunnable) {
        showAlertDialog(getString(strId), sure, runnable, cancel, cancelRunnable);
    }

    /**
     * Unlike the three-argument version, the negative button does not call finish; the callbacks
     * decide what happens.
     */
    private void showAlertDialog(String msg, String sure, final Runnable runnable, String cancel,
                                 final Runnable cancelRunnable) {
        if (isFinishing()) {
            return;
        }
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelRunnable != null) {
                            cancelRunnable.run();
                        }
                    }
                })
                .show();
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //重新启动长时间无操作事件;
                postNoOperationRunnable();
            }
        });
    }

    @Override
    public void finish() {
        // 发起统计
        if (DianyunSdk.isAlive()) {
            // When the SDK is alive, every exit path ends playback, updates the total duration and
            // sends the closing report with false before the real finish.
            onPlayEnd();
            mPlayStatisticalData.updateTotalDuration();
            Statistics.reportPlay(mPlayStatisticalData, false);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // In normal mode back opens a cancelable end dialog instead of leaving; in hangup mode it
        // exits at once.
        if (!isHangup()) {
            showExitDialog(true, false);
        } else {
            finish();
        }
    }

    // ---------------控制条回调------------------
    private ControlPannel.OnControlPannelClickListener mOnControlPannelClickListener =
            new ControlPannel.OnControlPannelClickListener() {
        @Override
        public void onClickExit() {
            // Same as back in normal mode, but the exit click is also reported and the inactivity
            // countdown restarted.
            if (!isHangup()) {
                mClickStatisticalData.reportLocalBtn(ClickStatisticalData.CX_LAYER_ID_LOGO, ClickStatisticalData.ACTION_TYPE_EXIT);
                showExitDialog(true, false);
                postNoOperationRunnable();
            } else {
                // 挂机中直接上报并退出
                finish();
            }
        }

        @Override
        public void onClickDownload() { // 下载
            mClickStatisticalData.reportLocalBtn(ClickStatisticalData.CX_LAYER_ID_LOGO, ClickStatisticalData.ACTION_TYPE_DOWNLOAD);
            // The download flag is set here as well as in download(), so the flag is set even if
            // download() stops at the empty-URL toast.
            mPlayStatisticalData.download = 1;
            download(DOWNLOAD_LOGO);
        }

        @Override
        public void onClickHighQuality() { // 高质量
            // Switches the stream through the enum's index; the preset chosen at connect time is
            // not changed here.
            mH264RawView.changeQuality(Quality.QualityOptions.QualityOptionHigh.getIndex());
            mClickStatisticalData.reportLocalBtn(ClickStatisticalData.CX_LAYER_ID_LOGO, ClickStatisticalData.ACTION_TYPE_HIGH_QUALITY);
            postNoOperationRunnable();
        }

        @Override
        public void onClickLowQuality() { // 流畅
            mH264RawView.changeQuality(Quality.QualityOptions.QualityOptionSmooth.getIndex());
            mClickStatisticalData.reportLocalBtn(ClickStatisticalData.CX_LAYER_ID_LOGO, ClickStatisticalData.ACTION_TYPE_LOW_QUALITY);
            postNoOperationRunnable();
        }
    };

    /*** 网络监听器 */
    private NetworkHelper.NetworkChangeListener mNetworkChangeListener = new NetworkHelper.NetworkChangeListener() {
        @Override
        public void onNetworkChange(NetworkInfo networkInfo) {
            // Only a null NetworkInfo, taken as a lost connection, is acted on; any other change
            // is ignored. Normal mode ends play with a non-cancelable dialog; hangup mode shows an
            // alert whose confirm button calls finish.
            if (networkInfo == null) {
                if (!isHangup()) {
                    showExitDialog(false, true);
                } else {
                    showAlertDialog("网络连接中断", "确定", new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, null, null);
                }
            }
        }
    };
}
