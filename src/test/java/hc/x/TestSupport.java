/*
 * Shared fixtures for the Robolectric tests. reset clears the app's singletons and restarts the
 * host, and until waits on a condition through the host and fails the test if that wait returns
 * false. Server is a loopback HTTP server whose status and body a test can change between
 * requests. Three shadows supply memory, traffic and audio values that the emulated device lacks;
 * they take effect only in test classes that list them in @Config.
 */
package hc.x;

import android.app.ActivityManager;
import android.media.AudioTrack;
import android.net.TrafficStats;
import android.os.Debug;

import com.bratarel.yaoyouji.AndroidHost;
import com.sun.net.httpserver.HttpServer;

import hc.x.db.DBManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTrafficStats;

/** The host's part that tests play, and a local HTTP server that records what it gets. */
public final class TestSupport {

	/** Robolectric keeps the app's statics between tests. */
	public static void reset() throws Exception {
		// Nulling the static instances makes the next getAppManager or getDBManager call build a
		// new object instead of carrying state over from an earlier test.
		setField(AppManager.class, null, "instance", null);
		setField(DBManager.class, null, "dbManager", null);
		AndroidHost.start(RuntimeEnvironment.getApplication());
	}

	public static void until(BooleanSupplier condition) throws InterruptedException {
		// When AndroidHost.until returns false, the assertion fails the calling test.
		Assert.assertTrue(AndroidHost.until(condition));
	}

	/**
	 * Reaches private and static fields; pass a null target for a static field.
	 */
	public static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	public static class Server implements AutoCloseable {
		/**
		 * Server handler threads write these while test threads read them, hence the copy-on-write
		 * list and the volatile fields.
		 */
		public final List<String> requests = new CopyOnWriteArrayList<String>();
		public volatile int status = 200;
		public volatile String body = "ok";
		private final HttpServer server;

		public Server(int port) throws IOException {
			// Port 0 asks the system for any free port, and url reads the chosen port back.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", ex -> {
				String got = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// Each entry is "METHOD URI body"; an empty body leaves a trailing space, which
				// the tests' expected strings include.
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + got);
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				// The declared length is the encoded byte count, so a body with multi-byte
				// characters is sent whole.
				ex.sendResponseHeaders(status, bytes.length);
				ex.getResponseBody().write(bytes);
				ex.close();
			});
			server.start();
		}

		public String url() {
			return "http://127.0.0.1:" + server.getAddress().getPort();
		}

		@Override
		public void close() {
			server.stop(0);
		}
	}

	/** The per-process memory that Robolectric's host does not give. */
	@Implements(ActivityManager.class)
	public static class MemoryHost extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo info = new Debug.MemoryInfo();
			// dalvikPss is in kilobytes: 153600 / 1024 gives the "150M" that the overlay test
			// expects. The same value comes back whatever pids are asked for.
			info.dalvikPss = 153600;
			return new Debug.MemoryInfo[] { info };
		}
	}

	/** The app's traffic, which Robolectric's host reports as -1. */
	@Implements(TrafficStats.class)
	public static class TrafficHost extends ShadowTrafficStats {
		/**
		 * These are static and never reset here, so each test sets both before reading traffic.
		 */
		public static long tx, rx;

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return tx;
		}

		@Implementation
		protected static long getUidRxBytes(int uid) {
			return rx;
		}
	}

	/** Keeps the samples written to an AudioTrack, which Robolectric's host discards. */
	@Implements(AudioTrack.class)
	public static class AudioHost extends ShadowAudioTrack {
		public static final List<short[]> written = new CopyOnWriteArrayList<short[]>();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Only the written slice is copied, since the caller may reuse its buffer; returning
			// size reports every sample as written.
			short[] copy = new short[size];
			System.arraycopy(data, offset, copy, 0, size);
			written.add(copy);
			return size;
		}
	}
}
