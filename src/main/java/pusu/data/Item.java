/*
 * Read-only record of one feed entry, used by both output feeds when rendering. Title, link and
 * publication date are required, while description and comments may be null, and a null one is
 * left out of the rendered entry.
 */
package pusu.data;

import java.net.URL;
import java.util.Date;

public class Item {
	
	private String description;
	private String title;
	private URL link;
	/**
	 * Written as plain digits in RSS and after urn:uuid: in Atom.
	 */
	private int guid;
	private URL comments;
	private Date pubDate;
	
	public Item(int guid, String title, URL link, Date pubDate, String description, URL comments) {
		super();
		if ( title == null || link == null || pubDate == null) {
			throw new NullPointerException();
		}
		this.description = description;
		this.title = title;
		this.link = link;
		this.guid = guid;
		this.pubDate = pubDate;
		this.comments = comments;
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getGuid() {
		return guid;
	}
	
	public URL getLink() {
		return link;
	}
	
	public Date getPubDate() {
		return pubDate;
	}
	
	public String getTitle() {
		return title;
	}
	
	public URL getComments() {
		return comments;
	}
	
}
