package pusu.fetcher;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import pusu.data.FeedNotFoundException;
import pusu.data.Item;
import pusu.data.PusuDatabase;

/**
 * <p>
 * Pusu's news updater. Maintains a collection of {@link InputFeed}s in sync
 * with the records in {@link PusuDatabase}. An internal timer periodically
 * checks the database for new feeds and stores the status of the active ones.
 * </p>
 **/
public class Collector implements InputFeedListener, Closeable {
	/**
	 * Map of the currently active feeds, keyed by feed name. The server's own
	 * feed is kept here with a null value so that no InputFeed is created for it.
	 */
	private HashMap<String, InputFeed> activeFeeds;

	/**
	 * Every read and write of feed records goes through this; set once in the constructor and
	 * never null afterwards.
	 */
	private final PusuDatabase DB;

	private static final Logger logger = Logger.getLogger(Collector.class);

	private Timer updateTimer;

	/**
	 * Milliseconds: 1000 * 60 * 5 = 300000, so the first scan for new feeds runs five minutes
	 * after construction.
	 */
	private static final int TIMER_INITIAL_DELAY = 1000 * 60 * 5;

	/**
	 * Milliseconds: 1000 * 60 * 3 = 180000, so after the first run the feed list is rescanned
	 * every three minutes.
	 */
	private static final int TIMER_INTERVAL = 1000 * 60 * 3;

	private String serverFeedName;

	public Collector(PusuDatabase db) throws NullPointerException {
		if (db != null) {
			logger.info("Initializing Collector...");
			activeFeeds = new HashMap<String, InputFeed>();
			DB = db;
			// Since we don't want a feed for the server's internal use, we just
			// put it in the hash.
			serverFeedName = db
					.getServerSetting(PusuDatabase.ServerSetting.SERVER_FEED_NAME);
			// Putting the name in before the loop makes updateFeedList's containsKey check skip
			// it, so the server feed never gets an InputFeed.
			activeFeeds.put(serverFeedName, null);
			logger.info("Creating InputFeeds...");
			Collection<String> feeds = DB.getWholeFeedList();
			for (String feed : feeds) {
				if (!feed.equals(serverFeedName)) {
					logger.info("Creating InputFeed for " + feed);
					addFeed(feed);
				}
			}
			logger.info("Setting up timer task...");
			// The timer thread calls updateFeedList while feed callbacks may run on other threads;
			// activeFeeds is a plain HashMap with no locking here.
			updateTimer = new Timer();
			TimerTask t = new TimerTask() {
				public void run() {
					updateFeedList();
				}
			};

			// The first run comes only after TIMER_INITIAL_DELAY, so feeds added to the database
			// before then wait for that run.
			updateTimer
					.schedule(t, TIMER_INITIAL_DELAY, TIMER_INTERVAL);
			logger.info("Collector initialized.");
		} else {
			logger.fatal("Null passed to Collector constructor.");
			throw new NullPointerException();
		}

	}

	@Override
	public void feedUpdated(InputFeed feed, List<Item> newItems) {
		String name = feed.getName();
		PusuDatabase.FeedStatus status = feed.getStatus();
		URL feedUrl = feed.getUrl();
		if (status.equals(PusuDatabase.FeedStatus.OK)) {
			try {
				DB.updateFeedStatus(name, status);
				DB.addItems(name, newItems);
				// Update URL and other information
				URL currentFeedUrl = DB.getFeedUrl(name);
				if (!feedUrl.equals(currentFeedUrl)) {
					feed.setUrl(currentFeedUrl);
				}
				feed.setUpdateInterval(DB.getFeedUpdateInterval(name));
				DB.updateFeedStatus(name, PusuDatabase.FeedStatus.OK);
				logger.info("Feed \"" + name + "\" was updated.");
			} catch (FeedNotFoundException e) {
				// The feed doesn't exist anymore.
				closeFeed(feed);
				activeFeeds.remove(name);
				logger.info("Feed \"" + name + "\" was deleted.");
			} catch (RuntimeException e) {
				// Caught here, since it would end the fetcher's thread that all feeds share.
				logger.error("Storing the update of feed \"" + name + "\" failed.", e);
			}
		} else {
			logger.error("Feed \"" + name
					+ "\" triggered an update event without status ok. "
					+ "The status received was \"" + status.getStatus() + "\"");
		}
	}

	/**
	 * Closes the collector and all the active {@link InputFeed}s.
	 */
	@Override
	public void close() throws IOException {
		logger.info("Collector closing...");
		updateTimer.cancel();
		// The server feed maps to null, so it comes out first to keep closeFeed from being called
		// with null.
		activeFeeds.remove(serverFeedName);
		Set<String> names = activeFeeds.keySet();
		for (String name : names) {
			closeFeed(activeFeeds.get(name));
		}
		activeFeeds.clear();
		logger.info("Collector shutdown complete.");
	}

	/**
	 * Run by the timer. Adds feeds that appeared in the database, then writes each active feed's
	 * status back.
	 */
	private void updateFeedList() {
		logger.info("Timer task: checking for new feeds...");
		try {
			Collection<String> feeds = DB.getWholeFeedList();
			for (String feed : feeds) {
				if (!activeFeeds.containsKey(feed)) {
					logger.info("Attempting to add new feed \"" + feed + "\"");
					// If addFeed fails, nothing is put in the map, so the same feed is tried
					// again on the next run.
					addFeed(feed);
				}
			}
			// A copy, since deleted feeds are removed from the map inside the loop.
			for (InputFeed inputFeed : new ArrayList<InputFeed>(activeFeeds.values())) {
				if (inputFeed != null) {
					try {
						DB.updateFeedStatus(inputFeed.getName(),
								inputFeed.getStatus());
					} catch (FeedNotFoundException e) {
						closeFeed(inputFeed);
						activeFeeds.remove(inputFeed.getName());
						logger.info("Feed \"" + inputFeed.getName()
								+ "\" was deleted.");
					}
				}
			}
		} catch (RuntimeException e) {
			// Caught here, so that the timer thread lives on to the next run.
			logger.error("Timer task: checking the feeds failed.", e);
		}
	}

	/**
	 * Builds an InputFeed for one database feed, preloads up to 50 of its latest stored items,
	 * then registers it. On failure it logs and leaves activeFeeds unchanged.
	 */
	private void addFeed(String feed) {
		InputFeed inFeed = null;
		Collection<Item> latest = null;
		URL url = null;
		try {
			int updateInterval = DB.getFeedUpdateInterval(feed);
			url = DB.getFeedUrl(feed);
			inFeed = InputFeedFactory.createFeed(feed, url, updateInterval);
			latest = DB.getLatestItems(feed, 50);
		} catch (FeedNotFoundException e) {
			// If there is no updateinterval for the feed in the DB, it must have been
			// removed. Clean up the opened feed object.
			if (inFeed != null) closeFeed(inFeed);
			logger.info("Feed \"" + feed + "\" was deleted.");
			return;
		} catch (FactoryException e) {
			logger.warn("Unable to create InputFeed implementation for feed \"" + feed +
					"\" by URL " + url + ".");
			logger.debug("Stack trace", e);
			return;
		}
		// The listener is added before the preload, and the preloaded items are not reported as
		// new, because addItem suppresses the observer.
		inFeed.addListener(this);
		for (Item article : latest) {
			inFeed.addItem(article);
		}
		activeFeeds.put(feed, inFeed);
		logger.info("Feed \"" + feed + "\" initialized.");
	}
	
	/**
	 * An IOException is rethrown unchecked, which ends the caller's loop.
	 */
	private void closeFeed(InputFeed feed) {
		try {
			feed.close();
		} catch (IOException ie) {
			logger.fatal("IOException when trying to close a InputFeed", ie);
			throw new RuntimeException(ie);
		}
	}
}
