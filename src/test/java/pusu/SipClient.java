/*
 * Sends SIP text from a UDP socket bound to an ephemeral local port and waits for the server's
 * replies. Every request is built by text, which keeps one Call-ID for the client's whole life and
 * a CSeq that grows by one per request. request sends and then reads datagrams until a response
 * arrives, queueing any NOTIFYs it meets, and nextNotify drains that queue before it reads the
 * socket again. receive answers each NOTIFY as it arrives, using the code held in answer.
 */
package pusu;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: a SIP client that speaks SIP text over a UDP socket of its own (a SUBSCRIBE may
 * also go over TCP), in one call, and answers each NOTIFY with the status code in
 * {@link #answer} (none when it is 0).
 */
public class SipClient implements Closeable {

	/** A received request or response. */
	public static class Message {
		public final String startLine;
		public final String body;
		private final Map<String, String> headers = new HashMap<String, String>();

		/**
		 * The text must contain a blank line ("\r\n\r\n"), and each header line must contain a
		 * colon. A header is split only at its first colon, so "Contact: <sip:a@h:5060>" keeps the
		 * whole URI as its value. Names are lowercased, and a repeated header keeps only its last
		 * value.
		 */
		Message(String text) {
			int end = text.indexOf("\r\n\r\n");
			String[] lines = text.substring(0, end).split("\r\n");
			startLine = lines[0];
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				headers.put(lines[i].substring(0, colon).trim().toLowerCase(),
						lines[i].substring(colon + 1).trim());
			}
			// The body is everything after the blank line, and Content-Length is not consulted.
			body = text.substring(end + 4);
		}

		public String header(String name) {
			return headers.get(name.toLowerCase());
		}

		/** The tag of the From or To header. */
		public String tag(String name) {
			// The named header must be present. The tag ends at ';', '>' or whitespace, so
			// "<sip:PUSU@h:5060>;tag=42" gives "42".
			Matcher m = Pattern.compile(";tag=([^;>\\s]+)").matcher(header(name));
			return m.find() ? m.group(1) : null;
		}
	}

	/**
	 * The field is volatile because a test thread sets it while receive reads it. For example, 500
	 * makes the client reply "SIP/2.0 500 Answer".
	 */
	public volatile int answer = 200;

	private final DatagramSocket socket;
	private final int serverPort;
	/**
	 * Every request shares this Call-ID, and its first eight characters are also the From tag.
	 */
	private final String callId = UUID.randomUUID().toString();
	/**
	 * From and Contact carry the socket's real port, so the server can reach this socket.
	 */
	private final String me;
	/**
	 * The counter is incremented before use, so the first request has CSeq 1.
	 */
	private int cseq = 0;
	private final Queue<Message> notifies = new ArrayDeque<Message>();

	public SipClient(int serverPort) throws IOException {
		socket = new DatagramSocket(0, InetAddress.getByName(TestServer.HOST));
		this.serverPort = serverPort;
		me = "sip:client@" + TestServer.HOST + ":" + socket.getLocalPort();
	}

	public Message subscribe(String serverTag, int expires, String body) throws IOException {
		return request("SUBSCRIBE", serverTag, expires, body);
	}

	/** Sends a request and returns its response; NOTIFYs that come first are kept. */
	public Message request(String method, String serverTag, int expires, String body)
			throws IOException {
		send(text(method, serverTag, expires, body, "UDP"));
		Message m;
		// Each datagram that is not a response is queued for nextNotify; it has already been
		// answered by receive. The 5 s limit applies per datagram, so NOTIFYs that keep arriving
		// extend the wait.
		while ((m = receive(5000)) != null && !m.startLine.startsWith("SIP/2.0")) {
			notifies.add(m);
		}
		if (m == null) {
			throw new SocketTimeoutException("No answer to " + method);
		}
		return m;
	}

	/** Sends a SUBSCRIBE over a TCP connection of its own and returns the response on it. */
	public Message subscribeOverTcp(String serverTag, int expires, String body)
			throws IOException {
		// The connection is closed once the response is read. Later NOTIFYs are looked for on the
		// UDP socket through nextNotify.
		try (Socket tcp = new Socket(TestServer.HOST, serverPort)) {
			tcp.setSoTimeout(5000);
			tcp.getOutputStream().write(
					text("SUBSCRIBE", serverTag, expires, body, "TCP").getBytes(UTF_8));
			StringBuilder response = new StringBuilder();
			byte[] buffer = new byte[65536];
			// Reading stops as soon as the end of the headers has arrived, and the Message is
			// parsed from whatever has been read by then.
			while (response.indexOf("\r\n\r\n") < 0) {
				int n = tcp.getInputStream().read(buffer);
				// -1 means the server closed the connection before the headers were complete.
				if (n < 0) {
					throw new IOException("No answer to SUBSCRIBE over TCP");
				}
				response.append(new String(buffer, 0, n, UTF_8));
			}
			return new Message(response.toString());
		}
	}

	private String text(String method, String serverTag, int expires, String body,
			String transport) {
		String server = "sip:PUSU@" + TestServer.HOST + ":" + serverPort;
		// Via names the transport but always the UDP socket's port. The branch is new for each
		// request and starts with the RFC 3261 cookie z9hG4bK. The To tag is added only for a
		// known server tag, as in a refresh. Content-Length counts UTF-8 bytes, so "é" counts as
		// 2.
		return method + " " + server + " SIP/2.0\r\nVia: SIP/2.0/" + transport + " "
				+ TestServer.HOST + ":" + socket.getLocalPort() + ";branch=z9hG4bK"
				+ UUID.randomUUID()
				+ "\r\nMax-Forwards: 70\r\nFrom: <" + me + ">;tag=" + callId.substring(0, 8)
				+ "\r\nTo: <" + server + ">" + (serverTag == null ? "" : ";tag=" + serverTag)
				+ "\r\nCall-ID: " + callId + "\r\nCSeq: " + (++cseq) + " " + method
				+ "\r\nContact: <" + me + ">\r\nEvent: presence\r\nExpires: " + expires
				+ "\r\nContent-Type: text/xml\r\nContent-Length: " + body.getBytes(UTF_8).length
				+ "\r\n\r\n" + body;
	}

	/** The next NOTIFY, or null if none comes within the given time. */
	public Message nextNotify(int millis) throws IOException {
		// Queued NOTIFYs come first. Otherwise the next datagram is returned, whatever it is.
		return notifies.isEmpty() ? receive(millis) : notifies.poll();
	}

	private Message receive(int millis) throws IOException {
		// The 64 KiB buffer holds any UDP datagram.
		byte[] buffer = new byte[65536];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		// A timeout of 0 would make the socket wait forever.
		socket.setSoTimeout(millis);
		try {
			socket.receive(packet);
		} catch (SocketTimeoutException e) {
			return null;
		}
		Message m = new Message(new String(buffer, 0, packet.getLength(), UTF_8));
		// The reply copies Via, From, To, Call-ID and CSeq from the NOTIFY so that it matches that
		// transaction.
		if (answer != 0 && m.startLine.startsWith("NOTIFY")) {
			send("SIP/2.0 " + answer + " Answer\r\nVia: " + m.header("Via") + "\r\nFrom: " + m.header("From")
					+ "\r\nTo: " + m.header("To") + "\r\nCall-ID: " + m.header("Call-ID")
					+ "\r\nCSeq: " + m.header("CSeq") + "\r\nContent-Length: 0\r\n\r\n");
		}
		return m;
	}

	/**
	 * Every datagram goes to the server's port on HOST.
	 */
	private void send(String text) throws IOException {
		byte[] data = text.getBytes(UTF_8);
		socket.send(new DatagramPacket(data, data.length,
				InetAddress.getByName(TestServer.HOST), serverPort));
	}

	@Override
	public void close() {
		socket.close();
	}
}
