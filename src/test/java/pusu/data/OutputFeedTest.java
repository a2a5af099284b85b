/*
 * Builds one two-article feed named "news" through OutputFeedFactory as RSS and as Atom, and
 * checks the serialised XML with XPath. Items come in the order they were added. Comments and
 * description appear only for the first article, whose values are set.
 */
package pusu.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pusu.TestServer.xpath;

import java.net.URL;
import java.util.Date;

import org.junit.Test;

import pusu.data.OutputFeedFactory.FeedType;

public class OutputFeedTest {

	/** The document of a feed "news" with two articles, the second without comments or description. */
	private static String document(FeedType type) throws Exception {
		OutputFeed feed = OutputFeedFactory.createFeed("news", type);
		// Date(0) is the epoch, so the Atom updated value is "1970-01-01T00:00:00Z", in UTC.
		feed.addItem(new Item(1, "first", new URL("http://news.test/1"), new Date(0), "text",
				new URL("http://news.test/1/comments")));
		feed.addItem(new Item(2, "second", new URL("http://news.test/2"), new Date(0), null, null));
		return feed.toString();
	}

	@Test
	public void rssHasAnItemPerArticle() throws Exception {
		String xml = document(FeedType.RSS);
		assertEquals(asList("news"), xpath(xml, "/rss[@version='2.0']/channel/title"));
		// The guid is the article id.
		assertEquals(asList("1", "2"), xpath(xml, "/rss/channel/item/guid"));
		assertEquals(asList("first", "second"), xpath(xml, "//item/title"));
		assertEquals(asList("http://news.test/1/comments"), xpath(xml, "//item/comments"));
		assertEquals(asList("text"), xpath(xml, "//item/description"));
	}

	@Test
	public void atomHasAnEntryPerArticle() throws Exception {
		String xml = document(FeedType.ATOM);
		assertTrue(xml, xml.contains("<feed xmlns=\"http://www.w3.org/2005/Atom\">"));
		// An Atom id is the article id behind "urn:uuid:".
		assertEquals(asList("urn:uuid:1", "urn:uuid:2"), xpath(xml, "/feed/entry/id"));
		assertEquals(asList("1970-01-01T00:00:00Z", "1970-01-01T00:00:00Z"),
				xpath(xml, "//entry/updated"));
		assertEquals(asList("http://news.test/1", "http://news.test/2"),
				xpath(xml, "//entry/link[@rel='alternate']/@href"));
		assertEquals(asList("http://news.test/1/comments"),
				xpath(xml, "//entry/link[@rel='related']/@href"));
		assertEquals(asList("text"), xpath(xml, "//entry/content"));
	}
}
