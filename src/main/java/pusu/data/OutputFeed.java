/*
 * Contract shared by the RSS and Atom feeds: collect items with addItem, then call toString to get
 * the serialized document.
 */
package pusu.data;

public interface OutputFeed {

	public void addItem(Item item) throws NullPointerException;
	
	@Override
	public String toString();
	
}
