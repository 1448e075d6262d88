/*
 * Stand-in for Twitter's REST API, which can't be had here: a MockWebServer dispatcher that serves the
 * home and mentions timelines from a JSON file of statuses and counts each endpoint's requests in a
 * 15-minute window, answering 429 with the rate-limit headers past the limit. Any other path is 404.
 */
package com.handlerexploit.tweedle;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.internal.org.json.JSONArray;
import twitter4j.internal.org.json.JSONException;

public class TwitterApi extends Dispatcher {

	private static final long WINDOW_MILLIS = 15 * 60 * 1000L;

	private static final Pattern sTimeline = Pattern.compile("/statuses/(home|mentions)_timeline\\.json");

	private static final Pattern sCount = Pattern.compile("[?&]count=(\\d+)");

	private final JSONArray mStatuses;

	private final int mLimit;

	/** Each endpoint's window: its start in epoch milliseconds and the requests counted in it. */
	private final Map<String, long[]> mWindows = new HashMap<String, long[]>();

	public TwitterApi(final File statuses, final int limit) throws Exception {
		mStatuses = new JSONArray(new String(Files.readAllBytes(statuses.toPath()), "UTF-8"));
		mLimit = limit;
	}

	@Override
	public synchronized MockResponse dispatch(final RecordedRequest request) {
		final String endpoint = request.getPath().split("\\?")[0];
		if (!sTimeline.matcher(endpoint).matches()) {
			return new MockResponse().setResponseCode(404);
		}
		final long now = System.currentTimeMillis();
		long[] window = mWindows.get(endpoint);
		if (window == null || now >= window[0] + WINDOW_MILLIS) {
			window = new long[] { now, 0 };
			mWindows.put(endpoint, window);
		}
		window[1]++;
		final MockResponse response = new MockResponse()
				.addHeader("X-Rate-Limit-Limit", mLimit)
				.addHeader("X-Rate-Limit-Remaining", Math.max(0, mLimit - window[1]))
				.addHeader("X-Rate-Limit-Reset", (window[0] + WINDOW_MILLIS) / 1000);
		if (window[1] > mLimit) {
			return response.setResponseCode(429);
		}
		final Matcher count = sCount.matcher(request.getPath());
		final int size = Math.min(mStatuses.length(), count.find() ? Integer.parseInt(count.group(1)) : 20);
		final JSONArray page = new JSONArray();
		try {
			for (int i = 0; i < size; i++) {
				page.put(mStatuses.get(i));
			}
		} catch (final JSONException e) {
			throw new IllegalStateException(e);
		}
		return response.setBody(page.toString());
	}
}
