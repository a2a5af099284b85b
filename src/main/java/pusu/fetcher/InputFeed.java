package pusu.fetcher;

import java.io.Closeable;
import java.net.URL;

import pusu.data.Item;
import pusu.data.PusuDatabase;

/**
 * Streamed version of a RSS(or other such) feed. Waits for new articles to
 * arrive in the feed and passes them on in {@link pusu.data.Item} format.
 **/
public interface InputFeed extends Closeable {

	/**
	 * Add a new Item to the feed's article list.
	 * 
	 * @param item
	 *            {@link pusu.data.Item} object to add.
	 * @throws NullPointerException
	 *             if item == null.
	 */
	public void addItem(Item item);

	/**
	 * Add a new {@link InputFeedListener} to the listener list.
	 * 
	 * @param listener
	 *            The listener object to add, as an implementation of
	 *            {@link InputFeedListener}. Must not be null.
	 * @throws NullPointerException
	 */
	public void addListener(InputFeedListener listener);
	
	/**
	 * Set a new update interval for the feed.
	 * 
	 * @param interval
	 *            new update interval. Must be >= 0.
	 * @throws IllegalArgumentException
	 */
	public void setUpdateInterval(int interval);

	/**
	 * Set a new url for this feed. Note that the feed will not be updated
	 * instantly.
	 * 
	 * @param url
	 *            The new URL. Must not be null.
	 * @throws NullPointerException
	 */
	public void setUrl(URL url) throws NullPointerException;

	/**
	 * 
	 * @return the URL of this feed.
	 */
	public URL getUrl();

	/**
	 * 
	 * @return the feed's name.
	 */
	public String getName();

	/**
	 * 
	 * @return Status of the feed in question, one of
	 *         {@link pusu.data.PusuDatabase.FeedStatus}.
	 */
	public PusuDatabase.FeedStatus getStatus();
}
