/*
 * Robolectric tests of DianyunSdk's process-wide behaviour: init and fini around an open-screen
 * count, the one-time launch report, an unsupported device, play rows left in PlayDao, the quality
 * option, speed history and the mobile-data dialog. Assertions read the stat rows the SDK stores
 * through stats(), in findAll order. setUp passes TYPE_WIFI to Host.useNetwork and tearDown
 * finishes a live SDK, so each test starts without one.
 */
package cn.selvilix.streaming;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.selvilix.streaming.data.LaunchInfo;
import cn.selvilix.streaming.data.PlayStatisticalData;
import cn.selvilix.streaming.data.Quality;
import cn.selvilix.streaming.data.SpeedTestHistory;
import cn.selvilix.streaming.database.PlayDao;
import cn.selvilix.streaming.database.StatisticsDao;
import cn.selvilix.streaming.database.StatisticsInfo;
import cn.selvilix.streaming.example.Host;
import cn.selvilix.streaming.play.PreviewActivity;
import cn.selvilix.streaming.statistics.Statistics;
import cn.selvilix.streaming.util.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.useNetwork(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDown() {
		// Needed because some tests end with no live SDK, for example after a failed init.
		if (DianyunSdk.isAlive()) {
			DianyunSdk.finiSdk();
		}
	}

	/** The launch report goes out once per process (static flag); an earlier test in this JVM may have sent it. */
	private static void resetLaunchReport() {
		// The field is set by name through reflection, so renaming it breaks this helper only when
		// a test runs, not at compile time.
		ReflectionHelpers.setStaticField(DianyunSdk.class, "sReportLaunch", false);
	}

	/**
	 * Matching "?type=" + type + "&" with its trailing "&" keeps one type from matching a longer
	 * type that starts with it.
	 */
	private List<String> stats(String type) {
		List<String> urls = new ArrayList<>();
		for (StatisticsInfo info : new StatisticsDao(ctx).findAll()) {
			if (info.url.contains("?type=" + type + "&")) {
				urls.add(info.url);
			}
		}
		return urls;
	}

	private static Activity hostActivity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void launch(Activity activity) {
		LaunchInfo info = new LaunchInfo();
		info.appId = 1001;
		info.channel = "ch";
		DianyunSdk.getInstance().launch(activity, null, info);
	}

	private static void assertPreviewStarted(Activity activity) {
		// Robolectric removes each started intent it returns, so the next call sees the next start
		// or null.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull("play screen started", started);
		assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1001, ((LaunchInfo) started.getSerializableExtra("launch_info")).appId);
	}

	@Test
	public void initReportsLaunchOnceAndReleaseWaitsForOpenScreens() {
		resetLaunchReport();
		Host.giveDecoder();
		// Host.giveDecoder() above lets init succeed; without it, as in the next test, initSdk
		// returns false.
		assertTrue(DianyunSdk.initSdk(ctx, "first"));
		assertTrue(DianyunSdk.initSdk(ctx, "second"));
		assertEquals("first", DianyunSdk.getInstance().getChannel());

		// While increase() is unmatched, finiSdk keeps the SDK alive; decrease() is in finally so
		// the count is restored even if the assertion fails.
		DianyunSdk.increase();
		try {
			DianyunSdk.finiSdk();
			assertTrue("an open screen keeps the SDK", DianyunSdk.isAlive());
		} finally {
			DianyunSdk.decrease();
		}
		DianyunSdk.finiSdk();
		assertFalse(DianyunSdk.isAlive());
		assertNull(DianyunSdk.getInstance());

		// a later init in the same process sends no second launch report
		DianyunSdk.initSdk(ctx, "third");
		List<String> launches = stats("sdk_launch");
		// A single row with channel=first means only the first init reported, and the second and
		// third added none.
		assertEquals(1, launches.size());
		assertThat(launches.get(0), containsString("?type=sdk_launch&result=0&"));
		assertThat(launches.get(0), containsString("&channel=first&"));
	}

	@Test
	public void unsupportedDeviceReportsMinus10AndLaunchThrows() {
		resetLaunchReport();
		assertFalse(DianyunSdk.initSdk(ctx, "ch"));
		assertThat(stats("sdk_launch").get(0), containsString("?type=sdk_launch&result=-10&"));

		Activity activity = hostActivity();
		// Launching after a failed init throws, yet still stores an sdk_play row with result -10
		// for source 1001 and starts nothing.
		assertThrows(UnsupportedOperationException.class, () -> launch(activity));
		List<String> plays = stats("sdk_play");
		assertEquals(1, plays.size());
		assertThat(plays.get(0), containsString("&result=-10&sourceId=1001&"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue("no play row left to report again", new PlayDao(ctx).findAll().isEmpty());
	}

	@Test
	public void initRejectsNullArgumentsAndOtherThreads() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> DianyunSdk.initSdk(null, "ch"));
		assertThrows(IllegalArgumentException.class, () -> DianyunSdk.initSdk(ctx, null));
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		// A throwable on the worker thread would not fail the test by itself, so it is handed back
		// through the AtomicReference.
		Thread worker = new Thread(() -> {
			try {
				DianyunSdk.initSdk(ctx, "ch");
			} catch (Throwable e) {
				thrown.set(e);
			}
		});
		worker.start();
		worker.join();
		assertTrue(String.valueOf(thrown.get()), thrown.get() instanceof IllegalThreadStateException);
		assertFalse(DianyunSdk.isAlive());
	}

	@Test
	public void playsLeftByKilledRunAreReportedAtNextInit() {
		Host.giveDecoder();
		DianyunSdk.initSdk(ctx, "ch");
		Activity activity = hostActivity();
		// This launch leaves an unfinished play row; with the saved failed one that makes the two
		// rows counted below.
		launch(activity);
		assertPreviewStarted(activity);
		PlayStatisticalData failed = new PlayStatisticalData("ch", 7);
		failed.updateStatus(PlayStatisticalData.REASON_INTERNET_ERROR);
		new PlayDao(ctx).save(failed);
		assertEquals(2, new PlayDao(ctx).findAll().size());

		// the process dies: nothing finishes the play
		DianyunSdk.finiSdk();
		// Re-init reports both leftover rows and empties PlayDao: the unfinished play as -24,
		// while the saved one keeps its recorded error, -26.
		DianyunSdk.initSdk(ctx, "ch");

		List<String> plays = stats("sdk_play");
		assertEquals(2, plays.size());
		assertThat(plays.get(0), containsString("&result=-24&sourceId=1001&"));
		assertThat("a recorded error is kept", plays.get(1), containsString("&result=-26&sourceId=7&"));
		assertTrue(new PlayDao(ctx).findAll().isEmpty());
	}

	@Test
	public void storedQualityOutsideRangeReadsAsSmooth() {
		DianyunSdk.initSdk(ctx, "ch");
		assertEquals("nothing stored", 1, Quality.option());
		// The raw 3 bypasses setOption and reads back as 1, the same as when nothing is stored;
		// High set through setOption reads as 2.
		PreferenceManager.getInstance().save("KEY_QUALITY", 3);
		assertEquals(1, Quality.option());
		Quality.setOption(Quality.QualityOptions.QualityOptionHigh);
		assertEquals(2, Quality.option());
	}

	private static void saveSpeed(String wifi, long speed) {
		SpeedTestHistory history = new SpeedTestHistory();
		history.wifi = wifi;
		history.speed = speed;
		history.save();
	}

	@Test
	public void speedHistoryKeepsLastGoodRecordAndSpeedIsReportedInKiB() {
		DianyunSdk.initSdk(ctx, "ch");
		saveSpeed("home", 100);
		saveSpeed("office", 300);
		saveSpeed("", 500);
		saveSpeed("cafe", 0);
		// The saves with an empty wifi name and with speed 0 are passed over, so get() returns
		// office at 300.
		SpeedTestHistory last = SpeedTestHistory.get();
		assertEquals("office", last.wifi);
		assertEquals(300, last.speed);

		// the caller's ts and network are kept although the device is on wifi now
		Statistics.reportSpeed(204800, 0, 12345, "mobile");
		Statistics.reportSpeed(0, -1, 12345, "mobile");
		List<String> speeds = stats("sdk_speed");
		assertThat(speeds.get(0), containsString("?type=sdk_speed&ts=12345&network=mobile&result=0&speed=200&id="));
		assertThat(speeds.get(1), containsString("?type=sdk_speed&ts=12345&network=mobile&result=-1&id="));
		assertThat(speeds.get(1), not(containsString("speed=0")));
	}

	@Test
	public void onMobileDataLaunchOpensOnlyAfterTheDialogsYes() {
		Host.useNetwork(ConnectivityManager.TYPE_MOBILE);
		Host.giveDecoder();
		DianyunSdk.initSdk(ctx, "ch");
		Activity activity = hostActivity();

		// On mobile data, launch only shows a dialog: its negative button starts nothing, and its
		// positive one starts the play screen.
		launch(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
		clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
		assertNull("no opens nothing", shadowOf(activity).getNextStartedActivity());

		launch(activity);
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertPreviewStarted(activity);
	}

	private static void clickLatestDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		// Idling runs the work the click posts to the main looper before the caller checks for a
		// started activity.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
