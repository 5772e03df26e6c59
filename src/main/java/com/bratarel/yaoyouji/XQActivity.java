package com.bratarel.yaoyouji;

import hc.x.sdk.ui.GameAcitivity;

/**
 * The game screen.
 */
public class XQActivity extends GameAcitivity {
}
