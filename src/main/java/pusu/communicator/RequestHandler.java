package pusu.communicator;

import java.text.ParseException;

import org.apache.log4j.Logger;

import pusu.data.Client;
import pusu.data.FeedNotFoundException;
import pusu.data.NoSuchClientException;
import pusu.data.PusuDatabase;

/*
 * Class: RequestHandler
 * 
 * This class is responsible for parsing and doing all the initial processing
 * of the requests received by SipHandler. When RequestHandler is called with
 * a new request from SipHandler, it first checks whether the client has
 * expired. Otherwise it parses the request body and calls the PusuDatabase
 * method updateSubscriptions with the client and subscription data.
 * After calling the database, RequestHandler commands SipHandler to send the
 * reply, and then commands Notifier to notify the client.
 */

public class RequestHandler implements SipEventListener {

	/**
	 * Handles every incoming SUBSCRIBE and error reported by the SIP handler, registering itself
	 * as that handler's only listener.
	 */
	private static final Logger logger = Logger.getLogger(RequestHandler.class);

	private PusuDatabase database;

	private Notifier notifier;

	private RequestParser requestParser;

	public RequestHandler(final SipHandler sipHandler, final PusuDatabase database, final Notifier notifier)
	throws NullPointerException{
		if(sipHandler == null || database == null || notifier == null)
			throw new NullPointerException();
		this.database = database;
		this.notifier = notifier;
		this.requestParser = new RequestParser();
		// Registers this instance as the SIP handler's listener, so it must not be constructed
		// more than once per handler.
		sipHandler.setListener(this);
	}

	public void processRequest(Client client, String body, SipResponse response) {
		RequestInfo requestInfo = null;
		logger.info("Processing request from " + client.getContact() + "...");

		// If the client's Expires is in the past, the client should be
		// removed from the database and this "request" replied to with
		// 200 OK as per the SIP specifications. The reply should not
		// contain feed data.
		if(client.getExpires().getTime() <= System.currentTimeMillis()) {
			client = database.deleteClient(client);

			// generate a server tag if there is not one defined
			if(client.getServerTag() == null){
				// The tag is a value from 0 to 99998; collisions with other clients are not
				// checked.
				client.setServerTag((int) (Math.random() * 99999));
			}

			response.setType(SipResponse.ResponseType.OK);
			// The response is sent before any notify so the client gets the reply first.
			response.send();
			notifier.sendFeedList(client);
			return;
		}

		// We handle NullPointerException and ParseException separately, even
		// though this doesn't cause any difference in how the response is sent
		// (bad idea?)
		try {
			// Parsing happens only for clients that have not expired; a null or unparsable body
			// gets BAD_BODY and no database change.
			requestInfo = requestParser.parseRequest(body);
		} catch (NullPointerException e) {
			logger.debug("Bad request received (null body).");
			response.setType(SipResponse.ResponseType.BAD_BODY);
			response.send();
			return;
		} catch (ParseException e) {
			logger.debug("Bad request received (unparsable).");
			response.setType(SipResponse.ResponseType.BAD_BODY);
			response.send();
			return;
		}

		try {
			database.updateSubscriptions(client,
					requestInfo.getSubscriptionInfo());
		} catch (FeedNotFoundException e) {
			// If the request refers to feeds not in the database, the
			// client should be discarded and the request replied to with
			// 404. The reply should not include any feed data and no
			// subscriptions are made.
			database.deleteClient(client);
			response.setType(SipResponse.ResponseType.NO_SUCH_FEED);
			response.send();
			return;
		} catch (NoSuchClientException e) {
			// If the client is not in the database, we reply to the
			// request with 481 which will result in the client
			// registering again.
			response.setType(SipResponse.ResponseType.NO_SUCH_CLIENT);
			response.send();
			return;
		}
        response.setType(SipResponse.ResponseType.OK);
        response.send();
        // The feed list is sent before unsent items when the request contained a list element.
        if (requestInfo.getSendList()) {
            notifier.sendFeedList(client);
        }
        notifier.sendUnsentItems(client);
	}

	public void processError(Client client) {
		logger.warn("Error occurred with client "
				+ client.getContact() + " (" + client.getCallId() + ")");
		// Any error on a message sent to a client removes that client entirely.
		database.deleteClient(client);
	}
}
