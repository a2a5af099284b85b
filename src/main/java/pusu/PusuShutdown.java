/*
 * Shutdown hook thread that closes the collector and then the SIP handler when the JVM exits,
 * logging a warning if closing fails.
 */
package pusu;

import java.io.IOException;

import org.apache.log4j.Logger;

import pusu.communicator.SipHandler;
import pusu.fetcher.Collector;

class PusuShutdown extends Thread {
	
	Collector collector = null;
	Logger logger = null;
	SipHandler sipHandler = null;
	
	protected PusuShutdown(Collector collector, Logger logger, SipHandler sipHandler) {
		this.collector = collector;
		this.logger = logger;
		this.sipHandler = sipHandler;
	}
	
	@Override
	public void run() {
		try {
			// If this close throws IOException, sipHandler.close() below is skipped.
			collector.close();
			sipHandler.close();
		} catch (IOException ioe) {
			logger.warn("Could not shut Collector or SipHandler down properly");
		}
	}
}
