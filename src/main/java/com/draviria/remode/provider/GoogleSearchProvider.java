/*
 * Runs an image search through the Google Custom Search API client and converts each returned item
 * into an ImageResult. search sends the term to queryGoogle, which builds a client, sets the key,
 * engine id and image filters, and returns the item list. toImageResults then maps each item's
 * link to both the image URL and the thumbnail URL. One lazily created instance holds the key and
 * the engine id, both decoded from string resources, and request failures end as an empty list.
 */
package com.draviria.remode.provider;

import android.content.Context;

import com.draviria.R;
import com.draviria.remode.billing.XorCodec;
import com.draviria.remode.model.ImageResult;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.customsearch.Customsearch;
import com.google.api.services.customsearch.model.Result;
import com.google.api.services.customsearch.model.Search;

import java.util.ArrayList;
import java.util.List;

public class GoogleSearchProvider implements SearchProvider {
	private final String apiKey, searchEngineId;
	private static GoogleSearchProvider instance;

	private GoogleSearchProvider(Context context) {
		apiKey = XorCodec.decode(
				context.getString(R.string.google_search_api_key),
				context.getString(R.string.search_key));
		// Both values are decoded against the same search_key resource.
		searchEngineId = XorCodec.decode(
				context.getString(R.string.google_search_cx),
				context.getString(R.string.search_key));
	}

	public static GoogleSearchProvider getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleSearchProvider(context);
		}
		return instance;
	}

	private List<Result> queryGoogle(String query) {
		// A new transport, JSON factory and client are built on every call, and the null
		// initializer means no extra request setup.
		NetHttpTransport transport = new NetHttpTransport();
		JacksonFactory factory = new JacksonFactory();
		// Setting remode.search.url points the client at another root URL.
		Customsearch customSearch = new Customsearch.Builder(transport, factory, null).setRootUrl(
				System.getProperty("remode.search.url", Customsearch.DEFAULT_ROOT_URL)).build();
		List<Result> results = null;
		try {
			Customsearch.Cse.List list = customSearch.cse().list(query);
			list.setKey(apiKey);
			list.setCx(searchEngineId);
			// Together these filters ask for medium-sized clip-art images with medium safe-search.
			list.setSearchType("image");
			list.setImgSize("medium");
			list.setSafe("medium");
			list.setImgType("clipart");
			Search feed = list.execute();
			// getItems gives null when the response has no items; toImageResults treats that as
			// empty.
			results = feed.getItems();
		} catch (Exception e) {
			// Any request or response error becomes null, so SearchManager moves on to its next
			// provider.
			results = null;
		}
		return results;
	}

	@Override
	public String getName() {
		return "Google";
	}

	/**
	 * A null or empty input gives an empty list.
	 */
	public ArrayList<ImageResult> toImageResults(List<Result> searchResults) {
		ArrayList<ImageResult> results = new ArrayList<ImageResult>();
		if (searchResults != null && !searchResults.isEmpty()) {
			for (Result result : searchResults) {
				ImageResult img = new ImageResult();
				img.setImageURL(result.getLink());
				img.setThumbURL(result.getLink());
				results.add(img);
			}
		}
		return results;
	}

	@Override
	public List<ImageResult> search(String query) {
		return toImageResults(queryGoogle(query));
	}
}
