/*
 * Checks NetTools against the loopback Server and Robolectric's connectivity shadow. It covers
 * blocking GET and POST, the asynchronous GET's callbacks, downloadFile's progress messages, the
 * network type codes, and how the traffic byte counts from TrafficHost are formatted.
 */
package hc.x.tools;

import static hc.x.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import hc.x.AppManager;
import hc.x.TestSupport;
import hc.x.api.NetCallbackListener;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.TrafficHost.class)
public class NetToolsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void blockingGetAndPost() throws Exception {
		try (TestSupport.Server server = new TestSupport.Server(0)) {
			server.body = "a\r\nb";
			// Response lines come back joined with "\n", so the server's "\r\n" becomes "\n".
			assertEquals("a\nb", NetTools.defaultHttpGet(server.url() + "/x?q=1"));
			assertEquals("a\nb", NetTools.defaultHttpPost(server.url() + "/log", Collections.singletonMap("name", "值")));
			// The form value is URL-encoded from UTF-8, where 值 is the bytes E5 80 BC. Index 1 is
			// the POST, after the GET at index 0.
			assertEquals("POST /log name=%E5%80%BC", server.requests.get(1));
			server.status = 404;
			// A status other than 200 gives the empty string from both methods.
			assertEquals("", NetTools.defaultHttpGet(server.url()));
			assertEquals("", NetTools.defaultHttpPost(server.url(), Collections.singletonMap("a", "b")));
		}
	}

	private List<String> getAsy(String url) throws InterruptedException {
		List<String> calls = new CopyOnWriteArrayList<String>();
		NetTools.defaultHttpGetAsy(url, new NetCallbackListener<String>() {
			public void onCreate(String p) { calls.add("create"); }
			public void onFinish(String p) { calls.add("finish " + p); }
			public void onError(String p) { calls.add("error " + p); }
		});
		// onCreate comes first and then exactly one of onFinish or onError, so two calls mean the
		// request is over.
		until(() -> calls.size() == 2);
		return calls;
	}

	@Test
	public void asynchronousGetCallbacks() throws Exception {
		String url;
		try (TestSupport.Server server = new TestSupport.Server(0)) {
			url = server.url();
			// A 200 answer passes the body, "ok" by default, to onFinish.
			assertEquals("[create, finish ok]", getAsy(url).toString());
			server.status = 500;
			assertEquals("[create, error !=200]", getAsy(url).toString());
		}
		// The URL outlives the server, so this request meets a closed port and reports
		// IOException.
		assertEquals("[create, error IOException]", getAsy(url).toString());
	}

	@Test
	public void downloadFileReportsProgressAndSaves() throws Exception {
		List<String> messages = new CopyOnWriteArrayList<String>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Missing extras show as -1, so each entry reads "what max cur".
				messages.add(msg.what + " " + msg.getData().getInt("max", -1) + " " + msg.getData().getInt("cur", -1));
			}
		};
		File saved = new File(context.getCacheDir(), "voice.spx");
		try (TestSupport.Server server = new TestSupport.Server(0)) {
			// 3000 'x' characters are 3000 bytes in UTF-8.
			server.body = new String(new char[3000]).replace('\0', 'x');
			NetTools.downloadFile(server.url(), saved.getPath(), handler);
			// A message whose what is 3 is the last one of a successful download.
			until(() -> messages.size() > 0 && messages.get(messages.size() - 1).startsWith("3"));
			assertEquals("0 -1 -1", messages.get(0));
			// Message 1 carries the total size as max, and the message before the last carries cur
			// at 3000, the full size.
			assertEquals("1 3000 -1", messages.get(1));
			assertEquals("2 -1 3000", messages.get(messages.size() - 2));
			assertEquals(3000, saved.length());

			// a save path that can't be written, then an answer other than 200: failure, not success
			messages.clear();
			// The cache directory cannot be written as a file, so the download ends with -1.
			NetTools.downloadFile(server.url(), context.getCacheDir().getPath(), handler);
			until(() -> messages.size() > 0 && messages.get(messages.size() - 1).startsWith("-1"));
			messages.clear();
			server.status = 404;
			NetTools.downloadFile(server.url(), saved.getPath(), handler);
			until(() -> messages.size() > 0 && messages.get(messages.size() - 1).startsWith("-1"));
			// With a 404 only two messages come, the last being -1.
			assertEquals(2, messages.size());
		}
	}

	@Test
	public void networkState() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo mobileOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		// Active WiFi with mobile also connected gives 2; removing the WiFi info gives 1;
		// disconnecting mobile as well gives 3; no active network gives 0 and reports the net
		// unavailable.
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		assertTrue(NetTools.isNetAvailable(context));
		assertEquals(2, NetTools.getNetConnectionType(context));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertEquals(1, NetTools.getNetConnectionType(context));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileOff);
		assertEquals(3, NetTools.getNetConnectionType(context));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(NetTools.isNetAvailable(context));
		assertEquals(0, NetTools.getNetConnectionType(context));
	}

	@Test
	public void trafficFormatsAtTheirBounds() {
		// A current activity is set before the traffic is read.
		AppManager.getAppManager().setCurActivity(Robolectric.buildActivity(Activity.class).get());
		long[] bytes = { 1023, 1024, 1048575, 1048576, 3145728 };
		// 1024 bytes is the first value shown in KB. 1048575 / 1024 = 1023.999, which rounds to
		// 1024.00 KB. 1048576 is the first value shown in M, and 3145728 is 3 × 1048576.
		String[] shown = { "1023.0 B", "1.00 KB", "1024.00 KB", "1.00 M", "3.00 M" };
		for (int i = 0; i < bytes.length; i++) {
			TestSupport.TrafficHost.tx = bytes[i];
			TestSupport.TrafficHost.rx = bytes[i];
			assertEquals(shown[i], NetTools.getAppTxBytes());
			assertEquals(shown[i], NetTools.getAppRxBytes());
		}
	}
}
