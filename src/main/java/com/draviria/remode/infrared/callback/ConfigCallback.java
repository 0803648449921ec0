package com.draviria.remode.infrared.callback;

import com.draviria.remode.config.IrSignal;

/**
 * Receives each loaded signal pattern and a notice when the configuration has loaded.
 */
public interface ConfigCallback {

	void onPatternLoaded (IrSignal pattern);

	void onConfigLoaded ();

}
