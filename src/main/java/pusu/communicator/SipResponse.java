package pusu.communicator;

/**
 * Response type object that accompanies the SIP requests.
 *
 */
public interface SipResponse {
    /**
     * This signals which type of response will be sent to the client.
     */
    public enum ResponseType { OK, BAD_BODY, NO_SUCH_FEED, NO_SUCH_CLIENT };

    /**
     * Sets response type.
     *
     * @param type
     *            Response type
     * @throws NullPointerException
     *             Response type may not be null
     */
    public void setType(ResponseType type) throws NullPointerException;

    /**
     * Sends response. Acts according to value set previously with method setType. If not initiated,
     * sends default value "Internal server error".
     *
     * @throws IllegalStateException
     *             if response type is not set.
     */
    public void send() throws IllegalStateException;
}
