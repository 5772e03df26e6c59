package hc.x.api;

/**
 * Progress of one file copy: onCreate with the size to copy, update with each chunk's size, then
 * onFinish, or onError.
 */
public interface CopyFileListener<T> {
	void onCreate(int max, T paremt);

	void update(long size, T paremt);

	void onFinish(T paremt);

	void onError(T error);
}
