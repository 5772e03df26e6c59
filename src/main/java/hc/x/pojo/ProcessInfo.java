package hc.x.pojo;

/**
 * A process's memory use in KB.
 */
public class ProcessInfo {
	private final int memorySize;

	public ProcessInfo(int memorySize) {
		this.memorySize = memorySize;
	}

	public int getMemorySize() {
		return memorySize;
	}
}
