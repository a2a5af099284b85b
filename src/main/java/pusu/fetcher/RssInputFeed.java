/*
 * Wraps an Informa channel kept in a registry shared by all instances, which polls the feed's
 * address at its update interval. An observer on the channel turns each item the parser adds into
 * an Item, gathers these newest first, and when a retrieval ends passes the gathered list to every
 * listener and then clears it. addItem loads already known items into the channel with a flag set,
 * so the observer doesn't report them as new. The status is derived from the registry's update
 * info for the channel.
 */
package pusu.fetcher;

import de.nava.informa.core.ChannelBuilderIF;
import de.nava.informa.core.ChannelIF;
import de.nava.informa.core.ItemIF;
import de.nava.informa.impl.basic.ChannelBuilder;
import de.nava.informa.utils.ChannelRegistry;
import de.nava.informa.utils.SimpleChannelObserver;
import de.nava.informa.utils.UpdateChannelInfo;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

import pusu.data.Item;
import pusu.data.PusuDatabase;

/**
 * <p>
 * Encapsulates an {@link de.nava.informa.impl.basic.Channel}, which 
 * acts as a source for {@link pusu.data.Item}s
 * </p>
 **/
public class RssInputFeed implements InputFeed {

	private static final Logger logger = Logger.getLogger(RssInputFeed.class);
	
	/**
	 * One builder and one registry serve every feed; close takes this feed's channel out of the
	 * shared registry.
	 */
	private static final ChannelBuilderIF BUILDER = new ChannelBuilder();
	private static final ChannelRegistry REGISTRY = new ChannelRegistry(BUILDER);
	
	/**
	 * Lets the anonymous observer pass and name this feed, since inside that class "this" is the
	 * observer.
	 */
	private final RssInputFeed self;
	
	private final ChannelIF channel;
	
	private final String feedName;
	
	/**
	 * Kept so that setUpdateInterval can skip re-registering the channel when the value doesn't
	 * change.
	 */
	private int updateInterval;
	
	/* Set while addItem adds an item to the channel, so that the observer
	 * doesn't report that item as new.
	 */
	private boolean suppressAddItem = false;
	
	/* Contains all the {@link InputFeedListener}s that have been added to the feed. */
	private ArrayList<InputFeedListener> listeners = new ArrayList<InputFeedListener>();
	
	/**
	 * Items reported since the last retrieval, newest first.
	 */
	private ArrayList<Item> newItems = new ArrayList<Item>();

	/**
	 * Create a new RssInputFeed.
	 * @param feedName	The feed's name
	 * @param address	The feed's address.
	 * @param interval	Update interval, in seconds.
	 * @throws NullPointerException	If feedName or address is null.
	 * @throws IllegalArgumentException if interval is < 0
	 */
	public RssInputFeed(String feedName, URL address, int interval) throws NullPointerException,
		IllegalArgumentException {
		// Both checks run before any field is set, so bad arguments throw before a channel is
		// registered.
		if (feedName != null && address != null) {
			if (interval >= 0) {
				self = this;
				this.feedName = feedName;
				updateInterval = interval;
				// Registers the channel as active, to be updated at the given interval.
				channel = REGISTRY.addChannel(address, updateInterval, true);
				channel.addObserver(new SimpleChannelObserver() {
	
					@Override
					public void channelRetrieved(ChannelIF channel) {
						logger.info("Feed " + self.feedName + " updated.");
						// A retrieval that found nothing new notifies no listener.
						if (newItems.size() > 0) {
							for (InputFeedListener listener : listeners) {
								listener.feedUpdated(self, newItems);
							}
							// Cleared after all listeners have run, so the next retrieval reports
							// only items added after this one.
							newItems.clear();
						}						
					}
	
					@Override
					public void itemAdded(ItemIF newItem) {
						// True only while addItem's createItem call runs, so items loaded from the
						// database are skipped here.
						if (! suppressAddItem) {
							logger.info("Adding new item in feed " + self.feedName + ".");
							// A missing title or description becomes "", a missing date becomes
							// the current time, and link and comments stay null.
							Item item = new Item((int) newItem.getId(), 
									valueOrDefault(newItem.getTitle(), ""),
									valueOrDefault(newItem.getLink(), null),
									valueOrDefault(newItem.getDate(), new Date()),
									valueOrDefault(newItem.getDescription(), ""),
									valueOrDefault(newItem.getComments(), null));
							// Inserting at index 0 reverses arrival order: items A then B give [B,
							// A].
							newItems.add(0, item);
						}
					}
				});
				logger.debug("Feed " + this.feedName + " created with " +
						"address: " + address + " update interval: " + interval + "s.");
			} else {
				throw new IllegalArgumentException();
			}
		} else {
			throw new NullPointerException();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addItem(Item item) throws NullPointerException {
		if (item != null) {
			de.nava.informa.impl.basic.Item newItem = new de.nava.informa.impl.basic.Item();
			newItem.setDescription(item.getDescription());
			newItem.setTitle(item.getTitle());
			newItem.setId(item.getGuid());
			newItem.setDate(item.getPubDate());
			if (item.getLink() != null) {
				newItem.setLink(item.getLink());
			}
			if (item.getComments() != null) {
				newItem.setComments(item.getComments());
			}
			// The flag must be set before createItem, which is what fires itemAdded on the
			// observer.
			this.suppressAddItem = true;
			BUILDER.createItem(channel, newItem);
			this.suppressAddItem = false;
		} else {
			throw new NullPointerException();
		}
	}


	@Override
	public void addListener(InputFeedListener listener)
			throws NullPointerException {
		if (listener != null) {
			logger.debug("Adding new listener for feed " + feedName + ".");
			listeners.add(listener);
		} else {
			throw new NullPointerException();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUpdateInterval(int value) throws IllegalArgumentException {
		if (value >= 0) {
			// Deactivating and then activating re-registers the channel, so polling uses the new
			// interval.
			if (value != updateInterval) {
				logger.debug("Setting new update interval for feed " + feedName + ".");
				updateInterval = value;
				REGISTRY.deactivateChannel(channel);
				REGISTRY.activateChannel(channel, updateInterval);
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUrl(URL url) throws NullPointerException {
		if (url != null) {
			// Only the location changes; the next poll reads from it.
			channel.setLocation(url);
		} else {
			throw new NullPointerException();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public URL getUrl() {
		return channel.getLocation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return feedName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PusuDatabase.FeedStatus getStatus() {
		logger.debug("Getting status for feed " + feedName + ".");
		UpdateChannelInfo info = REGISTRY.getUpdateInfo(channel);
		if (info != null) {
			// A detected format gives OK; otherwise zero problems gives NOT_YET_UPDATED and one or
			// more gives NOT_FOUND.
			if (info.getFormatDetected()) {
				return PusuDatabase.FeedStatus.OK;
			} else {
				if (info.getNrProblemsOccurred() == 0) {
					return PusuDatabase.FeedStatus.NOT_YET_UPDATED;
				} else {
					return PusuDatabase.FeedStatus.NOT_FOUND;
				}
			}
		} else {
			// A channel with no update info in the registry counts as not found.
			return PusuDatabase.FeedStatus.NOT_FOUND;
		}
	}

	/*
	 * Returns value if value != null, otherwise returns defaultValue.
	 */
	private static <T> T valueOrDefault(T value, T defaultValue) {
		return (value != null) ? value : defaultValue;
	}

	@Override
	public void close() throws IOException {
		logger.debug("Closing feed " + feedName + ".");
		REGISTRY.removeChannel(channel);
	}
}
