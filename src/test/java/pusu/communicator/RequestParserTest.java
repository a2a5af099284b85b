/*
 * Checks RequestParser.parseRequest on SUBSCRIBE bodies. One body with <list/> and two feeds is
 * read with the values it gives and the defaults it leaves out. The second feed there comes from
 * SipJobsTest.feed. Each of several broken bodies must throw ParseException.
 */
package pusu.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.junit.Test;

import pusu.communicator.SubscriptionInfo.ItemsFrom;
import pusu.data.OutputFeedFactory.FeedType;

public class RequestParserTest {

	private final RequestParser parser = new RequestParser();

	/**
	 * The type attribute, min_interval and until are passed as raw fragments, so a case can leave
	 * each out. The name "news" and max_items 5 are fixed.
	 */
	private static String feed(String type, String minInterval, String since, String until) {
		return "<subscribe><feed" + type + "><name>news</name>" + minInterval + "<since>" + since
				+ "</since>" + until + "<max_items>5</max_items></feed></subscribe>";
	}

	@Test
	public void readsListAndFeedsWithTheirDefaults() throws Exception {
		RequestInfo info = parser.parseRequest("<subscribe><list/>"
				+ "<feed type=\"atom\"><name>a</name><min_interval>5</min_interval>"
				+ "<since>2020-01-31 13:05</since><until>2020-02-01 00:00</until>"
				+ "<max_items from=\"beginning\">3</max_items></feed>"
				+ SipJobsTest.feed("b", 0, null) + "</subscribe>");
		assertTrue(info.getSendList());
		Iterator<SubscriptionInfo> feeds = info.getSubscriptionInfo().iterator();
		SubscriptionInfo a = feeds.next();
		assertEquals(FeedType.ATOM, a.getFeedType());
		assertEquals(ItemsFrom.BEGINNING, a.getItemsFrom());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2020-01-31 13:05"),
				a.getSince());
		assertEquals(3, a.getMaxItems());
		SubscriptionInfo b = feeds.next();
		// Feed b has no type attribute, no from attribute and no until, and these assertions give
		// its defaults: RSS, END and null.
		assertEquals(FeedType.RSS, b.getFeedType());
		assertEquals(ItemsFrom.END, b.getItemsFrom());
		assertNull(b.getUntil());
		// A body without <list/> does not ask for the list.
		assertFalse(parser.parseRequest("<subscribe/>").getSendList());
	}

	@Test
	public void rejectsWhatItCannotRead() {
		String interval = "<min_interval>0</min_interval>";
		// Each body breaks one thing: an unknown type rss2, a missing min_interval, a negative
		// min_interval, an unreadable since, an until before since, and an unclosed document.
		String[] bodies = { feed(" type=\"rss2\"", interval, "2020-01-31 13:05", ""),
				feed("", "", "2020-01-31 13:05", ""),
				feed("", "<min_interval>-1</min_interval>", "2020-01-31 13:05", ""),
				feed("", interval, "yesterday", ""),
				feed("", interval, "2020-01-31 13:05", "<until>2020-01-30 00:00</until>"),
				"<subscribe><list/>" };
		for (String body : bodies) {
			try {
				parser.parseRequest(body);
				// fail is reached only when no exception was thrown. Its AssertionError is not a
				// ParseException, so the catch does not swallow it.
				fail(body);
			} catch (ParseException expected) {
			}
		}
	}
}
