/*
 * Maps a FeedType to a concrete OutputFeed. RSS gives an RssOutputFeed, and any other value, which
 * here can only be ATOM, gives an AtomOutputFeed; a null title or type is rejected before either
 * is built.
 */
package pusu.data;

public class OutputFeedFactory {

	public static enum FeedType { 
		RSS("rss"), ATOM("atom");
		private String type;
		
		private FeedType(String type) {
			this.type = type;
		}
		
		public String getFeedType() {
			return this.type;
		}
	}
	
	public static OutputFeed createFeed(String title, FeedType feedType) throws NullPointerException {
		
		if ( title == null || feedType == null) {
			throw new NullPointerException();
		}
		
		if ( feedType == FeedType.RSS ) {
			return new RssOutputFeed(title);
		}
		
		return new AtomOutputFeed(title);
		
	}
	
}
