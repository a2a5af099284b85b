package pusu.fetcher;

import java.util.List;

import pusu.data.Item;

/**
 * Wait for updates coming from {@link InputFeed}s.
 **/
public interface InputFeedListener {

	/**
	 * Method called by feeds after they are updated.
	 * 
	 * @param feed
	 *            The feed that was updated.
	 * @param addedItems
	 *            A list of the items that were found (as new) when the feed was
	 *            updated.
	 **/
	public void feedUpdated(InputFeed feed, List<Item> addedItems);

}
