/*
 * Callback invoked when an IR controller's signal provider is set or released.
 */
package com.draviria.remode.config.payload;

public interface ReadyListener {

	void onReady();
}
