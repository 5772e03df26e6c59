package hc.x.api;

/**
 * What the game screen offers the game.
 */
public interface DBSDKImpl {
	void initGame();

	void doActionFromGame(String action, String para);
}
