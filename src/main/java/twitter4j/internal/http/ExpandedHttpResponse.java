/*
 * Wraps an HttpResponse and parses its body into a JSONArray or JSONObject through the
 * JsonSerializer that the ServiceLocator supplies, keeping each parsed result in a field so later
 * calls return it without parsing again. Parsing reads the raw stream when one was copied from the
 * wrapped response. Otherwise it uses the cached body text or a fresh reader. Every parse attempt
 * ends by disconnecting, and a failed disconnect is only logged.
 */
package twitter4j.internal.http;

import com.handlerexploit.tweedle.ServiceLocator;
import com.handlerexploit.tweedle.app.JsonSerializer;
import com.handlerexploit.tweedle.utils.Logger;

import java.io.IOException;
import java.io.Reader;

import twitter4j.TwitterException;
import twitter4j.internal.org.json.JSONArray;
import twitter4j.internal.org.json.JSONObject;

public class ExpandedHttpResponse extends WrappedHttpResponse {

	private static final String TAG = "ExpandedHttpResponse";

	/**
	 * Fetched once per instance at construction, so every parse in this object uses the same
	 * serializer.
	 */
	private final JsonSerializer mJsonSerializer;

	/**
	 * Cached results; while a field is still null, the next call parses again.
	 */
	private JSONArray jsonArray = null;
	private JSONObject json = null;

	public ExpandedHttpResponse(final HttpResponse response) {
		super(response);
		mJsonSerializer = ServiceLocator.getInstance().getJsonSerializer();
	}

	@Override
	public JSONArray asJSONArray() throws TwitterException {
		if (jsonArray == null) {
			// The stream path takes priority over any cached text.
			if (is != null) {
				try {
					jsonArray = mJsonSerializer.parseArray(is);
					Logger.logVerbose(TAG, "Parsed JSONArray from InputStream");
				} catch (final IOException e) {
					throw new TwitterException(e.getMessage(), e);
				} finally {
					// Disconnecting in finally releases the connection whether parsing succeeded
					// or threw.
					disconnectForcibly();
				}
			} else {
				Reader reader = null;
				try {
					// If asString already stored the body, that text is parsed and no reader is
					// opened.
					if (responseAsString == null) {
						reader = asReader();
						jsonArray = mJsonSerializer.parseArray(reader);
					} else {
						jsonArray = mJsonSerializer.parseArray(responseAsString);
					}
				} catch (final IOException e) {
					throw new TwitterException(e.getMessage(), e);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (final IOException e) {
							Logger.logWarningException(TAG, e);
						}
					}
					disconnectForcibly();
				}
			}
		}
		return jsonArray;
	}

	@Override
	public String asString() throws TwitterException {
		// Stores the body text in responseAsString so a later asJSONArray or asJSONObject parses
		// the string instead of reading again.
		return responseAsString != null ? responseAsString : (responseAsString = super.asString());
	}

	@Override
	public JSONObject asJSONObject() throws TwitterException {
		if (json == null) {
			if (is != null) {
				try {
					json = mJsonSerializer.parseObject(is);
					Logger.logVerbose(TAG, "Parsed JSONObject from InputStream");
				} catch (final IOException e) {
					throw new TwitterException(e.getMessage(), e);
				} finally {
					disconnectForcibly();
				}
			} else {
				Reader reader = null;
				try {
					if (responseAsString == null) {
						reader = asReader();
						json = mJsonSerializer.parseObject(reader);
					} else {
						json = mJsonSerializer.parseObject(responseAsString);
					}
				} catch (final IOException e) {
					// When body text is available it is appended after a colon, so the exception
					// shows what failed to parse.
					if (responseAsString == null)
						throw new TwitterException(e.getMessage(), e);
					throw new TwitterException(e.getMessage() + ":" + responseAsString, e);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (final IOException e) {
							Logger.logWarningException(TAG, e);
						}
					}
					disconnectForcibly();
				}
			}
		}
		return json;
	}

	/**
	 * Swallows and logs any disconnect failure, so it never replaces the parse result or the
	 * exception already being thrown.
	 */
	private void disconnectForcibly() {
		try {
			disconnect();
		} catch (final Exception e) {
			Logger.logWarningException(TAG, e);
		}
	}
}
