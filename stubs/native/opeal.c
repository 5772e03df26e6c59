/* Stand-in for the game's native library "opeal" that XQUpdateActivity loads: it holds nothing,
 * so that System.loadLibrary("opeal") succeeds where the real library isn't shipped. */
