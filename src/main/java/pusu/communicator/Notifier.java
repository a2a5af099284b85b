package pusu.communicator;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import pusu.data.Client;
import pusu.data.PusuDatabase;
import pusu.data.Subscription;

/*
 * Class: Notifier
 * 
 * This class is responsible for sending notify messages containing new items in
 * requested feeds as well as retrieved feed lists. It formats the appropriate
 * info as a String and passes the notify message to SipHandler for sending to
 * the destination. Besides handling calls from RequestHandler, it periodically
 * sends all unsent items to all clients using a timer.
 */

public class Notifier {

	private static final Logger logger = Logger.getLogger(Notifier.class);

	private SipHandler sipHandler;

	private PusuDatabase database;

	private Timer timer;

	private int minSendInterval;

	/**
	 * 
	 * Constructor: Notifier
	 * 
	 * DESCRIPTION : * Initializes the Notifier.
	 * 
	 * @param sipHandler
	 *            Reference to the sipHandler instance used by this server.
	 * 
	 * @param database
	 *            Reference to the database instance used by this server.
	 */

	public Notifier(final SipHandler sipHandler, final PusuDatabase database)
			throws NullPointerException {
		if (sipHandler == null || database == null)
			throw new NullPointerException();
		this.sipHandler = sipHandler;
		this.database = database;
		// The interval is read from the database in seconds; a non-numeric setting throws
		// NumberFormatException from the constructor.
		minSendInterval = getMinSendInterval();
		this.timer = new Timer();
		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				timerTask();
			}
		};
		logger.info("Starting timer...");
		// Multiply the interval by 1000 to convert it to milliseconds
		timer.schedule(t, (1000 * minSendInterval), (1000 * minSendInterval));
	}

	/**
	 * Builds an instance with no handler, database or timer; any send method called on it fails on
	 * the null fields.
	 */
	protected Notifier() {
	}

	/**
	 * 
	 * Function : sendFeedList
	 * 
	 * DESCRIPTION : * This method is called by RequestHandler when the latter
	 * receives a request with a NULL State tag "list"in the client XML. The
	 * method calls the getFeedList method of the PusuDatabase instance, formats
	 * the collection of feeds into an XML entity, places the entity in the body
	 * of the Notify message, and forwards the message to SipHandler for
	 * sending.
	 * 
	 * @param client
	 *            Client object with the data concerning the client.
	 * 
	 */

	public void sendFeedList(final Client client) throws NullPointerException {
		if (client == null)
			throw new NullPointerException();
		// An empty feed list still yields an empty feeds element as the notify body.
		Collection<String> feedList = database.getFeedList();
		String formattedFeedList = FeedListFormatter.formatFeedList(feedList);
		sipHandler.sendNotify(client, formattedFeedList);
	}

	/**
	 * 
	 * Function : sendUnsentItems
	 * 
	 * DESCRIPTION : * This method is called by RequestHandler to send the
	 * latest updates in the client's subscriptions. The method calls the
	 * getUnsentItemsForClient method of the PusuDatabase instance, creates a
	 * Notify message for each subscription, and forwards it to SipHandler for
	 * sending. The method is called after every request that ends with a
	 * 200 OK. The unsent items are only sent if there are 'unsent items' in the
	 * database for one or more of the client's subscriptions. If these
	 * conditions are not met, no message is sent and the method returns.
	 * 
	 * @param client
	 *            Client reference.
	 */

	public void sendUnsentItems(final Client client)
			throws NullPointerException {
		if (client == null)
			throw new NullPointerException();
		logger.info("Sending unsent items to client " + client.getContact());
		Collection<Subscription> subscriptions = database.getUnsentItemsForClient(
				client);
		// One notify per subscription, each sent to the subscription's own client.
		for (Subscription s : subscriptions) {
			String feed = s.getOutputFeed().toString();
			sipHandler.sendNotify(s.getClient(), feed);
		}
	}

	/**
	 * 
	 * Function : sendUnsentItemsForAllClients
	 * 
	 * DESCRIPTION : * Finds all unnotified (new) items for all clients and
	 * sends them.
	 */

	private void sendUnsentItemsForAllClients() {
		logger.info("Sending unsent items to all clients...");
		
		// Runs on the timer thread, concurrently with request handling threads that also use the
		// database and SIP handler.
		Collection<Subscription> subscriptions = database.getUnsentItems();
		for (Subscription s : subscriptions) {
			String feed = s.getOutputFeed().toString();
			Client client = s.getClient();
			sipHandler.sendNotify(client, feed);
		}
	}

	private int getMinSendInterval() {
		// MIN_SEND_INTERVAL is a whole number of seconds.
		return Integer.parseInt(database.getServerSetting(PusuDatabase.ServerSetting.MIN_SEND_INTERVAL));
	}

	/**
	 * Builds the body sent for a "list" request, for example a feeds element holding a feed
	 * element with a name element for each feed.
	 */
	private static class FeedListFormatter {
		/**
		 * 
		 * Function: formatFeedList
		 * 
		 * DESCRIPTION : * Generates the formatted feed list that will be
		 * included in a reply to a request with "qni:list" content.
		 */

		private static String formatFeedList(final Collection<String> feedList) {
			String xmlString = "";
			try {
				DocumentBuilderFactory dbfac = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
				Document doc = docBuilder.newDocument();

				Element feeds = doc.createElement("feeds");
				doc.appendChild(feeds);

				// add a feed element with a name child for each feed
				for (String feedName : feedList) {
					Element feed = doc.createElement("feed");
					Element name = doc.createElement("name");
					Text text = doc.createTextNode(feedName);
					name.appendChild(text);
					feed.appendChild(name);
					feeds.appendChild(feed);
				}

				// write the content into an xml string
				TransformerFactory transfac = TransformerFactory.newInstance();
				Transformer trans = transfac.newTransformer();
				trans.setOutputProperty(OutputKeys.INDENT, "yes");
				StringWriter sw = new StringWriter();
				StreamResult result = new StreamResult(sw);
				DOMSource source = new DOMSource(doc);
				trans.transform(source, result);
				xmlString = sw.toString();
			} catch (ParserConfigurationException e) {
				logger.error("Unabale to create DocumentBuilder.");
				// Every XML failure is reported to callers as a NullPointerException, which the
				// callers' null checks also use.
				throw new NullPointerException();

			} catch (TransformerConfigurationException e) {
				logger.error("Unabale to create Transformer.");
				throw new NullPointerException();
			} catch (TransformerException e) {
				logger.error("Unabale to transform document.");
				throw new NullPointerException();
			}
			return xmlString;
		}

	}

	/**
	 * Runs on the timer thread every interval; the setting is read again on each run so a changed
	 * value takes effect without a restart.
	 */
	private void timerTask() {
		try {
			// Check whether the min_send_interval setting is still up-to-date,
			// and adjust the timer schedule accordingly
			int newInterval = getMinSendInterval();
			if (newInterval != minSendInterval) {
				this.minSendInterval = newInterval;
				logger.info("Restarting timer...");        
				// Cancelling from inside a task of this timer lets the current run finish; the
				// rescheduled task then holds the new interval.
				timer.cancel();
				timer = new Timer();
				// TODO: There must be a neater way to do this than just 
				// defining the TimerTask once more...
				TimerTask t = new TimerTask() {
					@Override
					public void run() {
						timerTask();
					}
				};
				// The new timer waits one full new interval before its first run, while sending below
				// still happens on this run.
				timer.schedule(t, (1000 * newInterval), (1000 * newInterval));
			}
			// Send all unsent items to their respective clients
			sendUnsentItemsForAllClients();
		} catch (RuntimeException e) {
			// Caught here, so that the timer thread lives on to the next run.
			logger.error("Sending unsent items to all clients failed.", e);
		}
	}
}
