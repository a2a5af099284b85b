/*
 * Runs pusu.Starter as a separate java process with a temporary configuration, and reads its
 * merged output line by line to tell when it has started and when it has shut down. The first test
 * talks to that process through SipClient and then stops it with SIGTERM. The second test expects
 * startup to fail without hostIP. The third test runs in this JVM against the shared server and
 * calls the private updateLogLevel by reflection.
 */
package pusu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Level;
import org.junit.Test;

/** The start job: pusu.Starter run as a program, in a JVM of its own, and its log level timer. */
public class StarterTest {

	private static Process start(File config) throws IOException {
		// The child uses the same java binary and classpath as the test. Merging stderr lets one
		// reader see every log line.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "pusu.Starter", config.getPath())
				.redirectErrorStream(true).start();
	}

	@Test(timeout = 60000)
	public void serverAnswersAndItsShutdownHookClosesEverything() throws Exception {
		int port = TestServer.freePort();
		Process server = start(TestServer.config(port, true));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		StringBuilder log = new StringBuilder();
		String line;
		// The "Setting up timer" line marks the end of startup, and earlier lines are kept for the
		// failure message. If output ends first, line is null and the assertion fails with the log
		// shown.
		while ((line = out.readLine()) != null && !line.contains("Setting up timer")) {
			log.append(line).append('\n');
		}
		assertNotNull(log.toString(), line);

		SipClient client = new SipClient(port);
		try {
			// The status code is the second token, so "SIP/2.0 405 …" gives "405".
			assertEquals("405", client.request("OPTIONS", null, 60, "").startLine.split(" ")[1]);
		} finally {
			client.close();
		}

		server.toHandle().destroy(); // SIGTERM: the JVM runs the shutdown hooks
		while ((line = out.readLine()) != null && !line.contains("SipHandler closed.")) {
			log.append(line).append('\n');
		}
		assertNotNull(log.toString(), line);
		assertTrue(log.toString(), log.indexOf("Collector shutdown complete.") >= 0);
		// Binding the same port succeeds only once the server has released its UDP socket.
		new DatagramSocket(port, InetAddress.getByName(TestServer.HOST)).close();
		server.waitFor();
	}

	@Test(timeout = 60000)
	public void configurationWithoutHostIpEndsStartBeforeBinding() throws Exception {
		Process server = start(TestServer.config(TestServer.freePort(), false));
		// This read returns only after the process closes its output, which here means it has
		// exited.
		String log = new String(server.getInputStream().readAllBytes());
		assertEquals(1, server.waitFor());
		assertTrue(log, log.contains("Parameter \"hostIP\" not found"));
		// The absence of "listens at" shows that the server never bound its port.
		assertFalse(log, log.contains("listens at"));
	}

	@Test
	public void logLevelIsReadAgainFromTheDatabase() throws Exception {
		// This starts the shared server in this JVM, so Starter and its logger are set up.
		TestServer.sipPort();
		Method reread = Starter.class.getDeclaredMethod("updateLogLevel");
		reread.setAccessible(true);
		TestServer.update("UPDATE settings SET value = 'error' WHERE name = 'logging_level'");
		try {
			reread.invoke(null);
			assertEquals(Level.ERROR, Starter.logger.getLevel());
		} finally {
			// The finally block restores info and rereads it, so later tests keep that level.
			TestServer.update("UPDATE settings SET value = 'info' WHERE name = 'logging_level'");
			reread.invoke(null);
		}
	}
}
