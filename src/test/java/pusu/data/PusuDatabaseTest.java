/*
 * Calls PusuDatabase directly through an instance of its own. The dbfeed it uses has five
 * articles, a1 to a5. subscribe stores a fresh client whose window is given as offsets from now,
 * and unsent returns the titles of that client's first feed. Each call to unsent counts its
 * articles as sent, so a repeat call returns only later ones.
 */
package pusu.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static pusu.TestServer.column;
import static pusu.TestServer.update;
import static pusu.TestServer.xpath;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

import pusu.TestServer;
import pusu.communicator.SubscriptionInfo;
import pusu.communicator.SubscriptionInfo.ItemsFrom;
import pusu.data.OutputFeedFactory.FeedType;

/** The choice of unsent articles; min_interval is long, so the periodic push leaves these alone. */
public class PusuDatabaseTest {

	private static final long HOUR = 3600 * 1000;

	private static PusuDatabase db;

	@BeforeClass
	public static void addFeed() throws Exception {
		db = TestServer.database();
		update("INSERT INTO feeds (name, url) VALUES ('dbfeed', 'file:///nonexistent/dbfeed')");
		for (int i = 1; i <= 5; i++) {
			// For i = 1, a1 is published 5 hours ago, and for i = 5, a5 is published 1 hour ago.
			update("INSERT INTO articles (title, pub_date, link, feed) VALUES (?, LOCALTIMESTAMP"
					+ " - interval '1 hour' * ?, 'http://news.test/db', 'dbfeed')", "a" + i, 6 - i);
		}
	}

	private static Client subscribe(long since, Long until, int maxItems, ItemsFrom from,
			String... feeds) throws Exception {
		long now = System.currentTimeMillis();
		// The random Call-ID tells apart clients that are stored at the same time.
		Client client = new Client(null, "tag", "call" + Math.random(), "sip:c@127.0.0.1:9",
				new Date(now + HOUR), 1);
		List<SubscriptionInfo> subscriptions = new ArrayList<SubscriptionInfo>();
		for (String feed : feeds.length == 0 ? new String[] { "dbfeed" } : feeds) {
			subscriptions.add(new SubscriptionInfo(new Date(now + since),
					until == null ? null : new Date(now + until), feed, 3600, maxItems,
					FeedType.RSS, from));
		}
		db.updateSubscriptions(client, subscriptions);
		return client;
	}

	private static List<String> unsent(Client client) throws Exception {
		// Only the first returned feed is read, which matches the single subscription.
		String xml = db.getUnsentItemsForClient(client).iterator().next().getOutputFeed().toString();
		return xpath(xml, "//item/title");
	}

	@Test
	public void maxItemsIsCappedAndTakenFromTheChosenEnd() throws Exception {
		// The setting of 2 caps the asked-for 10. BEGINNING yields a1, a2 and then a3, a4, while
		// END on a new client yields a5, a4. A request for 1 stays under the cap.
		update("UPDATE settings SET value = '2' WHERE name = 'max_items'");
		try {
			Client fromBeginning = subscribe(-10 * HOUR, null, 10, ItemsFrom.BEGINNING);
			assertEquals(asList("a1", "a2"), unsent(fromBeginning));
			assertEquals(asList("a3", "a4"), unsent(fromBeginning));
			assertEquals(asList("a5", "a4"), unsent(subscribe(-10 * HOUR, null, 10, ItemsFrom.END)));
			assertEquals(asList("a5"), unsent(subscribe(-10 * HOUR, null, 1, ItemsFrom.END)));
		} finally {
			update("UPDATE settings SET value = '20' WHERE name = 'max_items'");
		}
	}

	@Test
	public void onlyArticlesInsideTheWindowAreSentAndEachOnce() throws Exception {
		// The window runs from −4.5 h to −1.5 h, so a1 (−5 h) and a5 (−1 h) fall outside it. The
		// repeat call is empty because a2, a3 and a4 were already sent.
		Client client = subscribe(-9 * HOUR / 2, -3 * HOUR / 2, 10, ItemsFrom.BEGINNING);
		assertEquals(asList("a2", "a3", "a4"), unsent(client));
		assertEquals(asList(), unsent(client));
	}

	@Test
	public void newClientsGetTheirOwnServerTagOrAreNotStoredAtAll() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			List<Future<Client>> clients = new ArrayList<Future<Client>>();
			for (int i = 0; i < 80; i++) {
				// Eighty subscriptions on eight threads, each of which must get a server tag that
				// maps to its own call_id alone.
				clients.add(pool.submit(() -> subscribe(-HOUR, null, 1, ItemsFrom.END)));
			}
			for (Future<Client> future : clients) {
				Client client = future.get();
				assertEquals(asList(client.getCallId()), column(
						"SELECT call_id FROM clients WHERE server_tag = ?", client.getServerTag()));
			}
		} finally {
			pool.shutdown();
		}

		// If a feed is missing, the exception must leave no client row above the highest tag that
		// existed before.
		String lastTag = column("SELECT MAX(server_tag) FROM clients").get(0);
		try {
			subscribe(-HOUR, null, 1, ItemsFrom.END, "dbfeed", "nosuchfeed");
			fail("subscribed to a feed that is not there");
		} catch (FeedNotFoundException e) {
			assertEquals(asList(), column("SELECT 1 FROM clients WHERE server_tag > ?",
					Integer.parseInt(lastTag)));
		}
	}

	@Test
	public void latestItemsKeepTheirTimeOfDay() throws Exception {
		update("INSERT INTO feeds (name, url) VALUES ('dbdated', 'file:///nonexistent/dbdated')");
		update("INSERT INTO articles (title, pub_date, link, feed) VALUES"
				+ " ('d', '2026-01-31 13:05', 'http://news.test/d', 'dbdated')");
		// The stored 13:05 must come back unchanged, compared with a local-time parse.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-01-31 13:05"),
				db.getLatestItems("dbdated", 1).iterator().next().getPubDate());
	}
}
