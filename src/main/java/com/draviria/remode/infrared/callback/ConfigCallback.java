package com.draviria.remode.infrared.callback;

import com.draviria.remode.config.IrSignal;

/**
 * Receives each loaded signal pattern, or a notice when one failed to load.
 */
public interface ConfigCallback {

	void onPatternLoaded (IrSignal pattern);

	void onPatternLoadFailed ();

}
