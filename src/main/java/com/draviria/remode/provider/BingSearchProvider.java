/*
 * Searches a remote image service for logos of a term and turns its JSON answer into ImageResult
 * objects. search hands the term to fetchResults, which builds the request URL with a fixed logo
 * suffix, sends the key as HTTP Basic credentials and returns the "results" array found under "d".
 * parseResults then maps each entry to an image URL and a thumbnail URL. One lazily created
 * instance keeps the key, decoded once from two string resources. Network and parse failures
 * inside the request yield an empty list rather than an exception.
 */
package com.draviria.remode.provider;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.draviria.R;
import com.draviria.remode.billing.XorCodec;
import com.draviria.remode.model.ImageResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BingSearchProvider implements SearchProvider {
	private final String apiKey;
	private static BingSearchProvider instance;

	/**
	 * The key is decoded once from two string resources, so the first getInstance call needs a
	 * Context that can resolve them.
	 */
	private BingSearchProvider(Context context) {
		apiKey = XorCodec.decode(
				context.getString(R.string.bing_api_key),
				context.getString(R.string.search_key));
	}

	/**
	 * The Context is used only on the first call; later calls return the same instance whatever
	 * Context they pass.
	 */
	public static BingSearchProvider getInstance(Context context) {
		if (instance == null) {
			instance = new BingSearchProvider(context);
		}
		return instance;
	}

	/**
	 * A null array gives an empty list. An entry without MediaUrl is skipped, and so is one whose
	 * Thumbnail lacks MediaUrl, because getString throws there. When Thumbnail is absent, the full
	 * image URL doubles as the thumbnail.
	 */
	private ArrayList<ImageResult> parseResults(JSONArray jResults) {
		ArrayList<ImageResult> results = new ArrayList<ImageResult>();
		if (jResults != null) {
			for (int i = 0; i < jResults.length(); i++) {
				try {
					JSONObject jResult = jResults.getJSONObject(i);
					String mediaURL = jResult.getString("MediaUrl");
					ImageResult img = new ImageResult();
					img.setImageURL(mediaURL);
					JSONObject jThumb = jResult.optJSONObject("Thumbnail");
					if (jThumb != null) {
						img.setThumbURL(jThumb.getString("MediaUrl"));
					} else {
						img.setThumbURL(mediaURL);
					}
					results.add(img);
				} catch (JSONException e) {
				}
			}
		}
		return results;
	}

	private String getQuerySuffix() {
		return "%20logo";
	}

	private JSONArray fetchResults(String query) {
		// The term is percent-encoded, with its quotes doubled to stay inside the quoted value,
		// before the fixed suffix is added, e.g. "bbc one" becomes "bbc%20one%20logo", wrapped
		// in %27 quotes.
		query = Uri.encode(query.replace("'", "''")) + getQuerySuffix();
		// Setting remode.search.url points the search at another host.
		String baseURL = System.getProperty("remode.search.url", "https://api.datamarket.azure.com/") + "Bing/Search/";

		// The term sits between %27 quotes, and the request asks for JSON, at most 50 results,
		// strict adult filtering and medium-sized images.
		String searchURL = baseURL
				+ "v1/Image?Query=%27"
				+ query
				+ "%27&$format=json&$top=50&Adult=%27Strict%27&ImageFilters=%27Size%3AMedium%27";
		JSONArray jResults = null;
		URLConnection connection = null;
		BufferedReader reader = null;
		try {
			String accountKey = apiKey;
			// Basic auth uses the key as both user name and password, Base64-encoded with NO_WRAP
			// so the header value stays on one line.
			String accountKeyEnc = Base64.encodeToString((accountKey + ":"
					+ accountKey).getBytes(), Base64.NO_WRAP);
			connection = new URL(searchURL).openConnection();
			connection.setRequestProperty("Authorization", "Basic "
					+ accountKeyEnc);
			reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			StringBuilder jsonResult = new StringBuilder();
			String line;
			// Lines are joined without separators, which JSON parsing does not need.
			while ((line = reader.readLine()) != null) {
				jsonResult.append(line);
			}
			JSONObject json = new JSONObject(jsonResult.toString());
			// A missing "d" or "results" throws JSONException, which the catch below turns into a
			// null return.
			JSONObject jd = json.getJSONObject("d");
			if (jd != null) {
				jResults = jd.getJSONArray("results");
			}
		} catch (Exception e) {
		} finally {
			// Only the reader is closed, and close failures are dropped so the parsed array is
			// still returned.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return jResults;
	}

	@Override
	public List<ImageResult> search(String query) {
		return parseResults(fetchResults(query));
	}

	@Override
	public String getName() {
		return "Bing";
	}
}
