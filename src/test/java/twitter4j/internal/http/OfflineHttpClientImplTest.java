/*
 * Robolectric tests that check the HTTP client the factory hands out, running Twitter calls
 * against a local MockWebServer. They cover a normal timeline reply, a non-JSON body, a parsed
 * response that is cached, and 429 replies that block one endpoint for one account until the reset
 * time. They also cover offline requests that never reach the server, network failures that return
 * a stub response, and alerts shown on a resumed activity. Each test starts the server fresh and
 * cancels any croutons left over.
 */
package twitter4j.internal.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.handlerexploit.tweedle.R;
import com.handlerexploit.tweedle.Tweedle;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.PropertyConfiguration;

@RunWith(RobolectricTestRunner.class)
public class OfflineHttpClientImplTest {

	/**
	 * A single status, so a successful timeline call yields a list of size 1 whose user's screen
	 * name is alice.
	 */
	private static final String STATUSES = "[{\"id\":1,\"text\":\"hello\",\"created_at\":"
			+ "\"Mon Dec 14 10:00:00 +0000 2026\",\"user\":{\"id\":7,\"screen_name\":\"alice\"}}]";

	/** The id of the text view of a crouton. */
	private static final int CROUTON_TEXT = 257;

	/**
	 * Started in setUp and shut down in tearDown, so each test gets a fresh request count and
	 * port.
	 */
	private final MockWebServer mServer = new MockWebServer();

	@Before
	public void setUp() throws IOException {
		mServer.play();
	}

	@After
	public void tearDown() throws IOException {
		// Crouton's queue outlives the test's main looper.
		Crouton.cancelAllCroutons();
		mServer.shutdown();
	}

	/**
	 * Points the REST base URL at the mock server. The account string goes in the password
	 * property, and the rate-limit test treats it as the account id.
	 */
	private PropertyConfiguration conf(final String account) {
		final Properties props = new Properties();
		props.setProperty("restBaseURL", "http://127.0.0.1:" + mServer.getPort() + "/");
		props.setProperty("password", account);
		props.setProperty("oauth.consumerKey", "key");
		props.setProperty("oauth.consumerSecret", "secret");
		props.setProperty("oauth.accessToken", "1-token");
		props.setProperty("oauth.accessTokenSecret", "secret");
		return new PropertyConfiguration(props);
	}

	private Twitter twitter(final String account) {
		return new TwitterFactory(conf(account)).getInstance();
	}

	private static HttpRequest homeTimeline(final int port) {
		return new HttpRequest(RequestMethod.GET, "http://127.0.0.1:" + port
				+ "/statuses/home_timeline.json", null, null, null);
	}

	/**
	 * Hands back the exception so callers can check its status code or cause; a call that succeeds
	 * fails the test.
	 */
	private static TwitterException homeTimelineFailure(final Twitter twitter, final Paging paging) {
		try {
			twitter.getHomeTimeline(paging);
		} catch (final TwitterException e) {
			return e;
		}
		throw new AssertionError("the call went through");
	}

	/**
	 * Idling the main looper lets a posted crouton attach its view first. Null means no alert is
	 * on screen.
	 */
	private static String shownAlert(final Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		final TextView text = (TextView) activity.findViewById(CROUTON_TEXT);
		return text == null ? null : text.getText().toString();
	}

	/**
	 * With no active network info, the connectivity manager reports that the device is offline.
	 */
	private static void goOffline() {
		final Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void startRegistersTheClient() {
		assertSame(RuntimeEnvironment.getApplication(), Tweedle.getApp());
		assertTrue(HttpClientFactory.getInstance(conf("1")) instanceof OfflineHttpClientImpl);
	}

	@Test
	public void timelineGoesThroughAndNonJsonFails() throws Exception {
		mServer.enqueue(new MockResponse().setBody(STATUSES));
		mServer.enqueue(new MockResponse().setBody("<html>"));
		final Twitter twitter = twitter("1");
		assertEquals("alice", twitter.getHomeTimeline().get(0).getUser().getScreenName());
		assertTrue(mServer.takeRequest().getPath().startsWith("/statuses/home_timeline.json"));
		// The second queued reply is "<html>", which doesn't parse as JSON, so the failure's cause
		// is an IOException.
		assertTrue(homeTimelineFailure(twitter, new Paging()).getCause() instanceof IOException);
	}

	@Test
	public void responseIsParsedOnce() throws Exception {
		mServer.enqueue(new MockResponse().setBody("[1]"));
		final HttpResponse response = HttpClientFactory.getInstance(conf("1")).request(homeTimeline(mServer.getPort()));
		// Both calls return the same array instance, so the body is parsed only once.
		assertSame(response.asJSONArray(), response.asJSONArray());
	}

	@Test
	public void rateLimitSkipsThatEndpointAndAccountUntilReset() throws Exception {
		final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		// In seconds, because X-Rate-Limit-Reset is an epoch-seconds value.
		final long now = System.currentTimeMillis() / 1000;
		mServer.enqueue(new MockResponse().setResponseCode(429).addHeader("X-Rate-Limit-Limit: 15")
				.addHeader("X-Rate-Limit-Remaining: 0").addHeader("X-Rate-Limit-Reset: " + (now + 100)));
		assertEquals(429, homeTimelineFailure(twitter("abc"), new Paging()).getStatusCode());
		final String format = RuntimeEnvironment.getApplication().getString(R.string.rate_limited_message);
		// The reset is now+100, so the seconds shown fall between 90 and 100 once some time has
		// passed.
		assertTrue(shownAlert(controller.get()).matches(format.replace("%d", "(9\\d|100)")));
		controller.pause();
		// An empty account id falls back to 1, as "abc" did.
		assertEquals(-1, homeTimelineFailure(twitter(""), new Paging()).getStatusCode());
		// Still 1, so the blocked call for the empty account never reached the server.
		assertEquals(1, mServer.getRequestCount());
		mServer.enqueue(new MockResponse().setBody(STATUSES));
		mServer.enqueue(new MockResponse().setBody(STATUSES));
		// A different account on the same endpoint and the same account on another endpoint both
		// still go through.
		assertEquals(1, twitter("2").getHomeTimeline().size());
		assertEquals(1, twitter("1").getMentionsTimeline().size());
		mServer.enqueue(new MockResponse().setResponseCode(429).addHeader("X-Rate-Limit-Limit: 15")
				.addHeader("X-Rate-Limit-Remaining: 0").addHeader("X-Rate-Limit-Reset: " + now));
		// The reset equals now, so the block has already expired and the next call for account 3
		// goes through.
		assertEquals(429, homeTimelineFailure(twitter("3"), new Paging()).getStatusCode());
		mServer.enqueue(new MockResponse().setBody(STATUSES));
		assertEquals(1, twitter("3").getHomeTimeline().size());
	}

	@Test
	public void offlineSkipsEveryRequest() throws Exception {
		goOffline();
		// Offline calls fail with status -1 before any request is sent, as the zero request count
		// confirms.
		assertEquals(-1, homeTimelineFailure(twitter("1"), new Paging()).getStatusCode());
		assertEquals(0, mServer.getRequestCount());
	}

	@Test
	public void networkFailureGivesStubAndOtherFailuresAreThrown() throws Exception {
		final HttpClient client = HttpClientFactory.getInstance(conf("1"));
		// A 404 is an ordinary HTTP failure, so it is thrown rather than turned into a stub.
		mServer.enqueue(new MockResponse().setResponseCode(404));
		try {
			client.request(homeTimeline(mServer.getPort()));
			fail();
		} catch (final TwitterException e) {
			assertEquals(404, e.getStatusCode());
		}
		// A port that nothing listens on; a shut down server may still hold a pooled connection.
		final ServerSocket closed = new ServerSocket(0);
		closed.close();
		// A refused connection comes back as a stub response, not an exception, and the
		// ConnectException sits two causes deep.
		final StubHttpResponseImpl stub = (StubHttpResponseImpl) client.request(homeTimeline(closed.getLocalPort()));
		assertTrue(stub.getCause().getCause() instanceof ConnectException);
	}

	@Test
	public void offlineAlertShowsOnlyOnResumedActivityForTimelines() throws Exception {
		goOffline();
		// The activity is paused before the first failure. The later null check shows that no
		// alert waits to appear on resume.
		final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup().pause();
		homeTimelineFailure(twitter("1"), new Paging());
		shadowOf(Looper.getMainLooper()).idle();
		final Activity activity = controller.resume().get();
		assertNull(shownAlert(activity));
		// With a count of 1, the paging draws no alert, while the default paging on the next call
		// does.
		homeTimelineFailure(twitter("1"), new Paging().count(1));
		assertNull(shownAlert(activity));
		homeTimelineFailure(twitter("1"), new Paging());
		assertEquals(activity.getString(R.string.request_failed_check_your_connection), shownAlert(activity));
		controller.pause();
	}
}
