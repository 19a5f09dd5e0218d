/*
 * Drives the play screen end to end under Robolectric. Each test launches the SDK from a bare host
 * activity, builds the PreviewActivity from the intent the launch started, gives it a surface, and
 * then checks dialogs, views, listener callbacks and the lines the server has logged. setUp starts
 * the server and provides a decoder and a wifi network before the SDK is initialised, then records
 * how many server lines already exist so that each test looks only at lines written after that
 * point. tearDown finishes and destroys every started screen, newest first, runs the main looper
 * briefly and shuts the SDK down.
 */
package cn.selvilix.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvilix.streaming.data.HubInfo;
import cn.selvilix.streaming.data.LaunchInfo;
import cn.selvilix.streaming.dialog.PlayEndDialog;
import cn.selvilix.streaming.example.Host;
import cn.selvilix.streaming.listener.DYSdkListener;
import cn.selvilix.streaming.misc.ErrorCode;
import cn.selvilix.streaming.play.PreviewActivity;
import cn.selvilix.streaming.statistics.StatisticsManager;
import cn.selvilix.streaming.widget.DownloadTipsView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The play screen as a host opens it, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayScreenTest {
    private static final String DOWNLOAD_URL = "http://dl.cloudplay.example/stargame.apk";

    /**
     * A mock host listener; tests verify the callbacks the screen makes on it.
     */
    private final DYSdkListener mListener = mock(DYSdkListener.class);
    /**
     * Every started controller, newest first, so that tearDown destroys the play screen before the
     * host activity.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    private Activity mHost;
    /**
     * The count of server lines before the test, used as the start index for serverLine lookups
     * and sublists.
     */
    private int mLines;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.giveDecoder();
        Host.useNetwork(ConnectivityManager.TYPE_WIFI);
        mHost = start(Robolectric.buildActivity(Activity.class)).get();
        DianyunSdk.initSdk(mHost, "test");
        mLines = Host.SERVER_LINES.size();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : mScreens) {
            screen.get().finish();
            screen.pause().stop().destroy();
        }
        // Idling 600 ms lets work posted during destruction run before finiSdk.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        DianyunSdk.finiSdk();
    }

    private <T extends Activity> ActivityController<T> start(ActivityController<T> controller) {
        // Inserted at the front so the list stays newest first.
        mScreens.add(0, controller);
        // setup takes the activity through create, start and resume and makes it visible.
        return controller.setup();
    }

    private static LaunchInfo info(int appId, String downloadUrl) {
        LaunchInfo info = new LaunchInfo();
        info.appId = appId;
        info.appName = "星际突围";
        info.channel = "test";
        info.rating = "7.5";
        info.downloadUrl = downloadUrl;
        return info;
    }

    private PreviewActivity open(LaunchInfo info) {
        DianyunSdk.getInstance().launch(mHost, mListener, info);
        // launch only starts an intent on the host; the test picks the intent up and builds the
        // screen from it, since Robolectric does not start activities by itself.
        Intent intent = shadowOf(mHost).getNextStartedActivity();
        PreviewActivity screen = start(Robolectric.buildActivity(PreviewActivity.class, intent)).get();
        // The video view opens its player only once a surface exists, so a surface is given right
        // away.
        Host.giveSurface(screen);
        return screen;
    }

    private PreviewActivity play(LaunchInfo info) throws Exception {
        PreviewActivity screen = open(info);
        // play returns only after the loading view is hidden within 10 s.
        assertTrue(Host.runUntil(() -> !Host.isShown(screen, R.id.dianyun_loading_view), 10000));
        return screen;
    }

    private static AlertDialog alert() {
        // The latest alert Robolectric has recorded, or null when none has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(int button) {
        alert().getButton(button).performClick();
        // Idling lets the work the click posts, such as a new request or finishing, run before the
        // test checks.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same place and time, with no move between them, which the logo's
        // listener treats as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static View logo(Activity screen) {
        // The logo is the float container's first child, as VDHLayout adds it.
        return ((ViewGroup) screen.findViewById(R.id.dianyun_float_container)).getChildAt(0);
    }

    @Test
    public void deviceRequestConnectsToTheHubItAnswersAndStartsTheCountdown() throws Exception {
        PreviewActivity screen = play(info(1001, DOWNLOAD_URL));
        String device = Host.serverLine(mLines, "device appId=1001 channel=test result=0");
        // The device line carries the session after "session=", which is 8 characters long; the
        // hub must then be connected with that same session.
        String session = device.substring(device.indexOf("session=") + 8);
        assertNotNull(Host.serverLine(mLines, "hub connect session=" + session));
        verify(mListener).onStart();
        assertTrue(Host.runUntil(() -> Host.isShown(screen, R.id.dianyun_tv_play_time), 3000));
        // The time left shows as mm:ss and starts at four or five minutes for app 1001.
        assertTrue(text(screen, R.id.dianyun_tv_play_time).matches("0[45]:\\d\\d"));
        // The looper runs 300 ms on a condition that is never true, so the play duration has time
        // to grow above zero.
        Host.runUntil(() -> false, 300);
        assertTrue(DianyunSdk.getInstance().getPlayDuration() > 0);
    }

    @Test
    public void errorResultShowsItsTextStoresItAndRetryAsksAgain() throws Exception {
        PreviewActivity screen = open(info(9999, DOWNLOAD_URL));
        assertTrue(Host.runUntil(() -> alert() != null, 5000));
        // For app 9999 the alert shows the text for error -104, and the same code is stored in the
        // current play data.
        assertEquals(ErrorCode.getErrorString(-104), shadowOf(alert()).getMessage());
        assertEquals(-104, StatisticsManager.getInstance().getCurPlayData().errorCode);
        assertFalse(Host.isShown(screen, R.id.dianyun_loading_view));

        AlertDialog first = alert();
        click(DialogInterface.BUTTON_POSITIVE);
        // Retry brings up a new alert; waiting for a dialog other than the first shows that the
        // request ran again, and the log then holds two device lines for 9999.
        assertTrue(Host.runUntil(() -> alert() != first, 5000));
        assertEquals(2, Host.SERVER_LINES.subList(mLines, Host.SERVER_LINES.size()).stream()
                .filter(line -> line.startsWith("device appId=9999")).count());
        // The negative button gives up and finishes the screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void networkFailureShowsDataFailedAndStoresMinus20() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // A socket opened on a free port and closed at once leaves that port as the proxy port, so
        // requests sent through the proxy find nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            PreviewActivity screen = open(info(1001, DOWNLOAD_URL));
            assertTrue(Host.runUntil(() -> alert() != null, 10000));
            assertEquals(screen.getString(R.string.dianyun_error_data_failed), shadowOf(alert()).getMessage());
            assertEquals(-20, StatisticsManager.getInstance().getCurPlayData().errorCode);
        } finally {
            // The old port is restored even when an assertion fails, so later tests reach the
            // server again.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void hangupConnectsWithoutRequestHidesDownloadAndBackFinishes() throws Exception {
        LaunchInfo info = info(1001, DOWNLOAD_URL);
        // With hub info already in the launch info, the screen connects straight to that hub and
        // makes no device request.
        info.hubInfo = new HubInfo();
        info.hubInfo.ip = "127.0.0.1";
        // The hub port is that of a second server, taken from what startServer returns.
        info.hubInfo.port = Host.startServer();
        info.hubInfo.session = "hangup-1";
        PreviewActivity screen = play(info);
        assertNotNull(Host.serverLine(mLines, "hub connect session=hangup-1"));
        assertNull(Host.serverLine(mLines, "device "));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_download).getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logoTapOpensTheMenuWhoseQualityButtonsReachTheHub() throws Exception {
        PreviewActivity screen = play(info(1001, DOWNLOAD_URL));
        tap(logo(screen));
        assertTrue(Host.isShown(screen, R.id.dianyun_control_pannel));
        // Idling 200 ms lets the panel's delayed work run before the quality button is pressed.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        screen.findViewById(R.id.btn_quality).performClick();
        assertTrue(Host.isShown(screen, R.id.layout_quality));
        screen.findViewById(R.id.btn_low_quality).performClick();
        // The low-quality choice must reach the hub as a quality line carrying quality=1.
        assertTrue(Host.runUntil(() -> Host.serverLine(mLines, "hub quality", "quality=1") != null, 5000));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Choosing a quality closes the panel again.
        assertFalse(Host.isShown(screen, R.id.dianyun_control_pannel));
    }

    @Test
    public void panelExitOpensTheEndDialogAndDownloadHandsOnTheUrl() throws Exception {
        PreviewActivity screen = play(info(1001, DOWNLOAD_URL));
        screen.findViewById(R.id.btn_exit).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PlayEndDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(R.id.btn_download).performClick();
        // Download from the exit dialog passes the url, a package name and a last argument of 0 to
        // the host, then finishes the screen.
        verify(mListener).onDownloadClick(DOWNLOAD_URL, "cn.example.stargame", 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void downloadWithoutUrlToastsAndStays() throws Exception {
        PreviewActivity screen = play(info(1001, null));
        screen.findViewById(R.id.btn_download).performClick();
        assertEquals(screen.getString(R.string.dianyun_cannot_download_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void countdownShowsTipsAtTheirTimeAndEndsWithTheEndDialog() throws Exception {
        // app 1003 plays 4 s with tips at 2 s
        PreviewActivity screen = play(info(1003, DOWNLOAD_URL));
        // This app's countdown starts at 00:04.
        assertTrue(Host.runUntil(() -> "00:04".equals(text(screen, R.id.dianyun_tv_play_time)), 3000));
        ViewGroup container = (ViewGroup) screen.findViewById(R.id.dianyun_float_container);
        // The tips view is the float container's second child.
        DownloadTipsView tips = (DownloadTipsView) container.getChildAt(1);
        assertTrue(Host.runUntil(() -> tips.getVisibility() == View.VISIBLE, 4000));
        // shown again while visible, by a logo 50 px lower, the tip follows it
        FrameLayout.LayoutParams logoParams = (FrameLayout.LayoutParams) logo(screen).getLayoutParams();
        logoParams.topMargin += 50;
        logo(screen).setLayoutParams(logoParams);
        ShadowLooper.idleMainLooper();
        int top = tips.getTop();
        tips.show(logo(screen));
        ShadowLooper.idleMainLooper();
        assertEquals(top + 50, tips.getTop());
        tips.findViewById(R.id.btn_close).performClick();
        // The close button hides the tips.
        assertEquals(View.GONE, tips.getVisibility());
        // When the 4 s run out, the end dialog opens, the countdown hides and the hub is
        // disconnected.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof PlayEndDialog, 4000));
        assertFalse(Host.isShown(screen, R.id.dianyun_tv_play_time));
        assertTrue(Host.runUntil(() -> Host.serverLine(mLines, "hub disconnect") != null, 3000));
    }

    @Test
    public void vipTimeUpOffersRenewalAndTellsTheHost() throws Exception {
        LaunchInfo info = info(1001, DOWNLOAD_URL);
        info.isVip = true;
        // One second of VIP time left makes the expiry alert come up soon after play starts.
        info.expiryRemainSec = 1;
        PreviewActivity screen = play(info);
        assertTrue(Host.runUntil(() -> alert() != null, 4000));
        assertEquals("会员已到期，是否要续费？", shadowOf(alert()).getMessage());
        // Confirming the alert hands the screen to onVipExpired and finishes it.
        click(DialogInterface.BUTTON_POSITIVE);
        verify(mListener).onVipExpired(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void endDialogShowsTheAppSharesAndDownloads() throws Exception {
        PreviewActivity screen = play(info(1001, DOWNLOAD_URL));
        // Back during play opens the end dialog rather than leaving.
        screen.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("星际突围", ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());
        // 7.5 of 10 gives four stars, in the fourth colour
        assertEquals(4, ((LinearLayout) dialog.findViewById(R.id.layout_star)).getChildCount());
        assertEquals(PlayEndDialog.Builder.COLORS[3], ((TextView) dialog.findViewById(R.id.tv_rating)).getCurrentTextColor());
        // the layout's 300dp stands though the dialog adds it with wrap_content
        ShadowLooper.idleMainLooper();
        View layout = (View) dialog.findViewById(R.id.tv_name).getParent();
        // A tolerance of 1 px allows for rounding the density product.
        assertEquals(300 * screen.getResources().getDisplayMetrics().density, layout.getWidth(), 1);

        dialog.findViewById(R.id.layout_qq).performClick();
        // The share row reports type 2 to onShare; the activity result the share returns, with
        // request code 7 here, is forwarded to onShareComplete with that same type.
        verify(mListener).onShare(screen, 2);
        Intent result = new Intent();
        shadowOf(screen).callOnActivityResult(7, Activity.RESULT_OK, result);
        verify(mListener).onShareComplete(2, 7, result);

        dialog.findViewById(R.id.btn_download).performClick();
        // Download from the end dialog reports 2 as its last argument, where the exit-button path
        // in the panel test reports 0.
        verify(mListener).onDownloadClick(DOWNLOAD_URL, "cn.example.stargame", 2);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void endDialogOpenedBeforeTheDeviceAnswersStillDownloads() throws Exception {
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket silent = new ServerSocket(0)) {
            // A bound socket that never accepts leaves the device request without an answer while
            // the test opens the end dialog.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            PreviewActivity screen = open(info(1001, DOWNLOAD_URL));
            screen.onBackPressed();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_download).performClick();
            // Download still works, with null as the second argument.
            verify(mListener).onDownloadClick(DOWNLOAD_URL, null, 2);
            assertTrue(screen.isFinishing());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void idleFor120sCountsDownToExitAndATouchResetsIt() throws Exception {
        PreviewActivity screen = play(info(1001, DOWNLOAD_URL));
        // After 120 s without a touch, the exit warning is showing.
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertTrue(Host.isShown(screen, R.id.dianyun_tv_announcement));
        assertEquals("由于您长时间无操作，将于15秒后自动退出", text(screen, R.id.dianyun_tv_announcement));
        long now = SystemClock.uptimeMillis();
        // A touch hides the warning and restarts the idle clock: 119 s later the screen is still
        // open, but 17 s more, which is past 120 s idle plus the 15 s countdown, finishes it.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(Host.isShown(screen, R.id.dianyun_tv_announcement));
        ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
        assertFalse(screen.isFinishing());
        ShadowLooper.idleMainLooper(17, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void networkLostShowsTheEndDialogAndDisconnects() throws Exception {
        play(info(1001, DOWNLOAD_URL));
        // Right after useNetwork(-1), the end dialog is already showing, cannot be cancelled, and
        // the hub gets a disconnect.
        Host.useNetwork(-1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PlayEndDialog);
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(Host.runUntil(() -> Host.serverLine(mLines, "hub disconnect") != null, 3000));
    }

    @Test
    public void loadingTextCyclesEvery3s() {
        PreviewActivity screen = open(info(1001, DOWNLOAD_URL));
        // The loading text starts as the loading string, then moves every 3 s through three
        // announcements and wraps back to the first on the fourth step.
        assertEquals(screen.getString(R.string.dianyun_loading), text(screen, R.id.tv_announcement));
        String[] texts = new String[4];
        for (int i = 0; i < texts.length; i++) {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            texts[i] = text(screen, R.id.tv_announcement);
        }
        assertEquals(screen.getString(R.string.announcement01), texts[0]);
        assertEquals(screen.getString(R.string.announcement02), texts[1]);
        assertEquals(screen.getString(R.string.announcement03), texts[2]);
        assertEquals(texts[0], texts[3]);
        // a detached loading view stops its own loop and leaves other views' posts alone
        boolean[] ran = new boolean[1];
        screen.findViewById(R.id.dianyun_video_view).postDelayed(() -> ran[0] = true, 1000);
        View loading = screen.findViewById(R.id.dianyun_loading_view);
        ((ViewGroup) loading.getParent()).removeView(loading);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(ran[0]);
        assertEquals(texts[3], ((TextView) loading.findViewById(R.id.tv_announcement)).getText().toString());
    }
}
