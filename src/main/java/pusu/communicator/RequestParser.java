/*
 * Turns the XML body of a subscribe request into a RequestInfo. parseRequest walks the root
 * element's direct children: a "list" element sets the send-list flag, and each "feed" element
 * becomes one SubscriptionInfo. The feed's name, min_interval, since, optional until and max_items
 * children are read from its content. Any malformed feed, or XML that fails to parse, aborts the
 * whole request with a ParseException at offset 0.
 */
package pusu.communicator;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import pusu.data.OutputFeedFactory;

/*
 * Class: RequestParser
 * 
 * This class simply parses a 'qni:subscribe' request and returns the
 * parsed information as a RequestInfo entity.
 */

public class RequestParser {

	/**
	 * Messages are logged under the Notifier category.
	 */
	private static final Logger logger =Logger.getLogger(Notifier.class);

	/**
	 * The root element's name is never checked, and children other than list and feed are ignored.
	 */
	public RequestInfo parseRequest(String body) throws NullPointerException, ParseException {
		
		if(body == null){
			throw new NullPointerException();
		}
		
		Collection<SubscriptionInfo> subscriptionInfo = new LinkedList<SubscriptionInfo>();
		boolean sendList = false;

		SAXBuilder builder = new SAXBuilder();
		// Request bodies come from the network, so external entities and DTDs are not loaded
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			logger.info("Parsing request XML.");
			Document doc = builder.build(new StringReader(body));
			Element flags = doc.getRootElement();
			// getContent also returns text and comment nodes, which the instanceof check below
			// skips.
			Iterator<?> iterator = flags.getContent().iterator();
			while(iterator.hasNext()) {
				Object o = iterator.next();
				if (o instanceof Element) {
					Element  element = (Element) o;

					// Check the contents
					if(element.getName().equals("list")){
						// Repeated list elements simply keep the flag true.
						sendList = true;
					} else if(element.getName().equals("feed")) {
						OutputFeedFactory.FeedType feedType = null;
						int minInterval = 0;
						Date since = null;
						Date until = null;
						int maxItems = 0;
						SubscriptionInfo.ItemsFrom itemsFrom = null;
						
						// Let's parse the attributes and contents
						String feedTypeString = element.getAttributeValue("type");
						// A missing type or "rss" gives RSS and "atom" gives ATOM; any other value
						// leaves feedType null.
						if (feedTypeString == null || feedTypeString.equals("rss") ) {
							feedType = OutputFeedFactory.FeedType.RSS;
						} else if(feedTypeString.equals("atom")) {
							feedType = OutputFeedFactory.FeedType.ATOM;
						}
						
						String feedName = element.getChildText("name");
						
						try {
							// A missing min_interval child makes getChildText return null, and
							// parseInt(null) throws NumberFormatException, which is reported as
							// corrupt min_interval.
							minInterval = Integer.parseInt(element.getChildText("min_interval"));
						} catch (NumberFormatException e){
							logger.warn("Unparsable request XML.");
							throw new ParseException("corrupt min_interval", 0);
						}
						// Zero is accepted and negatives are rejected, for example -1.
						if(minInterval < 0){
							logger.warn("Received too small min_interval value: " + minInterval);
							throw new ParseException("corrupt min_interval", 0);
						}
						
						try {
							// since is required and must match the pattern year-month-day
							// hour:minute.
							since = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(element.getChildText("since"));
						} catch (ParseException e) {
							logger.warn("Unparsable request XML.");
							throw new ParseException("corrupt since", 0);
						}
						
						String untilString = element.getChildText("until");
						// until is optional and stays null when absent.
						if (untilString != null) {
							try {
								until = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(element.getChildText("until"));
							} catch (ParseException e) {
								logger.warn("Unparsable request XML.");
								throw new ParseException("corrupt until", 0);
							}
						}
						
						try {
							// max_items is required in the same way as min_interval.
							maxItems = Integer.parseInt(element.getChildText("max_items"));
						} catch (NumberFormatException e){
							logger.warn("Unparsable request XML.");
							throw new ParseException("corrupt max_items", 0);
						}
						
						// getChild cannot return null here, because a missing max_items child
						// would already have failed in parseInt above. A missing "from" or "end"
						// selects END, "beginning" selects BEGINNING, and any other value leaves
						// itemsFrom null.
						String itemsFromString = element.getChild("max_items").getAttributeValue("from");
						if (itemsFromString == null || itemsFromString.equals("end")) {
							itemsFrom = SubscriptionInfo.ItemsFrom.END;
						} else if(itemsFromString.equals("beginning")) {
							itemsFrom = SubscriptionInfo.ItemsFrom.BEGINNING;
						}

						try {
							SubscriptionInfo si = new SubscriptionInfo(since, until, feedName, minInterval, maxItems, feedType, itemsFrom);
							subscriptionInfo.add(si);
						} catch (IllegalArgumentException e) {
							logger.warn("Unparsable request XML.");
							throw new ParseException("corrupt feed data", 0);
						}
					}
				}
			}
			
		} catch (JDOMException e) {
			logger.warn("Unparsable request XML.");
			// Raised by JDOM when the body is not well-formed XML.
			throw new ParseException("corrupt xml", 0);
		} catch (IOException e) {
			logger.error("RequestParser.");
			throw new ParseException("corrupt data source", 0);
		}
		
		// The list is never null, but it is empty when the body has no feed elements.
		return new RequestInfo(sendList, subscriptionInfo);
	} 
}
