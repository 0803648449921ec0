/*
 * Holds the ordered list of enabled image search providers and runs a query against them in a
 * BackgroundTask. Providers are registered only while the list is empty, and only if the remote
 * data source lists their name. search tries them in registration order, Google before Bing, stops
 * at the first non-empty result and then reports through the callback.
 */
package com.draviria.remode.provider;

import android.content.Context;
import android.text.TextUtils;

import com.draviria.remode.BaseApplication;
import com.draviria.remode.data.RemoteDataSource;
import com.draviria.remode.model.ImageResult;
import com.draviria.remode.util.BackgroundTask;

import java.util.ArrayList;
import java.util.List;

public class SearchManager {
	private List<SearchProvider> providers;
	private static SearchManager instance;

	private SearchManager() {
		providers = new ArrayList<SearchProvider>();
	}

	/**
	 * Registration is retried on each call while the list is still empty, e.g. when the data
	 * source offered none. A null Context skips registration.
	 */
	public static SearchManager getInstance(Context context) {
		if (instance == null) {
			instance = new SearchManager();
		}
		if (context != null && instance.providers != null
				&& instance.providers.isEmpty()) {
			instance.initProviders(context.getApplicationContext());
		}
		return instance;
	}

	private void registerProvider(SearchProvider provider, RemoteDataSource source) {
		if (provider != null && source != null && source.hasImageProvider(provider.getName())) {
			providers.add(provider);
		}
	}

	private void initProviders(Context context) {
	    // The application context must be a BaseApplication, or the cast throws.
	    RemoteDataSource source = ((BaseApplication) context.getApplicationContext()).getRemoteDataSource();
		registerProvider(GoogleSearchProvider.getInstance(context), source);
		registerProvider(BingSearchProvider.getInstance(context), source);
	}

	public void search(final String query, final SearchCallback callback) {
		if (callback == null || TextUtils.isEmpty(query)) {
			return;
		}
		new BackgroundTask<Void, Void, List<ImageResult>>() {
			private String providerName;

			@Override
			protected List<ImageResult> doInBackground(Void... args) {
				// The first non-empty list wins, and its provider name is kept for onPostExecute.
				for (SearchProvider provider : providers) {
					List<ImageResult> results = provider.search(query);
					if (results != null && !results.isEmpty()) {
						providerName = provider.getName();
						return results;
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(List<ImageResult> results) {
				// A null result, including the case of no registered providers, reports
				// onNoResults.
				if (results == null || results.isEmpty()) {
					callback.onNoResults();
				} else {
					callback.onResults(results, providerName);
				}
			}
		}.execute();
	}
}
