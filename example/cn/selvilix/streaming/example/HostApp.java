/*
 * A Robolectric test that also runs as a plain program. It starts the server through Host, gives
 * the device a decoder and Wi-Fi, and launches one app through HostActivity. It then plays until
 * the first frame, sends one tap and exits through the end dialog. Finally it waits for the
 * sdk_play statistic in the server's output. Every wait goes through Host.runUntil, which advances
 * the main looper in 10 ms steps. A missed wait that matters ends the test with an AssertionError
 * from check.
 */
package cn.selvilix.streaming.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.selvilix.streaming.DianyunSdk;
import cn.selvilix.streaming.R;
import cn.selvilix.streaming.play.PreviewActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example host app, run on Robolectric's device: it plays app 1001 of the server stand-in,
 * touches the screen once, leaves through the end dialog and waits for the play's statistics to
 * reach the stat server. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {

    /**
     * Runs the test through JUnitCore so it can be started with a java command. It prints each
     * failure's trace and exits with 0 on success and 1 otherwise.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(HostApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Host.echoServer = true;
        Host.startServer();
        Host.giveDecoder();
        Host.useNetwork(ConnectivityManager.TYPE_WIFI);

        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        host.get().play(1001, "星际突围", "http://dl.cloudplay.example/stargame.apk");
        // The launch starts PreviewActivity by intent. Taking that intent here builds the play
        // screen with the extras the SDK put into it.
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        ActivityController<PreviewActivity> play = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        PreviewActivity screen = play.get();
        Host.giveSurface(screen);

        check(Host.runUntil(() -> !Host.isShown(screen, R.id.dianyun_loading_view), 20000), "first frame shown");
        print("first frame shown");
        // The condition is always false, so this only runs the looper for 2.5 s while the play
        // goes on, before the remaining time is read.
        Host.runUntil(() -> false, 2500);
        print("time left: " + ((TextView) screen.findViewById(R.id.dianyun_tv_play_time)).getText());

        long now = SystemClock.uptimeMillis();
        // A tap at (100, 200) in the view. Down and up share the down time, with the up event 50
        // ms later. The following wait for a "touch" server line is not checked.
        screen.findViewById(R.id.dianyun_video_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        screen.findViewById(R.id.dianyun_video_view).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        Host.runUntil(() -> Host.serverLine(0, "touch") != null, 3000);

        screen.onBackPressed();
        Dialog endDialog = ShadowDialog.getLatestDialog();
        print("end dialog shown: " + endDialog.isShowing());
        endDialog.findViewById(R.id.btn_exit).performClick();
        play.pause().stop().destroy();

        check(Host.runUntil(() -> Host.serverLine(0, "type=sdk_play") != null, 20000), "sdk_play received");
        host.pause().stop().destroy();
        DianyunSdk.finiSdk();
        print("sdk released: alive=" + DianyunSdk.isAlive());
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError("not seen: " + what);
        }
    }

    private static void print(String line) {
        System.out.println("[host] " + line);
    }
}
