/*
 * Drives the shared server with SipClient over SIP and checks both the database rows and the XML
 * bodies of NOTIFYs. The class setup adds five feeds, with sipdown marked "not found", and three
 * sipnews articles. Each test gets a fresh client with its own socket and Call-ID, which is closed
 * afterwards. The timing in the push tests relies on min_send_interval being the one second that
 * TestServer.sipPort sets.
 */
package pusu.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pusu.TestServer.column;
import static pusu.TestServer.update;
import static pusu.TestServer.xpath;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pusu.SipClient;
import pusu.SipClient.Message;
import pusu.TestServer;

/** The SIP jobs, through the server that Starter starts and a client speaking SIP over UDP. */
public class SipJobsTest {

	private static int port;

	private SipClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		port = TestServer.sipPort();
		for (String feed : Arrays.asList("sipnews", "sipother", "sipdown", "sippush", "sipslow")) {
			update("INSERT INTO feeds (name, url, status) VALUES (?, ?, ?)", feed,
					"file:///nonexistent/" + feed, feed.equals("sipdown") ? "not found" : "ok");
		}
		// For i = 1, "news 1" is published 3 hours ago, and for i = 3, "news 3" is published 1
		// hour ago.
		for (int i = 1; i <= 3; i++) {
			update("INSERT INTO articles (title, pub_date, link, feed) VALUES"
					+ " (?, LOCALTIMESTAMP - interval '1 hour' * ?, ?, 'sipnews')",
					"news " + i, 4 - i, "http://news.test/" + i);
		}
	}

	@Before
	public void openClient() throws Exception {
		client = new SipClient(port);
	}

	@After
	public void closeClient() {
		client.close();
	}

	static String feed(String name, int minInterval, String type) {
		// A null type leaves out the attribute, which the parser reads as RSS. The since of 2000
		// puts every seeded article inside the window.
		return "<feed" + (type == null ? "" : " type=\"" + type + "\"") + "><name>" + name
				+ "</name><min_interval>" + minInterval + "</min_interval>"
				+ "<since>2000-01-01 00:00</since><max_items>10</max_items></feed>";
	}

	static String body(String... feeds) {
		return "<subscribe>" + String.join("", feeds) + "</subscribe>";
	}

	/** Subscribes as a new client, checks the 200 OK and returns the server tag. */
	private String subscribe(String body) throws Exception {
		return subscribe(client, body);
	}

	private static String subscribe(SipClient client, String body) throws Exception {
		// A new subscription sends no server tag and uses expires 3600. The server's tag is taken
		// from the To header of the 200 OK.
		Message ok = client.subscribe(null, 3600, body);
		assertEquals("SIP/2.0 200 OK", ok.startLine);
		return ok.tag("To");
	}

	private static boolean stored(String serverTag) throws Exception {
		// server_tag is an integer column, which is why the tag is parsed.
		return !column("SELECT 1 FROM clients WHERE server_tag = ?", Integer.parseInt(serverTag))
				.isEmpty();
	}

	private static List<String> subscribedFeeds(String serverTag) throws Exception {
		// Each row reads as "feed:min_interval", sorted by feed, for example "sipnews:3600".
		return column("SELECT feed || ':' || min_interval FROM subscriptions WHERE client = ?"
				+ " ORDER BY feed", Integer.parseInt(serverTag));
	}

	@Test
	public void subscribeStoresClientAndNotifiesArticlesAsRssOrAtom() throws Exception {
		String serverTag = subscribe(body(feed("sipnews", 3600, null)));
		assertTrue(stored(serverTag));
		assertEquals(Arrays.asList("sipnews:3600"), subscribedFeeds(serverTag));
		// The first NOTIFY carries the existing articles, and its From tag is the server tag.
		Message notify = client.nextNotify(3000);
		assertTrue(notify.header("Subscription-State"), notify.header("Subscription-State")
				.toLowerCase().startsWith("active"));
		assertEquals(serverTag, notify.tag("From"));
		// The titles are expected newest first.
		assertEquals(Arrays.asList("news 3", "news 2", "news 1"),
				xpath(notify.body, "/rss/channel/item/title"));

		SipClient atomClient = new SipClient(port);
		try {
			// The Atom subscription goes over TCP, but its NOTIFY is read from the client's UDP
			// socket.
			assertEquals("SIP/2.0 200 OK", atomClient.subscribeOverTcp(null, 3600,
					body(feed("sipnews", 3600, "atom"))).startLine);
			assertEquals(3, xpath(atomClient.nextNotify(3000).body, "/feed/entry").size());
		} finally {
			atomClient.close();
		}
	}

	@Test
	public void listRequestGetsFeedsWithStatusOk() throws Exception {
		subscribe(body("<list/>"));
		List<String> names = xpath(client.nextNotify(3000).body, "/feeds/feed/name");
		assertTrue(names.toString(), names.containsAll(Arrays.asList("sipnews", "sipother")));
		assertFalse(names.contains("sipdown"));
	}

	@Test
	public void refreshChangesSubscriptionsAndRejectsMistakes() throws Exception {
		String serverTag = subscribe(body(feed("sipnews", 3600, null),
				feed("sipother", 3600, null)));

		// The refresh replaces the whole set: sipother is dropped, sipnews changes to 1800, and
		// sipdown is accepted despite its status.
		Message ok = client.subscribe(serverTag, 7200, body(feed("sipnews", 1800, "atom"),
				feed("sipdown", 3600, null)));
		assertEquals("SIP/2.0 200 OK", ok.startLine);
		assertEquals(serverTag, ok.tag("To"));
		assertEquals(Arrays.asList("sipdown:3600", "sipnews:1800"), subscribedFeeds(serverTag));
		// Expires 7200 must put the stored expiry more than 7000 s ahead, and "t" is PostgreSQL's
		// text for true.
		assertEquals(Arrays.asList("t"), column("SELECT expires > LOCALTIMESTAMP + interval"
				+ " '7000 seconds' FROM clients WHERE server_tag = ?", Integer.parseInt(serverTag)));

		Message unknown = client.subscribe("999999", 3600, body(feed("sipnews", 0, null)));
		assertEquals("SIP/2.0 481 Unknown client", unknown.startLine);

		String noMinInterval = "<subscribe><feed><name>sipnews</name>"
				+ "<since>2000-01-01 00:00</since><max_items>1</max_items></feed></subscribe>";
		// A body without min_interval is refused, and the stored subscriptions stay as they were.
		Message malformed = client.subscribe(serverTag, 3600, noMinInterval);
		assertEquals("SIP/2.0 400 Malformed body", malformed.startLine);
		assertEquals(Arrays.asList("sipdown:3600", "sipnews:1800"), subscribedFeeds(serverTag));

		Message noFeed = client.subscribe(serverTag, 3600, body(feed("nosuchfeed", 0, null)));
		assertEquals("SIP/2.0 400 No such feed", noFeed.startLine);
		// An unknown feed removes the client itself, not just the request.
		assertFalse(stored(serverTag));
	}

	@Test
	public void expiresZeroUnsubscribesWithTerminatedNotify() throws Exception {
		String serverTag = subscribe(body(feed("sipnews", 3600, null)));
		assertNotNull(client.nextNotify(3000));

		// Expires 0 with an empty body unsubscribes: the row goes, and one last NOTIFY says
		// terminated.
		assertEquals("SIP/2.0 200 OK", client.subscribe(serverTag, 0, "").startLine);
		assertFalse(stored(serverTag));
		Message last = client.nextNotify(3000);
		assertTrue(last.header("Subscription-State"), last.header("Subscription-State")
				.toLowerCase().startsWith("terminated"));
	}

	@Test
	public void otherMethodsAndNonNumericTagsAreTurnedAway() throws Exception {
		assertEquals("405", client.request("OPTIONS", null, 60, "").startLine.split(" ")[1]);
		// A non-numeric tag gets 481, the same as an unknown one.
		assertEquals("481", client.subscribe("abc", 60, body()).startLine.split(" ")[1]);
	}

	@Test
	public void newArticlesArePushedOnceAfterMinInterval() throws Exception {
		// A periodic run that fails, here on an interval that is no number, stops no later one.
		update("UPDATE settings SET value = 'x' WHERE name = 'min_send_interval'");
		try {
			// The 1.5 s sleep lets a run at the one-second interval meet "x" before it is
			// restored.
			Thread.sleep(1500);
		} finally {
			update("UPDATE settings SET value = '1' WHERE name = 'min_send_interval'");
		}
		// sippush has no minimum interval, while sipslow waits 3600 s between sends.
		subscribe(body(feed("sippush", 0, null), feed("sipslow", 3600, null)));
		// This consumes the initial NOTIFY, so only pushes are counted below.
		assertNotNull(client.nextNotify(3000));
		for (String feed : Arrays.asList("sippush", "sipslow")) {
			update("INSERT INTO articles (title, pub_date, link, feed) VALUES"
					+ " (?, LOCALTIMESTAMP, 'http://news.test/push', ?)", "new in " + feed, feed);
		}
		StringBuilder titles = new StringBuilder();
		long end = System.currentTimeMillis() + 4000;
		Message notify;
		// Every NOTIFY arriving within 4 s is collected. Math.max keeps the timeout at least 1,
		// since 0 would block. Only "new in sippush" may appear, and only once.
		while ((notify = client.nextNotify(
				(int) Math.max(1, end - System.currentTimeMillis()))) != null) {
			titles.append(xpath(notify.body, "//item/title"));
		}
		assertEquals("[new in sippush]", titles.toString());
	}

	@Test
	public void clientThatFailsANotifyIsRemoved() throws Exception {
		SipClient silent = new SipClient(port);
		try {
			// One client answers NOTIFYs with 500 and the other does not answer at all.
			client.answer = 500;
			silent.answer = 0;
			List<String> serverTags = Arrays.asList(subscribe(body(feed("sipnews", 3600, null))),
					subscribe(silent, body(feed("sipnews", 3600, null))));
			assertNotNull(client.nextNotify(3000));
			assertNotNull(silent.nextNotify(3000));
			// After three handler timeouts, neither client may remain stored.
			Thread.sleep(SipHandler.TIME_OUT * 3);
			for (String serverTag : serverTags) {
				assertFalse(serverTag, stored(serverTag));
			}
		} finally {
			silent.close();
		}
	}
}
