package pusu.fetcher;

import java.net.URL;

/**
 * <p>
 * Factory class to create InputFeed objects.
 * </p>
 **/
public class InputFeedFactory {
	
	/**
	 * Instanciates a new InputFeed from the given parameters.
	 * As only one kind of (standard) feed is supported for now, the actual
	 * return value of this function is always an {@link RssInputFeed}. 
	 * @param feedName
	 * 	The name of the feed to create.
	 * @param url
	 * 	URL of the feed's "address".
	 * @param updateInterval
	 * 	How often the feed should be updated, in seconds.
	 * @return	The new InputFeed to use.
	 * @throws FactoryException	If the server can't handle the feed described by 
	 * 								 the parameters.
	 * @throws	IllegalArgumentException	If updateInterval is < 0
	 * @throws NullPointerException	If either feedName or url is null.
	 */
	public static InputFeed createFeed(String feedName, URL url, int updateInterval) throws FactoryException,
		IllegalArgumentException, NullPointerException {
		// RssInputFeed's constructor throws NullPointerException or IllegalArgumentException for
		// bad arguments; it never throws FactoryException itself.
		return new RssInputFeed(feedName, url, updateInterval);
	}
}
