/*
 * HTTP client that opens connections through the shared OkHttpClient and answers with an empty
 * StubHttpResponseImpl rather than failing when a request is rate limited, the device is offline,
 * or the failure is a network error. Rate limits live in a static map shared by all instances,
 * keyed by URL plus account ID, holding the reset time in milliseconds. request checks that map
 * first and records a new entry when a TwitterException reports the limit. Home and mentions
 * timeline requests also post an alert to the main thread.
 */
package twitter4j.internal.http;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.handlerexploit.tweedle.R;
import com.handlerexploit.tweedle.ServiceLocator;
import com.handlerexploit.tweedle.Tweedle;
import com.handlerexploit.tweedle.app.CroutonStyle;
import com.handlerexploit.tweedle.app.Croutons;
import com.handlerexploit.tweedle.app.ForegroundTracker;
import com.handlerexploit.tweedle.app.MainThread;
import com.handlerexploit.tweedle.providers.ConnectionInfoProvider;
import com.handlerexploit.tweedle.utils.Logger;
import com.squareup.okhttp.OkHttpClient;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterException;
import twitter4j.conf.PropertyConfiguration;

public class OfflineHttpClientImpl extends HttpClientImpl {

	private static final String TAG = "OfflineHttpClientImpl";

	private static final long serialVersionUID = -8765663818699750073L;

	/**
	 * Sleep before each stub is returned, which slows callers that retry in a tight loop.
	 */
	private static final long PAUSE_LENGTH = 500L;

	/**
	 * Static, so every instance shares the same limits; each access synchronizes on the map
	 * itself.
	 */
	private static final Map sRateLimitingIndex = new ArrayMap();

	private final OkHttpClient mOkHttpClient;

	/**
	 * Read from the configuration password; it falls back to 1 when the configuration is another
	 * type, the value is empty, or it is not a number.
	 */
	private long mActiveAccountId;

	public OfflineHttpClientImpl(final HttpClientConfiguration conf) {
		super(conf);
		mOkHttpClient = ServiceLocator.getInstance().getHttpClient();
		if (conf instanceof PropertyConfiguration) {
			try {
				final String activeAccountId = ((PropertyConfiguration) conf).getPassword();
				if (!TextUtils.isEmpty(activeAccountId)) {
					mActiveAccountId = Long.parseLong(activeAccountId);
				} else {
					mActiveAccountId = 1L;
				}
			} catch (final NumberFormatException e) {
				mActiveAccountId = 1L;
			}
		} else {
			Logger.logWarning(TAG, "Invalid Configuration found, type: " + conf.getClass().getSimpleName());
			mActiveAccountId = 1L;
		}
	}

	@Override
	protected HttpURLConnection getConnection(final String url) throws MalformedURLException {
		final HttpURLConnection con = mOkHttpClient.open(new URL(url));
		if (CONF.getHttpConnectionTimeout() > 0) {
			con.setConnectTimeout(CONF.getHttpConnectionTimeout());
		}
		if (CONF.getHttpReadTimeout() > 0) {
			con.setReadTimeout(CONF.getHttpReadTimeout());
		}
		// Redirects are not followed automatically.
		con.setInstanceFollowRedirects(false);
		return con;
	}

	private static void quietlySleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public HttpResponse request(final HttpRequest req) throws TwitterException {
		final String url = req.getURL();
		final HttpResponse response;
		if (isRateLimited(url)) {
			quietlySleep(PAUSE_LENGTH);
			response = new StubHttpResponseImpl(null);
		} else if (!ConnectionInfoProvider.isConnected()) {
			quietlySleep(PAUSE_LENGTH);
			notifyConnectionFailure(url);
			response = new StubHttpResponseImpl(null);
		} else {
			try {
				// Success is wrapped so JSON parsing gets cached.
				return new ExpandedHttpResponse(super.request(req));
			} catch (final TwitterException e) {
				// A rate-limit error is recorded but not returned as a stub, so control falls
				// through to the cause check and normally rethrows.
				if (e.exceededRateLimitation()) {
					final RateLimitStatus status = e.getRateLimitStatus();
					if (status != null) {
						setRateLimited(url, status);
						quietlySleep(PAUSE_LENGTH);
					}
				} else if (e.isCausedByNetworkIssue()) {
					return new StubHttpResponseImpl(e);
				}
				// Rethrowing the cause lets its type choose the outcome: unknown host, socket and
				// interrupted I/O causes become stubs that carry the cause, and any other cause
				// falls through to rethrow e.
				final Throwable cause = e.getCause();
				if (cause != null) {
					try {
						throw cause;
					} catch (final UnknownHostException uhe) {
						return new StubHttpResponseImpl(uhe);
					} catch (final SocketException se) {
						return new StubHttpResponseImpl(se);
					} catch (final InterruptedIOException ie) {
						return new StubHttpResponseImpl(ie);
					} catch (final Throwable t) {
						// Ignore all other causes besides network, rethrow
					}
				}
				throw e;
			}

		}
		return response;
	}

	/** Cuts the URL at ".json" and appends the active account ID */
	private String trimUrl(final String url) {
		final int end = url.indexOf(".json");
		// Everything from ".json" on, including the query, is dropped, so all parameters share one
		// entry; e.g. "/statuses/home_timeline.json?count=20" with account 42 gives
		// "/statuses/home_timeline-42".
		return end > -1 ? url.substring(0, end) + "-" + mActiveAccountId : url + "-" + mActiveAccountId;
	}

	private void setRateLimited(final String url, final RateLimitStatus status) {
		final String trimmedUrl = trimUrl(url);
		synchronized (sRateLimitingIndex) {
			final long seconds = status.getSecondsUntilReset();
			// Seconds become an absolute time in milliseconds, e.g. 90 s gives now + 90000.
			final long resetAt = System.currentTimeMillis() + 1000 * seconds;
			Logger.logWarning(TAG, "setRateLimited: url=" + trimmedUrl);
			sRateLimitingIndex.put(trimmedUrl, resetAt);
			// The untrimmed URL is passed so supportsAlert still sees the query string.
			notifyRateLimited(url, seconds);
		}
	}

	private boolean isRateLimited(final String url) {
		final String trimmedUrl = trimUrl(url);
		synchronized (sRateLimitingIndex) {
			final Long resetAt = (Long) sRateLimitingIndex.get(trimmedUrl);
			if (resetAt != null) {
				// Diff stays negative while the limit lasts; e.g. 30500 ms left gives diff -30500
				// and seconds -30, and the alert shows 30 through Math.abs.
				final long diff = System.currentTimeMillis() - resetAt;
				if (diff > 0) {
					// An expired entry is removed, so the next call goes through.
					sRateLimitingIndex.remove(trimmedUrl);
					return false;
				}
				final long seconds = diff / 1000;
				Logger.logError(TAG, "Currently rate limited, ignoring request, remainingTimeInSeconds=" + seconds);
				notifyRateLimited(url, seconds);
				return true;
			}
		}
		return false;
	}

	private static boolean supportsAlert(final String url) {
		// Only timeline requests alert, and count=1 probes stay silent, e.g.
		// "...count=1&since_id=5" or a URL ending in "count=1"; "count=10" still alerts.
		return (url.contains("home_timeline") || url.contains("mentions_timeline"))
				&& !(url.contains("count=1&") || url.endsWith("count=1"));
	}

	private static void notifyConnectionFailure(final String url) {
		if (supportsAlert(url)) {
			MainThread.post(new Runnable() {
				@Override
				public void run() {
					// Posted to MainThread and shown only if the app is resumed at run time, so no
					// crouton appears while backgrounded.
					if (ForegroundTracker.isResumed()) {
						Croutons.showCrouton(Tweedle.getApp(), Tweedle.getApp().getString(
										R.string.request_failed_check_your_connection), CroutonStyle.ALERT);
					}
				}
			});
		}
	}

	private static void notifyRateLimited(final String url, final long remainingTimeInSeconds) {
		if (supportsAlert(url)) {
			MainThread.post(new Runnable() {
				@Override
				public void run() {
					if (ForegroundTracker.isResumed()) {
						final String format = Tweedle.getApp().getString(R.string.rate_limited_message);
						Croutons.showCrouton(
								Tweedle.getApp(),
								String.format(Locale.getDefault(), format, Math.abs(remainingTimeInSeconds)),
								CroutonStyle.ALERT);
					}
				}
			});
		}
	}

}
