package hc.x.speech.recorder;

import hc.x.speech.SpeexHeaderInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Decodes an Ogg Speex file into 16-bit PCM frames, queued for getData. The Ogg pages are read here
 * and each audio packet is handed to the Speex codec.
 */
public class SpeexDecoder implements Runnable {
	private final String fileName;
	private final ConcurrentLinkedQueue<short[]> frames = new ConcurrentLinkedQueue<short[]>();
	private volatile boolean isRunning = false;
	private boolean ended = false;

	public SpeexDecoder(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The stream's header, or null when the file is missing or not Ogg Speex.
	 */
	public SpeexHeaderInfo getHeaderInfo() {
		try {
			OggReader reader = new OggReader(new FileInputStream(fileName));
			try {
				return parseHeader(reader.nextPacket());
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void run() {
		setIsRunning(true);
		try {
			OggReader reader = new OggReader(new FileInputStream(fileName));
			try {
				SpeexHeaderInfo header = parseHeader(reader.nextPacket());
				if (header == null) {
					return;
				}
				org.xiph.speex.SpeexDecoder codec = new org.xiph.speex.SpeexDecoder();
				codec.init(header.getMode(), header.getRate(), header.getChannels(), false);
				reader.nextPacket(); // the comment packet
				byte[] packet;
				while ((packet = reader.nextPacket()) != null) {
					for (int i = 0; i < header.getFramesPerPacket(); i++) {
						if (i == 0) {
							codec.processData(packet, 0, packet.length);
						} else {
							codec.processData(false);
						}
						short[] frame = new short[codec.getProcessedDataByteSize() / 2];
						codec.getProcessedData(frame, 0);
						frames.add(frame);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			synchronized (this) {
				ended = true;
				isRunning = false;
			}
		}
	}

	/**
	 * The next decoded frame, or null when none is queued.
	 */
	public short[] getData() {
		return frames.poll();
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Once decoding has ended, the decoder stays stopped.
	 */
	public synchronized void setIsRunning(boolean isRunning) {
		if (!ended) {
			this.isRunning = isRunning;
		}
	}

	private static SpeexHeaderInfo parseHeader(byte[] packet) {
		if (packet == null || packet.length < 80 || !"Speex   ".equals(new String(packet, 0, 8))) {
			return null;
		}
		return new SpeexHeaderInfo(readInt(packet, 36), readInt(packet, 48), readInt(packet, 40), readInt(packet, 64));
	}

	private static int readInt(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	/**
	 * Reads the packets of an Ogg stream, page by page.
	 */
	private static class OggReader {
		private final DataInputStream in;
		private int[] segments = new int[0];
		private int segmentIndex = 0;

		OggReader(InputStream in) {
			this.in = new DataInputStream(new BufferedInputStream(in));
		}

		/**
		 * The next whole packet, or null at the end of the stream or at a page that is not Ogg.
		 */
		byte[] nextPacket() throws IOException {
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			while (true) {
				if (segmentIndex == segments.length && !nextPage()) {
					return null;
				}
				int len = segments[segmentIndex++];
				byte[] data = new byte[len];
				in.readFully(data);
				packet.write(data);
				if (len < 255) {
					return packet.toByteArray();
				}
			}
		}

		private boolean nextPage() throws IOException {
			byte[] header = new byte[27];
			try {
				in.readFully(header);
			} catch (EOFException e) {
				return false;
			}
			if (!"OggS".equals(new String(header, 0, 4))) {
				return false;
			}
			segments = new int[header[26] & 0xff];
			for (int i = 0; i < segments.length; i++) {
				segments[i] = in.readUnsignedByte();
			}
			segmentIndex = 0;
			return true;
		}

		void close() throws IOException {
			in.close();
		}
	}
}
