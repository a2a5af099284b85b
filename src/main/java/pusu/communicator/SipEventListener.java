package pusu.communicator;

import pusu.data.Client;

/**
 * Receives events from the SIP handler; processRequest must send exactly one response through the
 * given object.
 */
public interface SipEventListener {

    /**
     * Process an incoming SUBSCRIBE request.
     *
     * @param client the client doing the request
     *
     * @param body the XML body of the message
     *
     * @param response response object to send the response (with setType)
     */

    public void processRequest(final Client client, final String body, final SipResponse response);

    /**
     * Process an error message for any request sent by this server.
     *
     * @param client the client that caused the error
     */

    public void processError(final Client client);
}
