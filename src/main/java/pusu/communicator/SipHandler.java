/*
 * Runs a SIP presence endpoint on one IP and port over both UDP and TCP. Incoming SUBSCRIBE
 * requests are checked, turned into a Client and handed to the SipEventListener, together with a
 * one-shot SipResponse that answers over UDP. Outgoing NOTIFY requests are built from a Client and
 * sent over UDP, reusing headers that the constructor builds once; the From tag and the Via branch
 * are rewritten on each send. Each sent NOTIFY waits in the notified map until a final response, a
 * send failure or the TIME_OUT task removes it, and because only the remover acts, a response and
 * a time-out never both report the same NOTIFY. setListener must be called before traffic arrives,
 * since listener calls here are mostly unguarded.
 */
package pusu.communicator;

import java.io.Closeable;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AcceptHeader;
import javax.sip.header.AllowHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

import pusu.data.Client;

/**
 * Communicator object that talks to the client over SIP. PUSU supports SUBSCRIBE/NOTIFY
 * specified in RFC 3265 and A Presence Event Package for the Session Initiation Protocol (SIP)
 * specified in RFC 3856.
 * Pusu uses javax.sip.* a.k.a. JAIN-SIP so you need that .jar to compile. Another implementation
 * of JAIN-SIP can be used by changing the path name given to javax.sip.SipFactory in the
 * constructor:
 * <br>
 * <pre>
 * sipFactory = SipFactory.getInstance();
 * sipFactory.setPathName(yourJainSipImplementor);
 * </pre>
 */
public class SipHandler implements Closeable {

    private static final Logger logger = Logger.getLogger(SipHandler.class);

    /**
     * Receives each parsed SUBSCRIBE and every NOTIFY failure; set through setListener and cleared
     * by close.
     */
    private SipEventListener sipEventListener;

    /**
     * One listener instance is registered on both providers, so UDP and TCP requests reach the
     * same handling code.
     */
    private JainListener jainListener;

    private SipStack sipStack;

    private SipFactory sipFactory = null;

    private AddressFactory addressFactory;

    private HeaderFactory headerFactory;

    private MessageFactory messageFactory;

    /**
     * Every outgoing NOTIFY and every response goes through this UDP provider, even when the
     * request came in over TCP.
     */
    private SipProvider sipProviderUDP = null;

    private SipProvider sipProviderTCP = null;

    /**
     * Serves as the stack name and as the user part and display name of the From and Contact
     * addresses.
     */
    private final String USERNAME = "PUSU";

    /**
     * Shared by every NOTIFY; sendNotify overwrites its tag with the client's server tag before
     * each request is built.
     */
    private FromHeader fromHeader;

    /**
     * Holds a single UDP Via whose branch sendNotify replaces for each request.
     */
    private ArrayList<ViaHeader> viaHeaders;

    private ContactHeader contactHeader;

    private MaxForwardsHeader maxForwards;

    private ContentTypeHeader contentTypeHeader;

    private AllowHeader allowHeader;

    private AcceptHeader acceptHeader;

    private UserAgentHeader userAgentHeader;

    /**
     * NOTIFYs still waiting for a final response, keyed by Call-ID + client tag + server tag +
     * CSeq. processResponse builds the same key from the response's To and From tags, so both
     * sides must concatenate in this order.
     */
    private ConcurrentMap<String, Client> notified;

    /**
     * Daemon timer, so pending time-out tasks never keep the JVM alive on their own.
     */
    private Timer timeOutTimer;

    /**
     * Milliseconds a NOTIFY may wait for a final response before its client is reported as failed.
     */
    public static final int TIME_OUT = 500;
    /**
     * Creates new SipHandler that listens both over UDP and TCP.
     *
     * @param ip
     *            Specifies IP address that the listener binds to.
     * @param port
     *            Specifies port where the listener listens to.
     * @throws IllegalArgumentException
     *             Port number not between 0 and 65535.
     * @throws NullPointerException
     *             IP is null.
     * @throws IOException
     *             Could not initialize JAIN-SIP or bind to the port or IP given.
     */
    public SipHandler(String ip, int port) throws IllegalArgumentException,
            NullPointerException, IOException {
        // Validation happens before any JAIN-SIP object is created, so a bad argument leaves
        // nothing bound.
        if (port < 0 || port > 65535) {
            logger.error("Bad port number (" + port + ") given.");
            throw new IllegalArgumentException(
                    "Port number must between 0 and 65535");
        }
        if (ip == null) {
            logger.error("IP may not be null but null given.");
            throw new NullPointerException("IP may not be null.");
        }

        // Created before the stack starts, because the JAIN listener can fire as soon as the
        // providers exist.
        notified = new ConcurrentHashMap<String, Client>();
        timeOutTimer = new Timer(true);

        // Init JAIN-SIP
        sipFactory = SipFactory.getInstance();
        // Selects the NIST implementation of JAIN-SIP; the gov.nist property names below only
        // apply to it.
        sipFactory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", USERNAME);
        properties.setProperty("javax.sip.IP_ADDRESS", ip);
        try {
            jainListener = new JainListener();
            properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
            properties
                    .setProperty("gov.nist.javax.sip.MAX_LISTENER_RESPONSE_TIME", "10");
            properties.setProperty("gov.nist.javax.sip.READ_TIMEOUT", "100");
            // With automatic dialogs off, each SUBSCRIBE is handled as a standalone server
            // transaction and no dialog state is kept.
            properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "OFF");
            sipStack = sipFactory.createSipStack(properties);
            headerFactory = sipFactory.createHeaderFactory();
            addressFactory = sipFactory.createAddressFactory();
            messageFactory = sipFactory.createMessageFactory();

            // TCP and UDP listening points share the same IP and port.
            ListeningPoint tcp = sipStack.createListeningPoint(ip, port, "TCP");
            ListeningPoint udp = sipStack.createListeningPoint(ip, port, "UDP");

            sipProviderTCP = sipStack.createSipProvider(tcp);
            sipProviderUDP = sipStack.createSipProvider(udp);
            sipProviderTCP.addSipListener(jainListener);
            sipProviderUDP.addSipListener(jainListener);

            // Init headers. These fields usually remain same for all messages.
            SipURI from = addressFactory
                    .createSipURI(USERNAME, sipStack.getIPAddress() + ":" + port);
            Address fromNameAddress = addressFactory.createAddress(from);
            fromNameAddress.setDisplayName(USERNAME);
            // The tag given here is only a placeholder, because sendNotify replaces it before
            // every request.
            fromHeader = headerFactory.createFromHeader(fromNameAddress, "PUSUv0.001");

            // List of Via headers, contains protocol and IP address.
            viaHeaders = new ArrayList<ViaHeader>();
            // Only UDP is advertised in Via, matching the UDP provider that sends every NOTIFY.
            ViaHeader viaHeader = headerFactory.createViaHeader(ip, port, "udp", null);
            viaHeaders.add(viaHeader);
            SipURI contactURI = addressFactory.createSipURI(USERNAME, ip);
            contactURI.setPort(port);
            Address contactAddress = addressFactory.createAddress(contactURI);
            contactAddress.setDisplayName(USERNAME);
            contactHeader = headerFactory.createContactHeader(contactAddress);
            List<String> userAgentList = new ArrayList<String>();
            userAgentList.add("PUSU/0.1");
            userAgentHeader = headerFactory.createUserAgentHeader(userAgentList);

            // Seventy hops, the usual starting Max-Forwards value for SIP requests.
            maxForwards = headerFactory.createMaxForwardsHeader(70);
            contentTypeHeader = headerFactory.createContentTypeHeader("text", "xml");
            acceptHeader = headerFactory.createAcceptHeader("text", "xml");
            allowHeader = headerFactory.createAllowHeader("SUBSCRIBE");
        } catch (Exception e) {
            // Any failure while building the stack, factories, listening points or headers is
            // logged with its cause and rethrown as an IOException without it.
            logger.error("Problems initializing NIST-SIP", e);
            throw new IOException("Problems initializing NIST-SIP.");
        }

        logger.info("New SipHandler listens at: " + ip + ":" + port);
    }

    /**
     * Default constructor to make sure SipHandler is only created with port and IP set.
     */
    protected SipHandler() {
    }

    /**
     * Sends NOTIFY-message. Failures, error responses and time-outs are reported to the
     * listener.
     *
     * @param client
     *            client to notify, must not be null
     * @param body
     *            body to send in content-body, must not be null
     * @throws NullPointerException
     *             Accepts no null arguments
     */
    public void sendNotify(Client client, String body) throws NullPointerException {
        // Both checks happen before any shared header is touched.
        if (client == null || body == null) {
            throw new NullPointerException("Accepts no null arguments. One given.");
        }
        String address = client.getContact();
        String key = null;

        // Init headers. These fields are changed for every message.
        try {
            // The contact must parse as a SIP URI; other schemes fail the cast, which the catch
            // below turns into a processError call.
            SipURI toUri = (SipURI) addressFactory.createURI(address);
            toUri.setTransportParam("udp");
            CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(client.getOutboundCSeq(), "NOTIFY");
            // Mutates the shared From header, so this request carries the client's server tag as
            // the From tag.
            fromHeader.setTag(String.valueOf(client.getServerTag()));

            CallIdHeader callIdHeader = headerFactory.createCallIdHeader(client.getCallId());
            ToHeader toHeader = headerFactory.createToHeader(addressFactory
                    .createAddress(toUri), client.getTag());
            // z9hG4bK is the RFC 3261 branch cookie. The suffix is a hash of the client's tags,
            // contact, Call-ID, CSeq and expiry, so a new CSeq gives a new branch. The hash may be
            // negative, as in z9hG4bK-12345.
            String branchId = "z9hG4bK"
                    + (client.getTag() + client.getServerTag() + client.getContact()
                            + client.getCallId() + client.getOutboundCSeq() + client
                            .getExpires()).hashCode();
            // Rewrites the single shared Via entry, so the branch belongs to this request only
            // while it is being built.
            viaHeaders.get(0).setBranch(branchId);
            Request request = messageFactory.createRequest(toUri, Request.NOTIFY,
                    callIdHeader, cSeqHeader, fromHeader, toHeader, viaHeaders,
                    maxForwards, contentTypeHeader, body);

            request.addHeader(contactHeader);
            request.addHeader(userAgentHeader);

            // Seconds left on the subscription, rounded down and clamped at zero. With 30.4 s left
            // this gives 30 and an Active state with expires 30; with an expiry in the past it
            // gives 0 and a Terminated state.
            int expires = Math.max(0, (int) ((client.getExpires().getTime() - System
                    .currentTimeMillis()) / 1000));
            SubscriptionStateHeader ssh;
            // At zero the NOTIFY tells the client the subscription ended, with reason timeout.
            if (expires > 0) {
                ssh = headerFactory.createSubscriptionStateHeader("Active");
                ssh.setExpires(expires);
            } else {
                ssh = headerFactory.createSubscriptionStateHeader("Terminated");
                ssh.setReasonCode("timeout");
            }

            request.addHeader(ssh);
            request.addHeader(headerFactory.createEventHeader("presence"));

            // Same concatenation that processResponse rebuilds from the response's Call-ID, To
            // tag, From tag and CSeq number.
            key = client.getCallId() + client.getTag() + client.getServerTag()
                    + client.getOutboundCSeq();
            // Stored before sending, so a response that arrives quickly still finds its entry.
            notified.put(key, client);

            if (logger.isDebugEnabled()) {
                logger.debug("Sent following NOTIFY to " + key);
                logger.debug(request.toString());
            }

            // Only the UDP provider is used, matching the udp transport parameter and Via set
            // above.
            sipProviderUDP.sendRequest(request);
            // Scheduled only after a successful send. If sendRequest throws, the catch removes the
            // entry instead.
            timeOutTimer.schedule(new TimeOutTask(key), TIME_OUT);
        } catch (Exception e) {
            logger.warn("Problems sending NOTIFY to specified client.", e);
            // Failures are reported even when they happen before the key exists; key stays null in
            // that case, so no map entry is touched.
            if (sipEventListener != null)
                sipEventListener.processError(client);
            if (key != null) {
                notified.remove(key);
            }
        }
    }

    /**
     * Sets SipEventListener.
     *
     * @param listener
     */
    public void setListener(SipEventListener listener) {
        // Replaces any earlier listener; a null here makes later incoming requests fail when they
        // are handed over.
        sipEventListener = listener;
    }

    /**
     * Fires TIME_OUT ms after a NOTIFY is sent, and reports the client only if no final response
     * has removed the entry yet.
     */
    private class TimeOutTask extends TimerTask {
        private String key;

        private TimeOutTask(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            // The atomic remove makes this task and processResponse exclusive: whichever takes the
            // entry first decides whether an error is reported.
            Client client = notified.remove(key);
            if (client != null) {
                logger.info("Connection: " + key + " timed out.");
                try {
                    sipEventListener.processError(client);
                } catch (RuntimeException e) {
                    // Caught here, so that the timer thread lives on for the next NOTIFYs.
                    logger.error("Handling the time-out of " + key + " failed.", e);
                }
            }
        }
    }

    /**
     * Sends a SIP-response.
     *
     * @param request
     * @param status
     *            status code to be sent in response
     * @param expires
     *            Field called "Expires"
     * @param reason
     *            reason phrase of the response, or null for the default
     * @param serverTag
     *            Server tag, first sent in ToHeader
     */
    private void sendResponse(Request request, int status, int expires, String reason,
            String serverTag) {
        try {
            Response response = messageFactory.createResponse(status, request);
            ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
            // A fresh random tag from 0 to 9998 is used when the request carried no server tag,
            // for example an initial SUBSCRIBE or a non-SUBSCRIBE without one.
            if (serverTag == null) {
                serverTag = "" + ((int) (Math.random() * 9999));
            }
            to.setTag(serverTag);
            response.addHeader(acceptHeader);
            response.addHeader(allowHeader);
            ExpiresHeader expiresHeader = headerFactory.createExpiresHeader(expires);
            response.addHeader(expiresHeader);
            response.addHeader(headerFactory.createEventHeader("presence"));
            response.addHeader(userAgentHeader);
            if (reason != null)
                response.setReasonPhrase(reason);
            // A new server transaction is created for each response, so each request can be
            // answered only once through this path.
            ServerTransaction st = sipProviderUDP.getNewServerTransaction(request);

            logger.debug(response.toString());
            st.sendResponse(response);
        } catch (InvalidArgumentException e) {
            logger.error("Problems sending SIP-response.", e);
        } catch (ParseException e) {
            logger.error("Problems sending SIP-response.", e);
        } catch (SipException e) {
            logger.error("Problems sending SIP-response.", e);
        }
    }

    /**
     * The only SipResponse handed to the listener. It pairs the parsed Client with the original
     * request, so the listener can reply but cannot build arbitrary responses.
     */
    private class ResponseObject implements SipResponse {

        private Client client;

        private Request request;

        private int code;

        private String reason;

        private ResponseObject(Client client, Request request) {
            this.client = client;
            this.request = request;
            // Code 500 doubles as the marker for not set: send treats it that way, and setType
            // never assigns 500.
            this.code = 500;
            this.reason = "Internal server error";
        }

        /**
         * Sets response type.
         *
         * @param type
         *            Response type
         * @throws IllegalArgumentException
         *             Response type may not be null
         */
        public void setType(ResponseType type) throws IllegalArgumentException {
            if (type == null) {
                logger.error("Someone tried to set response type to null. Not good.");
                throw new IllegalArgumentException("Response type may not be null.");
            }
            // Each enum constant maps to a status code and a reason phrase. BAD_BODY and
            // NO_SUCH_FEED both give 400 and differ only in the phrase.
            switch (type) {
                case OK:
                    code = 200;
                    reason = "OK";
                    break;
                case BAD_BODY:
                    code = 400;
                    reason = "Malformed body";
                    break;
                case NO_SUCH_FEED:
                    code = 400;
                    reason = "No such feed";
                    break;
                case NO_SUCH_CLIENT:
                    code = 481;
                    reason = "Unknown client";
                    break;
                // Reached only by enum constants added without a case here.
                default:
                    logger.error("Bug: Unsupported SipResponse, defaulting to \"Internal server error\".");
                    throw new IllegalArgumentException(
                            "Response type added without changing me! Bad.");
            }
        }

        /**
         * Sends response. Acts according to value set previously with method
         * setType. If not initiated, sends default value "Internal server
         * error".
         *
         * @throws IllegalStateException
         *             if response type is not set
         */
        public void send() throws IllegalStateException {
            // When no type was set, a 500 with expires 0 is still sent so the client gets an
            // answer, and then the caller gets the exception.
            if (code == 500) {
                sendResponse(request, code, 0, reason, client.getServerTag() + "");
                throw new IllegalStateException("Response type not set");
            }
            // Same clamped seconds-left calculation as sendNotify; the value goes into the Expires
            // header of the response.
            int expires = Math.max(0, (int) ((client.getExpires().getTime() - System
                    .currentTimeMillis()) / 1000));
            // An initial SUBSCRIBE arrives without a server tag, so one from 0 to 99998 is
            // assigned here. The Client then carries it into later NOTIFYs and responses.
            if (client.getServerTag() == null) {
                client.setServerTag((int) (Math.random() * 99999));
                logger.error("Someone tried to send a SIP-response with null serverTag.");
            }
            sendResponse(request, code, expires, reason, client.getServerTag() + "");
        }
    }

    /**
     * Receives every JAIN-SIP event from both providers; only requests and responses lead to work,
     * and the other callbacks just log.
     */
    private class JainListener implements SipListener {

        public void processRequest(RequestEvent requestEvent) {
            logger.debug("Incoming request from client.");
            Request request = requestEvent.getRequest();
            logger.debug(request);

            // Check serverTag
            ToHeader toHeader = (ToHeader) request.getHeader("To");
            // Without a To header no response can be built, so the request is dropped silently.
            if (toHeader == null) {
                logger.warn("Client's request has no TO-header.");
                return;
            }
            // Null for an initial SUBSCRIBE; otherwise it must be the decimal integer this server
            // gave out earlier.
            String serverTag = toHeader.getTag();
            Integer realServerTag = null;
            if (serverTag != null) {
                try {
                    realServerTag = Integer.parseInt(serverTag);
                } catch (NumberFormatException e) {
                    logger.warn("Got non-numeric server tag from client.");
                    sendResponse(request, 481, 0, "Unknown tag in TO-header", serverTag);
                    return;
                }
                // Rejects tags that parse but do not round-trip. For example, 007 parses to 7, and
                // "7" does not equal "007", so the request gets a 481.
                if (!(realServerTag + "").equals(serverTag)) {
                    logger.warn("Got non-numeric server tag from client.");
                    sendResponse(request, 481, 0, "Unknown tag in TO-header", serverTag);
                    return;
                }
            }

            // Check request type.
            if (!(request.getMethod().equals(Request.SUBSCRIBE))) {
                logger
                        .warn("Client's request type not \"SUBSCRIBE\" but \""
                                + request.getMethod() + "\".");
                // 405 Method Not Allowed, sent with the Allow: SUBSCRIBE header added by
                // sendResponse.
                sendResponse(request, 405, 0, null, serverTag);
                return;
            }
            logger.debug("Request from client seems to be of valid type.");
            // Parse important information
            CallIdHeader callIdHeader = (CallIdHeader) request.getHeader("Call-ID");
            FromHeader fromHeader = (FromHeader) request.getHeader("From");
            ContactHeader contactHeader = (ContactHeader) request.getHeader("Contact");
            ExpiresHeader expiresHeader = (ExpiresHeader) request.getHeader("Expires");
            // Each of these headers feeds the Client below, so any missing one gets a 400 instead
            // of a partly built client.
            if (callIdHeader == null || fromHeader == null || contactHeader == null
                    || contactHeader.getAddress() == null
                    || contactHeader.getAddress().getURI() == null
                    || expiresHeader == null) {
                logger.warn("Client's SUBSCRIBE is missing a required header.");
                sendResponse(request, 400, 0, "Missing header", serverTag);
                return;
            }

            // Send info to listener in such form that it cannot change anything but
            // respond to it.
            Client client = new Client(realServerTag, fromHeader.getTag(), callIdHeader
                    .getCallId(), contactHeader.getAddress().getURI().toString(),
                    new Date(System.currentTimeMillis() + expiresHeader.getExpires()
                            * 1000L), 1);
            // The Client's expiry is now plus Expires seconds; multiplying by 1000L keeps large
            // Expires values from overflowing int. An Expires of 3600 gives an expiry 3,600,000 ms
            // ahead.
            SipResponse sr = new ResponseObject(client, request);
            // A SUBSCRIBE without a body reaches the listener as an empty string rather than null.
            byte[] contents = request.getRawContent();
            String contentString = "";
            if (contents != null) {
                contentString = new String(contents);
            }
            // The listener is called on the JAIN-SIP thread with no null check, so a listener must
            // be set before requests arrive.
            sipEventListener.processRequest(client, contentString, sr);
        }

        /**
         * Matches final responses to pending NOTIFYs through the notified map.
         */
        public void processResponse(ResponseEvent responseEvent) {
            logger.debug("Got response from client.");
            Response response = responseEvent.getResponse();
            logger.debug(response);

            int status = response.getStatusCode();
            // Ignore these.
            if (status >= 100 && status < 200)
                return;
            // Get info from response.
            CallIdHeader callIdHeader = (CallIdHeader) response.getHeader("Call-ID");
            FromHeader fromHeader = (FromHeader) response.getHeader("From");
            ToHeader toHeader = (ToHeader) response.getHeader("To");
            CSeqHeader cSeqHeader = (CSeqHeader) response.getHeader("CSeq");

            // Check if response is from a call initiated by Pusu. If so, remove from
            // pending notifications.
            String key = callIdHeader.getCallId() + toHeader.getTag()
                    + fromHeader.getTag() + cSeqHeader.getSeqNumber();
            // Removed for every final response, including 2xx, so the pending time-out task later
            // finds nothing and stays silent.
            Client client = notified.remove(key);

            // A success needs no further action once the entry is gone.
            if (status >= 200 && status < 300) {
                logger.debug("OK status code, " + status + ", from: " + key);
                return;
            }
            logger.info(status + ": " + response.getReasonPhrase()
                    + ", received from connection: " + key);
            // None when the NOTIFY is not one of ours, or timed out and was reported then.
            if (client != null)
                sipEventListener.processError(client);
        }

        /**
         * Request time-outs are handled by TimeOutTask, so the stack's own time-out event is only
         * logged.
         */
        public void processTimeout(TimeoutEvent timeoutEvent) {
            logger
                    .info("JAIN-SIP gave TimeoutEvent. Should not happen, nor cause problems.");
        }

        public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
            logger
                    .info("JAIN-SIP gave DialogTerminatedEvent. Should not happen, nor cause problems.");
        }

        /**
         * Transport errors reach nobody but the log; a pending NOTIFY is still reported by its
         * time-out task.
         */
        public void processIOException(IOExceptionEvent iOExceptionEvent) {
            logger
                    .error("JAIN-SIP gave IOExceptionEvent. Should not happen.");
        }

        /**
         * Called as each server or client transaction ends; no per-transaction state exists here
         * to clean up.
         */
        public void processTransactionTerminated(
                TransactionTerminatedEvent transactionTerminatedEvent) {
            logger
                    .debug("JAIN-SIP gave TransactionTerminatedEvent. Should not happen (but does), nor cause problems.");
        }
    }

    /**
     * Tear-down runs in a fixed order: timer, listeners, listening points, providers, then the
     * stack. An IOException from a failed step leaves every later step undone.
     */
    public void close() throws IOException {
        logger.info("Starting to close SipHandler.");
        // Cancelling first stops pending time-out tasks from calling a listener that is about to
        // be cleared.
        timeOutTimer.cancel();
        if (sipProviderTCP != null) {
            sipProviderTCP.removeSipListener(jainListener);
        }
        if (sipProviderUDP != null) {
            sipProviderUDP.removeSipListener(jainListener);
        }
        // lp walks the listening points; i counts failed delete attempts for the current one.
        int lp, i;
        if (sipProviderTCP != null) {
            ListeningPoint[] listeningPointsTCP = sipProviderTCP.getListeningPoints();
            for (lp = 0; lp < listeningPointsTCP.length; lp++) {
                i = 0;
                // Each listening point gets up to ten immediate tries while the stack reports it
                // still in use.
                while (i < 10) {
                    try {
                        sipStack.deleteListeningPoint(listeningPointsTCP[lp]);
                        sipProviderTCP.removeListeningPoint(listeningPointsTCP[lp]);
                        break;
                    } catch (ObjectInUseException e) {
                        i++;
                        logger.warn("Deleting TCP ListeningPoint failed. Try number: "
                                + i);
                    }
                }
                // i reaches 10 only when all ten tries threw ObjectInUseException, since a success
                // breaks out with i below 10.
                if (i == 10) {
                    logger.error("Could not close TCP ListeningPoint.");
                    throw new IOException("Could not close TCP ListeningPoint.");
                }
            }
        }
        // Same ten-try deletion as for TCP, for the UDP listening points.
        if (sipProviderUDP != null) {
            ListeningPoint[] listeningPointsUDP = sipProviderUDP.getListeningPoints();
            for (lp = 0; lp < listeningPointsUDP.length; lp++) {
                i = 0;
                while (i < 10) {
                    try {
                        sipStack.deleteListeningPoint(listeningPointsUDP[lp]);
                        sipProviderUDP.removeListeningPoint(listeningPointsUDP[lp]);
                        break;
                    } catch (ObjectInUseException e) {
                        i++;
                        logger.warn("Deleting UDP ListeningPoint failed. Try number: "
                                + i);
                    }
                }
                if (i == 10) {
                    logger.error("Could not close UDP ListeningPoint.");
                    throw new IOException("Could not close UDP ListeningPoint.");
                }
            }
        }
        // Providers can only be deleted once their listening points are gone, which is why this
        // comes after both loops.
        if (sipStack != null) {
            i = 0;
            while (i < 10) {
                try {
                    // Both providers are deleted in one try block, so if the UDP delete fails, the
                    // retry deletes the TCP provider again as well.
                    sipStack.deleteSipProvider(sipProviderTCP);
                    sipStack.deleteSipProvider(sipProviderUDP);
                    break;
                } catch (ObjectInUseException e) {
                    i++;
                    logger.warn("Deleting SipProvider failed. Try number: " + i);
                }
            }
            if (i == 10) {
                logger.error("Could not close SipProviders.");
                throw new IOException("Could not close SipProviders.");
            }
            // Stopped only after the providers are deleted, so the stack has nothing left
            // attached.
            sipStack.stop();
        }

        // Release references and call gc.
        sipStack = null;
        sipProviderTCP = null;
        sipProviderUDP = null;
        addressFactory = null;
        headerFactory = null;
        messageFactory = null;
        sipEventListener = null;
        // Dropping the references first lets the collector reclaim the stack objects; the gc call
        // itself is only a request.
        System.gc();
        logger.info("SipHandler closed.");
    }
}
