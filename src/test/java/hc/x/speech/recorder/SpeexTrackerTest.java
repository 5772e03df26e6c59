package hc.x.speech.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hc.x.TestSupport;

import java.io.File;
import java.nio.file.Files;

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
		TestSupport.AudioHost.written.clear();
	}

	@Test
	public void playsAToneToItsEnd() throws Exception {
		File file = new File(dir, "tone.spx");
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(0, 8, 8000, 1);
		OggSpeexWriter writer = new OggSpeexWriter(0, 8000, 1, 1, false);
		writer.open(file);
		writer.writeHeader("tone");
		short[] frame = new short[160];
		byte[] packet = new byte[200];
		for (int n = 0; n < 8000; n += 160) {
			for (int i = 0; i < 160; i++) {
				frame[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n + i) / 8000));
			}
			encoder.processData(frame, 0, 160);
			writer.writePacket(packet, 0, encoder.getProcessedData(packet, 0));
		}
		writer.close();

		new SpeexTracker(file.getPath()).run();
		int samples = 0, crossings = 0;
		short last = 0;
		for (short[] written : TestSupport.AudioHost.written) {
			for (short s : written) {
				crossings += (s >= 0) != (last >= 0) ? 1 : 0;
				last = s;
				samples++;
			}
		}
		assertEquals(8000, samples);
		assertTrue("crossings " + crossings, Math.abs(crossings - 880) < 40);
	}

	@Test
	public void missingOrNonSpeexFilePlaysNothing() throws Exception {
		new SpeexTracker(new File(dir, "missing.spx").getPath()).run();
		File text = new File(dir, "text.spx");
		Files.write(text.toPath(), "OggS but not really a stream".getBytes());
		new SpeexTracker(text.getPath()).run();
		assertTrue(TestSupport.AudioHost.written.isEmpty());
	}
}
