package cn.selvilix.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import cn.selvilix.streaming.data.PlayStatisticalData;
import cn.selvilix.streaming.data.Quality;
import cn.selvilix.streaming.example.Host;
import cn.selvilix.streaming.widget.H264RawView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The stream through H264RawView, MediaPlayer, ProtocolProxy and libcx, against the hub
 * stand-in, or a TestHub where the stand-in never fails.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    private ActivityController<Activity> mHost;
    private H264RawView mView;
    private PlayStatisticalData mData;
    /**
     * The list is copy-on-write so that runUntil's polling can read it while callbacks add to it.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.giveDecoder();
        Host.useNetwork(ConnectivityManager.TYPE_WIFI);
        mHost = Robolectric.buildActivity(Activity.class).setup();
        DianyunSdk.initSdk(mHost.get(), "test");
        mData = new PlayStatisticalData("test", 1001);
        mView = new H264RawView(mHost.get());
        mView.setId(R.id.dianyun_video_view);
        mHost.get().setContentView(mView);
        // The tests read its totalDataLen, opTimes, change, quality and reconnectTimes.
        mView.setStatisticalData(mData);
        mView.setEventListener(new H264RawView.EventListener() {
            public void onFirstFrame() {
                mEvents.add("prepared");
            }

            public void onFirstFrameShow() {
                mEvents.add("shown");
            }

            public void onError(int error) {
                mEvents.add("error " + error);
            }

            public void onVideoLatency() {
                mEvents.add("latency");
            }
        });
    }

    @After
    public void tearDown() {
        mView.release();
        // Work posted up to 600 ms ahead runs on the main looper after release and before the
        // activity is destroyed.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        mHost.pause().stop().destroy();
        DianyunSdk.finiSdk();
    }

    private void play(int port, String session) throws Exception {
        // High is set first, so the first test can expect quality=2 in the connect line.
        Quality.setOption(Quality.QualityOptions.QualityOptionHigh);
        mView.setDataSource(Uri.parse("cx://127.0.0.1:" + port + "/" + session));
        Host.giveSurface(mHost.get());
        // Fails the test unless the first frame is shown within 10 s.
        assertTrue(Host.runUntil(() -> mEvents.contains("shown"), 10000));
    }

    private long count(String event) {
        return mEvents.stream().filter(event::equals).count();
    }

    @Test
    public void sessionConnectsIsPreparedShowsItsFirstFrameAndCountsBytes() throws Exception {
        play(Host.startServer(), "stream-1");
        assertNotNull(Host.serverLine(0, "hub connect session=stream-1 quality=2"));
        assertEquals("prepared", mEvents.get(0));
        assertTrue(Host.runUntil(() -> mData.totalDataLen > 2000, 5000));
    }

    @Test
    public void touchReachesTheHubInItsCoordinatesAndCounts() throws Exception {
        play(Host.startServer(), "stream-2");
        long now = SystemClock.uptimeMillis();
        float x = mView.getWidth() / 2f;
        float y = mView.getHeight() / 4f;
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // The up line is sent after the down one, so once it arrives the down line should already
        // be logged.
        assertTrue(Host.runUntil(() -> Host.serverLine(0, "session=stream-2 u 0") != null, 5000));
        // maxX 1079 and maxY 1919: the middle and a quarter down
        assertNotNull(Host.serverLine(0, "touch session=stream-2 d 0 540 480 "));
        // A down and up pair counts as a single operation.
        assertEquals(1, mData.opTimes);
    }

    @Test
    public void qualityChangeGoesRoundIsStoredAndItsNewSizeRecreatesTheDecoder() throws Exception {
        play(Host.startServer(), "stream-3");
        mView.changeQuality(Quality.QualityOptions.QualityOptionSmooth.getIndex());
        // The change counter reaching 1 marks the round trip; the hub line, the stored option and
        // mData.quality then all read 1.
        assertTrue(Host.runUntil(() -> mData.change == 1, 5000));
        assertNotNull(Host.serverLine(0, "hub quality session=stream-3 quality=1"));
        assertEquals(1, Quality.option());
        assertEquals(1, mData.quality);
        // smooth is 640x1136: a new decoder shows a first frame again
        assertTrue(Host.runUntil(() -> count("shown") == 2, 5000));
    }

    @Test
    public void aDestroyedSurfaceStopsThePlayAndANewOneReconnectsIt() throws Exception {
        play(Host.startServer(), "stream-6");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(mView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Calling surfaceDestroyed on every registered callback acts as losing the surface.
            callback.surfaceDestroyed(holder);
        }
        assertTrue(Host.runUntil(() -> Host.serverLine(0, "hub closed session=stream-6") != null, 5000));
        // Searching for the next connect from the close line on proves a reconnect, not the first
        // connect.
        int closed = Host.SERVER_LINES.indexOf(Host.serverLine(0, "hub closed session=stream-6"));
        long received = mData.totalDataLen;
        Host.giveSurface(mHost.get());
        // A second shown frame plus more bytes than before the loss show that play resumed.
        assertTrue(Host.runUntil(() -> count("shown") == 2 && mData.totalDataLen > received, 5000));
        assertNotNull(Host.serverLine(closed, "hub connect session=stream-6"));
    }

    @Test
    public void droppedLineReconnectsOnceThenAFailedReconnectIsAnError() throws Exception {
        // TestHub(-1) drops the line after the first request and refuses later connects, so the
        // single reconnect fails.
        try (TestHub hub = new TestHub(-1)) {
            Quality.setOption(Quality.QualityOptions.QualityOptionHigh);
            mView.setDataSource(Uri.parse("cx://127.0.0.1:" + hub.port() + "/stream-4"));
            Host.giveSurface(mHost.get());
            assertTrue(Host.runUntil(() -> mEvents.stream().anyMatch(e -> e.startsWith("error")), 10000));
            assertTrue(hub.received.get(0).contains("\"session\":\"stream-4\""));
            assertEquals(1, mData.reconnectTimes);
            assertEquals("error -4095", mEvents.get(mEvents.size() - 1));
        }
    }

    @Test
    public void latePacketsDropHighToSmoothThenReportTheLatency() throws Exception {
        // With video stamped 1 s late, the player is expected to ask for quality 1 and to report
        // latency exactly once.
        try (TestHub hub = new TestHub(1000)) {
            play(hub.port(), "stream-5");
            assertTrue(Host.runUntil(() -> mEvents.contains("latency"), 10000));
            assertTrue(hub.received.stream().anyMatch(json -> json.contains("{\"id\":3,\"data\":{\"quality\":1}}")));
            assertEquals(1, Quality.option());
            assertEquals(1, count("latency"));
        }
    }
}
