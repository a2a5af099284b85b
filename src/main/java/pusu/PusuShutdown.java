package pusu;

import java.io.IOException;

import org.apache.log4j.Logger;

import pusu.communicator.SipHandler;
import pusu.fetcher.Collector;

/**
 * Shutdown hook registered by Starter; closes the collector before the SIP handler, and an
 * IOException from the first close skips the second.
 */
class PusuShutdown extends Thread {
	
	Collector c = null;
	Logger l = null;
	SipHandler sh = null;
	
	protected PusuShutdown(Collector c, Logger l, SipHandler sh) {
		this.c = c;
		this.l = l;
		this.sh = sh;
	}
	
	@Override
	public void run() {
		try {
			c.close();
			sh.close();
		} catch (IOException ioe) {
			l.warn("Could not shut Collector or SipHandler down properly");
		}
	}
}
