/*
 * Empty response used in place of a real one. Its body stream has zero bytes, every header lookup
 * returns "-1", its header map is empty and disconnect does nothing. It may carry the Throwable
 * that led to it, or null.
 */
package twitter4j.internal.http;

import android.support.v4.util.ArrayMap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

public class StubHttpResponseImpl extends HttpResponseImpl {

    private static final InputStream EMPTY_INPUT = new ByteArrayInputStream("".getBytes());
    private static final Map EMPTY_MAP = new ArrayMap();
    private static final String NEGATIVE_ONE = String.valueOf(-1);
    private static final String EMPTY = "";

    private final Throwable mCause;

    StubHttpResponseImpl(final Throwable cause) {
        super(EMPTY);
        mCause = cause;
    }

    public Throwable getCause() {
        return mCause;
    }

    @Override
    public InputStream asStream() {
        return EMPTY_INPUT;
    }

    @Override
    public String getResponseHeader(final String name) {
        // Returns "-1" for any name, never null.
        return NEGATIVE_ONE;
    }

    @Override
    public Map getResponseHeaderFields() {
        return EMPTY_MAP;
    }

    @Override
    public void disconnect() {
    }

}
