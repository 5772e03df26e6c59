/*
 * Plays a Speex voice file. The constructor creates a decoder for the file, and run reads its
 * header to set up a streaming AudioTrack. It then starts the decoder on its own thread and writes
 * each decoded PCM frame to the track until the decoder stops and has nothing left.
 */
package hc.x.speech.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import hc.x.speech.SpeexHeaderInfo;

public class SpeexTracker implements Runnable {
	/**
	 * 解码器
	 */
	private SpeexDecoder m_decoder = null;
	/**
	 * 音频输出
	 */
	private AudioTrack m_tracker = null;

	/**
	 * 构造函数
	 * 
	 * @param fileName
	 *            语音文件
	 */
	public SpeexTracker(String fileName) {
		m_decoder = new SpeexDecoder(fileName);
	}

	@Override
	public void run() {
		SpeexHeaderInfo header = m_decoder.getHeaderInfo();

		// With no header, nothing plays, and no decoder thread or track is created.
		if (header != null) {
			int frequency = header.getRate();
			int channelConfig = (header.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO
					: AudioFormat.CHANNEL_OUT_STEREO);
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

			// The track buffer is the smallest size the platform accepts for this rate, channel
			// layout and 16-bit encoding.
			int minBufSize = AudioTrack.getMinBufferSize(frequency,
					channelConfig, audioFormat);

			m_tracker = new AudioTrack(AudioManager.STREAM_MUSIC, frequency,
					channelConfig, audioFormat, minBufSize,
					AudioTrack.MODE_STREAM);

			new Thread(m_decoder).start();
			m_decoder.setIsRunning(true);

			short[] buf = null;

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			m_tracker.play();

			// Each pass reads the decoder's state, then fetches a frame, so frames play while it
			// decodes and what it queued before stopping is drained
			while (m_decoder.isRunning() | (buf = m_decoder.getData()) != null) {

				// A null frame means none is ready yet, so the loop waits 50 ms before polling
				// again.
				if (buf == null) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else
					m_tracker.write(buf, 0, buf.length);
			}

			m_tracker.stop();
			m_tracker.release();
		}
	}
}
