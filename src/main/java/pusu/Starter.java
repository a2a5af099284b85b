/*
 * Boots the server from a properties file named by the first command-line argument, building its
 * parts in a fixed dependency order: SIP interface, database, log level, notifier, request handler
 * and collector. Each step logs a fatal message and rethrows on failure, and main turns any such
 * exception into exit status 1. Settings live in the static properties object, which
 * readPreferences fills once. The static logger is the log4j root logger, whose level
 * updateLogLevel sets from a database setting. Once everything is built, a shutdown hook is
 * registered and a timer keeps re-reading the log level.
 */
package pusu;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import pusu.communicator.Notifier;
import pusu.communicator.RequestHandler;
import pusu.communicator.SipHandler;
import pusu.data.PusuDatabase;
import pusu.fetcher.Collector;

public class Starter {
	
	private static Properties properties = new Properties();
	
	static Logger logger = Logger.getRootLogger();
	
	static SipHandler sipHandler;
	static PusuDatabase DB = null;
	static Notifier notifier;
	static Collector collector;
	static RequestHandler reqHandler;
	
	private static Timer updateTimer;
	/**
	 * 1000 * 60 * 10 = 600000 ms, so the first timed log-level refresh comes ten minutes after
	 * startup.
	 */
	private static final int TIMER_INITIAL_DELAY = 1000 * 60 * 10;
	/**
	 * 1000 * 60 * 1 = 60000 ms between later log-level refreshes.
	 */
	private static final int TIMER_INTERVAL = 1000 * 60 * 1;
	
	public static void main(String[] args) {
		try {
			// Runtime exceptions such as IllegalArgumentException and NullPointerException land
			// here too, so every startup failure ends the process with status 1.
			start(args);
		} catch (Exception e) {
			logger.fatal("Pusu failed to start properly.");
			System.exit(1);
		}
	}
	
	public static void start(String[] args) throws IOException {
		// Gives the root logger a console appender before any settings are read, so the startup
		// messages below are printed even when log4j.properties is missing.
		BasicConfigurator.configure();
		
		logger.info("Starting up...");
		
		// First read the PusuDatabase preferences from file, then initialize the DB itself
		logger.info("Trying to read preferences from a configuration file...");
		File preferenceFile = null;
		// With no arguments this IllegalArgumentException reaches main, which exits with status 1.
		if ( (args.length) == 0 )
			throw	new IllegalArgumentException("No configuration file given as an argument");
		
		try {
			preferenceFile = new File(args[0]);
		} catch ( NullPointerException ne ){
			logger.fatal("Could not read given configuration file: " + ne);
			throw ne;
		}
		
		// read preferences from given file
		try {
			readPreferences(preferenceFile);
		} catch (IOException e) {
			logger.fatal("Could not read preferences: " + e);
			throw e;
		}
		
		// Log4j configuration
		logger.info("Configuring log4j...");
		// The value is a path to a log4j configuration file, applied on top of the basic
		// configuration.
		String l4jProp = properties.getProperty("log4j.properties");
		if (l4jProp == null) {
			logger.warn("Parameter log4j.properties not found in the configuration file! Continuing with a basic configuration");
		} else {
			PropertyConfigurator.configure(l4jProp);
		}
		
		// Create a sipHandler to be used with active operation
		logger.info("Initializing the SIP interface...");
		String myIp = properties.getProperty("hostIP");
		int myPort = -1;
		if (myIp == null) {
			logger.fatal("Parameter \"hostIP\" not found in the configuration file!Check your preferences!");
			throw (new IllegalArgumentException());
		}
		try {
			// A missing "port" makes getProperty return null, and parseInt(null) also throws
			// NumberFormatException, so a missing port and a malformed port both end up here.
			myPort = Integer.parseInt(properties.getProperty("port"));
		} catch (NumberFormatException nfe) {
			logger.fatal("Could not read parameter \"port\" from the configuration file! Check your preferences!");
			throw (nfe);
		}
		logger.info("Using IP " + myIp + " and port " + myPort);
		
		try {
			// The SIP interface is created before the database; the notifier and request handler
			// later both take this instance.
			sipHandler = new SipHandler(myIp, myPort);
		} catch (IllegalArgumentException ie) {
			logger.fatal("Invalid port! Check your preferences!");
			throw (ie);
		} catch (IOException ie) {
			logger.fatal("Could not initialize the SIP interface. False IP in preferences or port in use?");
			throw (ie);
		}

		// Create PusuDatabase to be used with active operation
		logger.info("Initializing database...");

		String dbUser = properties.getProperty("dbUserName");
		String dbPasswd = properties.getProperty("dbPassword");
		String dbName = properties.getProperty("dbName");
		if (dbUser == null) {
			logger.fatal("Could not read parameter \"dbUserName\" from the configuration file! Check your preferences!");
			throw (new IllegalArgumentException());
		} 
		
		if (dbPasswd == null) {
			logger.fatal("Could not read parameter \"dbPassword\" from the configuration file! Check your preferences!");
			throw (new IllegalArgumentException());
		}
		
		if (dbName == null) {
			logger.fatal("Could not read parameter \"dbName\" from the configuration file! Check your preferences!");
			throw (new IllegalArgumentException());
		}
		
		String dbAddress = properties.getProperty("dbAddress");
		String dbPort = properties.getProperty("dbPort");
		try {
			// Selects a constructor: address without port uses the four-argument form, no address
			// uses the three-argument form (a dbPort set without dbAddress is then ignored), and
			// both set uses the five-argument form. Example: dbAddress unset and dbPort "5432"
			// calls the three-argument constructor.
			if (dbAddress != null && dbPort == null) {
				DB = new PusuDatabase(dbUser, dbPasswd, dbName, dbAddress);
			} else if (dbAddress == null) { 
				DB = new PusuDatabase(dbUser, dbPasswd, dbName);
			} else {
				int dbPortInt = -1;
				try {
					dbPortInt = Integer.parseInt(dbPort);
				} catch (NumberFormatException nfe) {
					logger.fatal("Could not read parameter \"dbPort\" from the configuration file! Check your preferences!");
					throw(nfe);
				}
				DB = new PusuDatabase(dbUser, dbPasswd, dbName, dbAddress, dbPortInt);
			}
		} catch (ConnectException ce) {
			logger.fatal("Could not connect to database: " + ce);
			throw(ce);
		} catch (IllegalArgumentException iae) {
			// NumberFormatException extends IllegalArgumentException, so a non-numeric dbPort
			// rethrown above is caught here too and logs this message as well.
			logger.fatal("Invalid database port! Check your preferences!");
			throw(iae);
		}
		
		// Read logging level from database
		logger.info("Reading log level from the database...");
		try {
			// Must run after DB is assigned, since updateLogLevel reads the setting through DB.
			updateLogLevel();
		} catch (NullPointerException ne) {
			logger.error("Could not read logging level from the DB: " + ne);
			throw ne;
		}
		
		// Create notifier
		logger.info("Initializing notifier...");
		try {
			// The notifier is built before the request handler because the request handler's
			// constructor takes it.
			notifier = new Notifier(sipHandler, DB);
		} catch (NullPointerException ne) {
			logger.fatal("Could not initialize notifier");
			throw ne;
		}
		
		// Create RequestHandler
		logger.info("Initializing RequestHandler...");
		try {
			reqHandler = new RequestHandler(sipHandler, DB, notifier);
		} catch (NullPointerException ne) {
			logger.fatal("Could not initialize requesthandler");
			throw ne;
		}
		
		// Create Collector
		logger.info("Initializing collector...");
		try {
			collector = new Collector(DB);
		} catch (NullPointerException ne) {
			logger.fatal("Could not initialize collector");
			throw ne;
		}
		
		//register shutdownHooks every component
		logger.info("Registering shutdown hooks...");
		// Registered only after every part is built, so if startup fails earlier, main exits
		// without this hook.
		PusuShutdown sh = new PusuShutdown(collector, logger, sipHandler);
		Runtime.getRuntime().addShutdownHook(sh);
		
		// And finally set a timer that periodically re-reads the log level from the database
		logger.info("Setting up timer for monitoring log levels...");
		updateTimer = new Timer();
		TimerTask t = new TimerTask() {
			public void run() {
				try {
					updateLogLevel();
				} catch (RuntimeException e) {
					// Caught here, so that the timer thread lives on to the next run.
					logger.error("Could not read logging level from the DB: " + e);
				}
			}
		};
		
		try {
			// First run after TIMER_INITIAL_DELAY, then every TIMER_INTERVAL; a failure to
			// schedule only logs a warning and startup still completes.
			updateTimer.schedule(t, TIMER_INITIAL_DELAY, TIMER_INTERVAL);
		} catch (Exception e) {
			logger.warn("Could not schedule log level updates: " + e);
		}
	}
	
	// Opens and loads a property file for PusuDatabase preferences
	private static void readPreferences(File preferenceFile) throws IOException {
		// try-with-resources closes the stream even when load fails; the keys go into the shared
		// static properties object.
		try (FileInputStream fr = new FileInputStream(preferenceFile)) {
			properties.load(fr);
		}
	}
	
	private static void updateLogLevel() {
		String logLevel = "";
		try {
			logLevel = DB.getServerSetting(PusuDatabase.ServerSetting.LOGGING_LEVEL);
		} catch (NullPointerException ne) {
			throw ne;
		}
		
		// Matching is case-insensitive, so "Warn" sets WARN. The literal is the receiver, so a
		// null setting causes no exception, and null or any unrecognised value leaves the current
		// level unchanged.
		if ("debug".equalsIgnoreCase(logLevel))	{
			logger.setLevel(Level.DEBUG);
		} else	if ("info".equalsIgnoreCase(logLevel)) {
			logger.setLevel(Level.INFO);
		} else 	if ("error".equalsIgnoreCase(logLevel)) { 
			logger.setLevel(Level.ERROR);
		} else if ("fatal".equalsIgnoreCase(logLevel)) { 
			logger.setLevel(Level.FATAL);
		} else if ("warn".equalsIgnoreCase(logLevel)) {
			logger.setLevel(Level.WARN);
		}
	}
}
