package pusu.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static pusu.TestServer.update;
import static pusu.TestServer.xpath;

import java.util.Date;
import java.util.List;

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
			update("INSERT INTO articles (title, pub_date, link, feed) VALUES (?, LOCALTIMESTAMP"
					+ " - interval '1 hour' * ?, 'http://news.test/db', 'dbfeed')", "a" + i, 6 - i);
		}
	}

	private static Client subscribe(long since, Long until, int maxItems, ItemsFrom from)
			throws Exception {
		long now = System.currentTimeMillis();
		Client client = new Client(null, "tag", "call" + Math.random(), "sip:c@127.0.0.1:9",
				new Date(now + HOUR), 1);
		db.updateSubscriptions(client, asList(new SubscriptionInfo(new Date(now + since),
				until == null ? null : new Date(now + until), "dbfeed", 3600, maxItems,
				FeedType.RSS, from)));
		return client;
	}

	private static List<String> unsent(Client client) throws Exception {
		String xml = db.getUnsentItemsForClient(client).iterator().next().getOutputFeed().toString();
		return xpath(xml, "//item/title");
	}

	@Test
	public void maxItemsIsCappedAndTakenFromTheChosenEnd() throws Exception {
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
		Client client = subscribe(-9 * HOUR / 2, -3 * HOUR / 2, 10, ItemsFrom.BEGINNING);
		assertEquals(asList("a2", "a3", "a4"), unsent(client));
		assertEquals(asList(), unsent(client));
	}
}
