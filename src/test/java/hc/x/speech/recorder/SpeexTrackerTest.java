/*
 * Checks that SpeexTracker decodes an Ogg Speex file and writes its samples to an AudioTrack,
 * which the AudioHost shadow captures. The cases are a whole file, a named pipe fed while the
 * decoder reads, and files that are missing or not Speex. writeTone builds the input with the
 * JSpeex encoder.
 */
package hc.x.speech.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static hc.x.TestSupport.until;

import hc.x.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.AudioHost.class)
public class SpeexTrackerTest {
	private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

	@Before
	public void setUp() {
		// The captured-sample list is static, so each test starts with it empty.
		TestSupport.AudioHost.written.clear();
	}

	private static void writeTone(File file) throws Exception {
		SpeexEncoder encoder = new SpeexEncoder();
		// Narrowband mode 0 at quality 8, 8000 Hz mono; each frame holds 160 samples.
		encoder.init(0, 8, 8000, 1);
		OggSpeexWriter writer = new OggSpeexWriter(0, 8000, 1, 1, false);
		writer.open(file);
		writer.writeHeader("tone");
		short[] frame = new short[160];
		byte[] packet = new byte[200];
		// 50 frames of 160 samples make one second, 8000 samples, of a 440 Hz sine.
		for (int n = 0; n < 8000; n += 160) {
			for (int i = 0; i < 160; i++) {
				frame[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n + i) / 8000));
			}
			encoder.processData(frame, 0, 160);
			writer.writePacket(packet, 0, encoder.getProcessedData(packet, 0));
		}
		writer.close();
	}

	@Test
	public void playsAToneToItsEnd() throws Exception {
		File file = new File(dir, "tone.spx");
		writeTone(file);
		new SpeexTracker(file.getPath()).run();
		int samples = 0, crossings = 0;
		short last = 0;
		for (short[] written : TestSupport.AudioHost.written) {
			for (short s : written) {
				// A sign change between samples counts as a crossing. A 440 Hz tone crosses twice
				// per cycle, 880 times a second, so a count within 40 of 880 shows the pitch
				// survived.
				crossings += (s >= 0) != (last >= 0) ? 1 : 0;
				last = s;
				samples++;
			}
		}
		assertEquals(8000, samples);
		assertTrue("crossings " + crossings, Math.abs(crossings - 880) < 40);
	}

	/** How many files this process holds open on live.spx. */
	private static long openEnds() {
		// Linux lists each open descriptor as a link to its file; a link that is gone since the
		// listing counts as not open.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).endsWith("live.spx");
				} catch (IOException closed) {
					return false;
				}
			}).count();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void playsWhileTheDecoderIsStillReading() throws Exception {
		File tone = new File(dir, "tone.spx");
		writeTone(tone);
		byte[] bytes = Files.readAllBytes(tone.toPath());
		File fifo = new File(dir, "live.spx");
		// On a named pipe each open blocks until the other end opens, which lets the test control
		// when data reaches the reader.
		new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
		Thread player = new Thread(new SpeexTracker(fifo.getPath()));
		player.start();
		// the header page for getHeaderInfo's own opening, once it waits for it; then the decoder's
		try (FileOutputStream header = new FileOutputStream(fifo)) {
			// Two open ends means this writer and one reader.
			until(() -> openEnds() == 2);
			header.write(bytes, 0, 108);
		}
		// Zero means that reader has closed, so the next open meets the decoder's own opening.
		until(() -> openEnds() == 0);
		try (FileOutputStream live = new FileOutputStream(fifo)) {
			live.write(bytes, 0, bytes.length / 2);
			// Audio appears before the second half is written, so playback starts on partial
			// input; closing the pipe then ends the stream.
			until(() -> !TestSupport.AudioHost.written.isEmpty());
			live.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
		}
		player.join();
		assertEquals(8000, TestSupport.AudioHost.written.stream().mapToInt(w -> w.length).sum());
	}

	@Test
	public void missingOrNonSpeexFilePlaysNothing() throws Exception {
		new SpeexTracker(new File(dir, "missing.spx").getPath()).run();
		File text = new File(dir, "text.spx");
		// "OggS" is the Ogg page marker, so this file starts like Ogg but holds no Speex stream.
		Files.write(text.toPath(), "OggS but not really a stream".getBytes());
		new SpeexTracker(text.getPath()).run();
		assertTrue(TestSupport.AudioHost.written.isEmpty());
	}
}
