/*
 * Forwards each overridden call to the wrapped response. The constructor also copies that
 * response's stream, cached body text and status code into the inherited fields, so subclasses
 * such as ExpandedHttpResponse can read those fields directly.
 */
package twitter4j.internal.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import twitter4j.TwitterException;
import twitter4j.internal.org.json.JSONArray;
import twitter4j.internal.org.json.JSONObject;

class WrappedHttpResponse extends HttpResponse {

	private final HttpResponse mHttpResponse;

	public WrappedHttpResponse(final HttpResponse httpResponse) {
		mHttpResponse = httpResponse;
		is = mHttpResponse.is;
		// These copies, like the stream above, are taken once; later changes to the wrapped
		// object's fields are not seen here, though getStatusCode still asks the wrapped object.
		responseAsString = mHttpResponse.responseAsString;
		statusCode = mHttpResponse.statusCode;
	}

	@Override
	public JSONArray asJSONArray() throws TwitterException {
		return mHttpResponse.asJSONArray();
	}

	@Override
	public JSONObject asJSONObject() throws TwitterException {
		return mHttpResponse.asJSONObject();
	}

	@Override
	public Reader asReader() {
		return mHttpResponse.asReader();
	}

	@Override
	public InputStream asStream() {
		return mHttpResponse.asStream();
	}

	@Override
	public String asString() throws TwitterException {
		return mHttpResponse.asString();
	}

	@Override
	public void disconnect() throws IOException {
		mHttpResponse.disconnect();
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality, hash code and string form all come from the wrapped response, so the wrapper
		// adds no identity of its own.
		return mHttpResponse.equals(obj);
	}

	@Override
	public String getResponseHeader(final String name) {
		return mHttpResponse.getResponseHeader(name);
	}

	@Override
	public Map getResponseHeaderFields() {
		return mHttpResponse.getResponseHeaderFields();
	}

	@Override
	public int getStatusCode() {
		return mHttpResponse.getStatusCode();
	}

	@Override
	public int hashCode() {
		return mHttpResponse.hashCode();
	}

	@Override
	public String toString() {
		return mHttpResponse.toString();
	}
}
