/*
 * Receives a search outcome: a result list with the provider name, or a notice that nothing was
 * found.
 */
package com.draviria.remode.provider;

import com.draviria.remode.model.ImageResult;

import java.util.List;

public interface SearchCallback {
	public void onResults(List<ImageResult> results, String provider);

	public void onNoResults();
}
