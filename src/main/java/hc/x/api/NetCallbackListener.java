package hc.x.api;

/**
 * Callbacks of an asynchronous request: onCreate first, then onFinish or onError.
 */
public interface NetCallbackListener<T> {
	void onCreate(T paremt);

	void onFinish(T paremt);

	void onError(T paremt);
}
