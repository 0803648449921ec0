/*
 * Common contract for image search back ends: search by term and give a display name.
 */
package com.draviria.remode.provider;

import com.draviria.remode.model.ImageResult;

import java.util.List;

public interface SearchProvider {
	public List<ImageResult> search(String query);

	public String getName();
}
