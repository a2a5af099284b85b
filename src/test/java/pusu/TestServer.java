package pusu;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pusu.data.PusuDatabase;
import pusu.fetcher.Collector;

/**
 * Test helper: the test database that test.sh makes (named by its PG* environment), and one
 * server that Starter starts, as main does, for all the tests of a run.
 */
public class TestServer {

	public static final String HOST = "127.0.0.1";

	/**
	 * -1 until the shared server has started; read and written only under the class lock.
	 */
	private static int sipPort = -1;

	/** Starts the shared server on first use, with min_send_interval set to one second. */
	public static synchronized int sipPort() throws Exception {
		if (sipPort < 0) {
			// Written before the start so that the server started here reads one second.
			update("UPDATE settings SET value = '1' WHERE name = 'min_send_interval'");
			int port = freePort();
			Starter.start(new String[] { config(port, true).getPath() });
			// Set only after start returns; a start that throws leaves -1, and the next call tries
			// again.
			sipPort = port;
		}
		return sipPort;
	}

	/** The shared server's collector. */
	public static Collector collector() throws Exception {
		sipPort();
		return Starter.collector;
	}

	/** A configuration file for the test database and the given SIP port. */
	public static File config(int port, boolean withHostIp) throws IOException {
		File file = File.createTempFile("pusu", ".properties");
		file.deleteOnExit();
		try (FileWriter w = new FileWriter(file)) {
			// Without hostIP the line is left out, which StarterTest uses. The database values
			// come from the PG* environment.
			w.write((withHostIp ? "hostIP=" + HOST + "\n" : "") + "port=" + port
					+ "\ndbUserName=" + env("PGUSER") + "\ndbPassword=" + env("PGPASSWORD")
					+ "\ndbName=" + env("PGDATABASE") + "\ndbAddress=" + env("PGHOST")
					+ "\ndbPort=" + env("PGPORT") + "\n");
		}
		return file;
	}

	public static PusuDatabase database() throws IOException {
		return new PusuDatabase(env("PGUSER"), env("PGPASSWORD"), env("PGDATABASE"),
				env("PGHOST"), Integer.parseInt(env("PGPORT")));
	}

	public static int freePort() throws IOException {
		// The socket is closed on return, so the port is free to bind but held by nobody.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Each call opens its own connection; JDBC commits each statement by default, so the running
	 * server sees the change at once.
	 */
	public static int update(String sql, Object... params) throws SQLException {
		try (Connection c = connect(); PreparedStatement stm = prepare(c, sql, params)) {
			return stm.executeUpdate();
		}
	}

	/** The first column of the query's rows, as text. */
	public static List<String> column(String sql, Object... params) throws SQLException {
		List<String> values = new ArrayList<String>();
		try (Connection c = connect(); PreparedStatement stm = prepare(c, sql, params);
				ResultSet rs = stm.executeQuery()) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	/** The text of each node that the XPath expression selects in the XML document. */
	public static List<String> xpath(String xml, String expression) throws Exception {
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(expression,
				DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(xml))), XPathConstants.NODESET);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			values.add(nodes.item(i).getTextContent().trim());
		}
		return values;
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://" + env("PGHOST") + ":"
				+ env("PGPORT") + "/" + env("PGDATABASE"), env("PGUSER"), env("PGPASSWORD"));
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... params)
			throws SQLException {
		PreparedStatement stm = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters count from 1; values bind to the '?' marks in order.
			stm.setObject(i + 1, params[i]);
		}
		return stm;
	}

	private static String env(String name) {
		String value = System.getenv(name);
		if (value == null) {
			throw new IllegalStateException(name + " is not set: run the tests with ./test.sh");
		}
		return value;
	}
}
