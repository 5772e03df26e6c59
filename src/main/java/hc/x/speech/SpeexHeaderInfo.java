package hc.x.speech;

/**
 * What a Speex stream's header tells: its rate, channel count, mode and frames per packet.
 */
public class SpeexHeaderInfo {
	private final int rate;
	private final int channels;
	private final int mode;
	private final int framesPerPacket;

	public SpeexHeaderInfo(int rate, int channels, int mode, int framesPerPacket) {
		this.rate = rate;
		this.channels = channels;
		this.mode = mode;
		this.framesPerPacket = framesPerPacket;
	}

	public int getRate() {
		return rate;
	}

	public int getChannels() {
		return channels;
	}

	public int getMode() {
		return mode;
	}

	public int getFramesPerPacket() {
		return framesPerPacket;
	}
}
