/*
 * Tests the Collector of the shared server using temporary RSS files given as file: URIs. Each
 * feed is inserted with update_interval 1, and then the private updateFeedList is called by
 * reflection so the Collector takes it up at once. Results are read back by polling the articles
 * table and the feed status.
 */
package pusu.fetcher;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static pusu.TestServer.column;
import static pusu.TestServer.update;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import pusu.TestServer;

/**
 * Feed collection by the Collector that Starter creates, from RSS files on this machine. The
 * scan for new and deleted feeds is called here rather than waited for.
 */
public class CollectorTest {

	private static Collector collector;

	private static Method updateFeedList;

	@BeforeClass
	public static void getCollector() throws Exception {
		collector = TestServer.collector();
		updateFeedList = Collector.class.getDeclaredMethod("updateFeedList");
		updateFeedList.setAccessible(true);
	}

	private static File feedFile(String prefix) throws Exception {
		File file = File.createTempFile(prefix, ".xml");
		file.deleteOnExit();
		return file;
	}

	/** Writes, in one step, an RSS 2.0 document with an item for each title; gives its URL. */
	private static String rss(File file, String... titles) throws Exception {
		// Each title also serves as the item's link suffix and its description.
		StringBuilder xml = new StringBuilder("<rss version=\"2.0\"><channel><title>t</title>"
				+ "<link>http://news.test/</link><description>d</description>");
		for (String title : titles) {
			xml.append("<item><title>" + title + "</title><link>http://news.test/" + title
					+ "</link><description>" + title + "</description></item>");
		}
		File part = new File(file.getPath() + ".part");
		Files.write(part.toPath(), xml.append("</channel></rss>").toString()
				.getBytes(StandardCharsets.UTF_8));
		// The document is written beside the target and then moved over it atomically, so a fetch
		// never reads a half-written file.
		Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
		return file.toURI().toString();
	}

	private static void addFeed(String name, String url) throws Exception {
		update("INSERT INTO feeds (name, url, update_interval) VALUES (?, ?, 1)", name, url);
		// The scan runs right after the insert, so the test need not wait for the timer.
		updateFeedList.invoke(collector);
	}

	private static List<String> stored(String feed) throws Exception {
		return column("SELECT title FROM articles WHERE feed = ? ORDER BY title", feed);
	}

	private static String status(String feed) throws Exception {
		return column("SELECT status FROM feeds WHERE name = ?", feed).get(0);
	}

	private static void awaitStored(String feed, List<String> titles) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The table is polled every 200 ms for up to 10 s. The final assertion reports the
		// difference if it never matches.
		while (!stored(feed).equals(titles) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(titles, stored(feed));
	}

	@Test
	public void newItemsAreStoredOnce() throws Exception {
		File file = feedFile("fetched");
		addFeed("fetched", rss(file, "one", "two"));
		awaitStored("fetched", asList("one", "two"));
		assertEquals("ok", status("fetched"));

		rss(file, "one", "two", "three");
		// Rows are sorted by title, so "three" comes before "two".
		awaitStored("fetched", asList("one", "three", "two"));
		// After 2.5 s more, the unchanged items must still be stored only once.
		Thread.sleep(2500);
		assertEquals(asList("one", "three", "two"), stored("fetched"));
	}

	@Test
	public void deletedFeedIsDroppedSoItsNameCanComeBack() throws Exception {
		String url = rss(feedFile("comeback"), "old");
		addFeed("comeback", url);
		addFeed("gone", rss(feedFile("gone"), "other"));
		awaitStored("comeback", asList("old"));

		// Two at once: the scan goes on past the first one it drops.
		update("DELETE FROM feeds WHERE name IN ('comeback', 'gone')");
		updateFeedList.invoke(collector);
		addFeed("comeback", url);
		awaitStored("comeback", asList("old"));
	}

	@Test
	public void serverFeedIsNotFetchedAndUnreadableFeedIsNotFound() throws Exception {
		File file = feedFile("server");
		// The server feed's name is read from the settings.
		String serverFeed = column("SELECT value FROM settings WHERE name = 'server_feed_name'")
				.get(0);
		addFeed(serverFeed, rss(file, "internal"));
		// This URI points at a file that does not exist, so the feed should end up "not found".
		addFeed("unreadable", new File(file.getPath() + ".missing").toURI().toString());
		// A stored URL that is no URL fails the scan, not the timer that runs the scans.
		try {
			addFeed("malformed", "news.test/rss.xml");
		} finally {
			// The row is removed whatever the scan does, so later scans do not meet it.
			update("DELETE FROM feeds WHERE name = 'malformed'");
		}
		// The wait lets fetches run before one more scan and the checks.
		Thread.sleep(2500);
		updateFeedList.invoke(collector);
		assertEquals("not found", status("unreadable"));
		assertEquals("not yet updated", status(serverFeed));
		assertEquals(asList(), stored(serverFeed));
	}
}
