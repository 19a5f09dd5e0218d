/*
 * Tests of stat reporting: setUp calls Host.startServer, selects wifi and inits the SDK with
 * channel "stat-ch", and tearDown finishes it. urls() lists every stored stat row in findAll
 * order. One test blocks uploads by pointing http.proxyPort at a closed port, then restores it and
 * waits for the rows to be uploaded and deleted. The other test checks the query strings of view
 * and click stats.
 */
package cn.selvilix.streaming;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.*;

import android.content.Context;
import android.net.ConnectivityManager;

import cn.selvilix.streaming.data.ClickStatisticalData;
import cn.selvilix.streaming.database.StatisticsDao;
import cn.selvilix.streaming.database.StatisticsInfo;
import cn.selvilix.streaming.example.Host;
import cn.selvilix.streaming.statistics.Stat;
import cn.selvilix.streaming.statistics.StatisticsManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		Host.useNetwork(ConnectivityManager.TYPE_WIFI);
		DianyunSdk.initSdk(ctx, "stat-ch");
	}

	@After
	public void tearDown() {
		if (DianyunSdk.isAlive()) {
			DianyunSdk.finiSdk();
		}
	}

	private List<String> urls() {
		List<String> urls = new ArrayList<>();
		for (StatisticsInfo info : new StatisticsDao(ctx).findAll()) {
			urls.add(info.url);
		}
		return urls;
	}

	@Test
	public void reportedStatIsUploadedAndDeletedButKeptWhileUploadFails() throws Exception {
		String proxyPort = System.getProperty("http.proxyPort");
		int closedPort;
		// Binding port 0 and closing the socket at once gives a port with no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Server lines are searched from this index on, so lines from earlier tests cannot match.
		int from = Host.SERVER_LINES.size();
		Stat stat = new Stat("sdk_test");
		// The value holds non-ASCII text and the & and = separators, so matching the decoded
		// server line checks the encoding round trip.
		stat.putString("field", "云 a&b=c");
		try {
			System.setProperty("http.proxyPort", String.valueOf(closedPort));
			StatisticsManager.getInstance().report(stat);
			int stored = urls().size();
			Host.runUntil(() -> false, 6000); // past the first upload tick, 5 s after init
			assertNull("upload failed", Host.serverLine(from, "stat "));
			assertEquals("rows kept after a failed upload", stored, urls().size());

			System.setProperty("http.proxyPort", proxyPort);
			assertTrue("uploaded and deleted", Host.runUntil(() -> urls().isEmpty()
					&& Host.serverLine(from, "stat type=sdk_test field=云 a&b=c id=") != null, 15000));
			assertThat(Host.serverLine(from, "type=sdk_test"), containsString(" channel=stat-ch "));
		} finally {
			// Restored in finally so a failed assertion does not leave later tests pointed at a
			// closed proxy port.
			System.setProperty("http.proxyPort", proxyPort);
		}
	}

	@Test
	public void viewAndClickStatsCarryLayerButtonAndSession() {
		ClickStatisticalData data = new ClickStatisticalData("stat-ch", 7);
		data.reportLocalBtn(ClickStatisticalData.LOCAL_LAYER_ID_QUIT, ClickStatisticalData.ACTION_TYPE_CANCEL);
		data.reportLocalLayer(ClickStatisticalData.LOCAL_LAYER_ID_SLOW_SPEED);
		// Session and appId show up only in stats reported after this call, as the third URL
		// shows.
		data.setSessionAndAppId("s-1", 1001);
		data.reportLocalLayer(ClickStatisticalData.CX_LAYER_ID_LOGO);

		List<String> urls = urls();
		// Rows of other types are dropped, leaving the click and the two views in the order they
		// were reported.
		urls.removeIf(url -> !url.contains("?type=sdk_view&") && !url.contains("?type=sdk_click&"));
		assertEquals(3, urls.size());
		assertThat(urls.get(0), containsString("?type=sdk_click&layerType=7&layerId=102&sourceId=7&button=1&id="));
		assertThat("a view carries no button, even after a click", urls.get(1),
				containsString("?type=sdk_view&layerType=8&layerId=103&sourceId=7&id="));
		assertThat(urls.get(2), containsString("?type=sdk_view&layerType=3&layerId=106&sourceId=7&session=s-1&appId=1001&id="));
	}
}
