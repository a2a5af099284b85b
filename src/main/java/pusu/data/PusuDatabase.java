package pusu.data;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import pusu.communicator.SubscriptionInfo;

/**
 * Responsible for reading and updating the database.
 *
 */
public class PusuDatabase {

	/**
	 * Status strings as stored in feeds.status; only OK feeds are listed by getFeedList.
	 */
	public enum FeedStatus {
		OK ("ok"),
		TIMEOUT ("timeout"),
		NOT_FOUND ("not found"),
		ERROR ("error"),
		NOT_YET_UPDATED("not yet updated");
		private String status;
		FeedStatus(String status) {
			this.status = status;
		}
		public String getStatus() {
			return status;
		}
	}

	/**
	 * Keys of rows in the settings table, read through getServerSetting.
	 */
	public enum ServerSetting {
		LOGGING_LEVEL ("logging_level"),
		MAX_ITEMS ("max_items"),
		MIN_SEND_INTERVAL ("min_send_interval"),
		SERVER_FEED_NAME ("server_feed_name");
		private String setting;
		ServerSetting(String setting) {
			this.setting = setting;
		}
		public String getSetting() {
			return setting;
		}
	}
	
	private String dbAddress;
	private String dbUser;
	private String dbPasswd;
	
	private static final Logger logger = Logger.getLogger(PusuDatabase.class);

	/**
	 * Initializes the database. The database is assumed to reside in the same
	 * server as Pusu and is accessible through port 5432.
	 * @param username The username used in database login
	 * @param password The users password for database login
	 * @param dbName The name of the database to be connected to
	 */
	public PusuDatabase(String username, String password, String dbName)
			throws ConnectException {
		// Defaults the server to localhost; the port default comes from the next constructor.
		this(username, password, dbName, "localhost");
	}

	/**
	 * Initializes the database. The database is assumed to be accessible through
	 * port 5432.
	 * @param username The username used in database login
	 * @param password The users password for database login
	 * @param dbName The name of the database to be connected to
	 * @param serverAddr
	 * @throws ConnectException Thrown if connecting to the database server failed
	 */
	public PusuDatabase(String username, String password, String dbName, String serverAddr)
	throws ConnectException {
		// Defaults to PostgreSQL's standard port, 5432.
		this(username, password, dbName, serverAddr, 5432);
	}

	/**
	 * Initializes the database.
	 * @param username The username used in database login
	 * @param password The users password for database login
	 * @param dbName The name of the database to be connected to
	 * @param serverAddr
	 * @param port
	 * @throws ConnectException Thrown if connecting to the database server failed
	 * @throws IllegalArgumentException Thrown if the port number is not between
	 * 								    0 and 65535
	 * @throws NullPointerException If any of the parameters is null
	 */
	public PusuDatabase(String username, String password, String dbName, String serverAddr, int port)
			throws ConnectException, IllegalArgumentException {
		logger.info("PusuDatabase initializing...");

		// Ports outside 0 to 65535 are rejected before anything is stored.
		if (port < 0 || port > 65535) {
			logger.error("Invalid port number ("+port+") given to PusuDatabase.");
			throw new IllegalArgumentException("Invalid port number");
		}
		if (username == null || password == null || dbName == null
				|| serverAddr == null) {
			throw new NullPointerException();
		}

		dbAddress = "jdbc:postgresql://"+serverAddr+":"+port+"/"+dbName;
		dbUser = username;
		dbPasswd = password;

		logger.info("Testing connection...");
		// The constructor fails with ConnectException if a test connection cannot be opened, so a
		// constructed instance has reached the server at least once.
		testConnection();
		logger.info("PusuDatabase initialized.");
	}

	/**
	 * Creates an instance with no address or credentials, so connect() has nothing to connect with
	 * until those fields are set.
	 */
	protected PusuDatabase() {}

	/**
	 * Deletes the corresponding client entry from the database.
	 * The responsibility of getting the correct server tag, outbound
	 * cseq, etc. is on the client.
	 * @param client The client to delete
	 * @return Client with update outbound_cseq
	 */
	public Client deleteClient(Client client) {
		//thread safety can not be guaranteed
		if (client.getServerTag() == null) {
			return client;
		}
		Connection connection = connect();
		PreparedStatement stm = null;
		ResultSet rs = null;
		try {
			stm = connection.prepareStatement(
					"SELECT outbound_cseq FROM clients WHERE server_tag = ?");
			stm.setInt(1, client.getServerTag());
			rs = stm.executeQuery();
			if (!rs.next()) {
				//there is no such client
				return client;
			}
			// The outbound_cseq is read before deleting, because the returned Client must carry
			// the stored value rather than the caller's copy.
			int realOutBoundCseq = rs.getInt("outbound_cseq");

			// The delete matches call_id and tag as well as server_tag, so a caller with the right
			// server tag but a different dialog deletes nothing.
			stm = connection.prepareStatement(
					"DELETE FROM clients WHERE server_tag = ? AND call_id = ? AND tag = ?");
			stm.setInt(1, client.getServerTag());
			stm.setString(2, client.getCallId());
			stm.setString(3, client.getTag());
			int affected = stm.executeUpdate();
			// Zero or several affected rows return the caller's client unchanged, with its own
			// cseq.
			if (affected != 1) {
				//something went wrong
				return client;
			}
			logger.info("Client "+client.getContact()+" deleted");
			return new Client(client.getServerTag(),
					client.getTag(),
					client.getCallId(),
					client.getContact(),
					client.getExpires(),
					realOutBoundCseq);
		} catch (SQLException e) {
			logger.fatal("SQL Error", e);
			throw new RuntimeException(e);
		} finally {
			closeStatementAndResultset(stm, rs);
			closeConnection(connection);
		}
	}

	/**
	 * Updates the subscriptions to the feeds. If the client does not
	 * exist in the database it will be added.
	 * @param client The client with new or updated subscriptions
	 * @param subscriptions The subscription information from the NOTIFY
	 * 			            body of the client
	 * @throws NoSuchClientException Thrown if the client tried to update
	 * 			                     but the client does not exist
	 * @throws FeedNotFoundException Thrown if tried to subscribe to a feed
	 * 								 that is not registered to Pusu
	 */
	public void updateSubscriptions(Client client, Collection<SubscriptionInfo> subscriptions)
	throws FeedNotFoundException, NoSuchClientException {
		Connection connection = connect();
		PreparedStatement stm = null;
		ResultSet rset = null;
		try {
			// One transaction: it is committed at the end, and on any failure the connection is
			// closed with it open, which rolls back every change made here.
			connection.setAutoCommit(false);
			// A null server tag marks a client not yet stored; a non-null one must match an
			// unexpired row.
			boolean clientExists = client.getServerTag() != null;
			if (clientExists) {
				// 'client' is an existing client, update subscriptions
				// ensure it is in the database
				stm = connection.prepareStatement(
						"SELECT server_tag FROM clients WHERE server_tag = ? AND"
						+" call_id = ? AND tag = ? AND expires > LOCALTIMESTAMP(0)");
				stm.setInt(1, client.getServerTag());
				stm.setString(2, client.getCallId());
				stm.setString(3, client.getTag());
				rset = stm.executeQuery();
				if (!rset.next()) {
					throw new NoSuchClientException();
				}

				//get current subscription list
				stm = connection.prepareStatement("SELECT id, feed FROM subscriptions"
												 +" WHERE client = ?");
				stm.setInt(1, client.getServerTag());
				rset = stm.executeQuery();

				//subscriptions that already exist
				HashMap<Integer, SubscriptionInfo> toBeUpdated = new HashMap<Integer, SubscriptionInfo>();
				//new subscriptions
				LinkedList<SubscriptionInfo> toBeAdded = new LinkedList<SubscriptionInfo>();
				HashMap<String, Integer> currentSubscriptions = new HashMap<String, Integer>();
				HashSet<String> toBeSubscribed = new HashSet<String>();

				//go through the current subscriptions
				while (rset.next()) {
					currentSubscriptions.put(rset.getString("feed"),rset.getInt("id"));

				}
				//go through the new subscription list
				for (SubscriptionInfo si : subscriptions) {
					String name = si.getFeedName();
					// When a feed name appears more than once, only its first SubscriptionInfo is
					// used.
					if (toBeSubscribed.contains(name)) {
						//if a name is found twice take only one from it
						continue;
					} else {
						toBeSubscribed.add(name);
					}
					// Matched names are removed from currentSubscriptions, so whatever remains
					// afterwards is exactly the set of subscriptions to delete.
					if (currentSubscriptions.containsKey(name)) {
						toBeUpdated.put(currentSubscriptions.get(name),si);
						currentSubscriptions.remove(name);
					} else {
						toBeAdded.add(si);
					}
				}
				//do the update
				stm = connection.prepareStatement("INSERT INTO subscriptions"
								+" (min_interval, since, until, max_items, articles_from, type,"
								+"  client, feed, last_sent_time)"
								+" VALUES (?, ?, ?, ?, ?, ?, ?, ?, LOCALTIMESTAMP(0))");
				for (SubscriptionInfo si : toBeAdded) {
					stm.setInt(1, si.getMinInterval());
					stm.setTimestamp(2, new Timestamp(si.getSince().getTime()));
					Date until = si.getUntil();
					if (until == null) {
						stm.setNull(3, Types.TIMESTAMP);						
					} else {
						stm.setTimestamp(3, new Timestamp(until.getTime()));
					}
					stm.setInt(4, si.getMaxItems());
					stm.setString(5, si.getItemsFrom().getDirection());
					stm.setString(6, si.getFeedType().getFeedType());
					stm.setInt(7, client.getServerTag());
					stm.setString(8, si.getFeedName());
					stm.executeUpdate();
				}
				//delete no longer needed subscriptions
				stm = connection.prepareStatement("DELETE FROM subscriptions WHERE id = ?");
				Set<String> keys = currentSubscriptions.keySet();
				for (String key : keys) {
					stm.setInt(1, currentSubscriptions.get(key));
					stm.executeUpdate();
				}
				//update the rest
				stm = connection.prepareStatement(
						"UPDATE subscriptions SET min_interval = ?, since = ?,"
						+" until = ?, max_items = ?, articles_from = ?, type = ? WHERE id = ?");

				Set<Integer> updateKeys = toBeUpdated.keySet();
				for (int key : updateKeys) {
					SubscriptionInfo si = toBeUpdated.get(key);
					stm.setInt(1, si.getMinInterval());
					stm.setTimestamp(2, new Timestamp(si.getSince().getTime()));
					Date until = si.getUntil();
					if (until == null) {
						stm.setNull(3, Types.TIMESTAMP);
					} else {
						stm.setTimestamp(3, new Timestamp(until.getTime()));
					}
					stm.setInt(4, si.getMaxItems());
					stm.setString(5, si.getItemsFrom().getDirection());
					stm.setString(6, si.getFeedType().getFeedType());
					stm.setInt(7, key);
					stm.executeUpdate();
				}
				//update also client expiry date
				stm = connection.prepareStatement("UPDATE clients SET expires = ?"
												 +" WHERE server_tag = ?");
				// An update also extends the client's expiry to the value carried by the client
				// object.
				stm.setTimestamp(1, new Timestamp(client.getExpires().getTime()));
				stm.setInt(2, client.getServerTag());
				stm.executeUpdate();

			} else {
				//create a new client
				stm = connection.prepareStatement("INSERT INTO clients"
						+" (tag, call_id, contact, expires, outbound_cseq) "
						+" VALUES (?, ?, ?, ?, ?)");
				stm.setString(1, client.getTag());
				stm.setString(2, client.getCallId());
				stm.setString(3, client.getContact());
				stm.setTimestamp(4, new Timestamp(client.getExpires().getTime()));
				// The initial outbound_cseq is random, between 1 and about Integer.MAX_VALUE/3 + 1
				// (at most 715827883). Dividing by 3 leaves room for many later increments before
				// the int overflows.
				stm.setInt(5, (int)(Math.random()*Integer.MAX_VALUE/3)+1);
				stm.executeUpdate();

				//get the servertag that this session's insert took
				stm = connection.prepareStatement("SELECT currval('clients_server_tag_seq')");
				rset = stm.executeQuery();
				rset.next();
				client.setServerTag(rset.getInt(1));
				
				//add the new subscriptions
				stm = connection.prepareStatement("INSERT INTO subscriptions"
					+" (min_interval, since, until, max_items, articles_from, type,"
					+"  client, feed, last_sent_time)"
					+" VALUES (?, ?, ?, ?, ?, ?, ?, ?, LOCALTIMESTAMP(0))");
				for (SubscriptionInfo si : subscriptions) {
					stm.setInt(1, si.getMinInterval());
					stm.setTimestamp(2, new Timestamp(si.getSince().getTime()));
					Date until = si.getUntil();
					if (until == null) {
						stm.setNull(3, Types.TIMESTAMP);						
					} else {
						stm.setTimestamp(3, new Timestamp(until.getTime()));
					}
					stm.setInt(4, si.getMaxItems());
					stm.setString(5, si.getItemsFrom().getDirection());
					stm.setString(6, si.getFeedType().getFeedType());
					stm.setInt(7, client.getServerTag());
					stm.setString(8, si.getFeedName());
					stm.executeUpdate();
				}
			}
			connection.commit();
		} catch (SQLException e) {
			// SQLState 23503 is PostgreSQL's foreign key violation. Here it means a subscription
			// named a feed that is not in the feeds table. Any other SQL error is logged and
			// rethrown unchecked.
			if ("23503".equals(e.getSQLState())) {
				//insert failed => some feed was not found
				throw new FeedNotFoundException();
			}
			logger.error("Database error", e);
			throw new RuntimeException(e);
		} finally {
			closeStatementAndResultset(stm, rset);
			closeConnection(connection);
		}
	}

	/**
	 * Gets the list of feeds that are currently online and available
	 * @return The list of feed names
	 */
	public Collection<String> getFeedList() {
		Connection connection = connect();
		Collection<String> ret = new LinkedList<String>();
		PreparedStatement stm = null;
		ResultSet rset = null;
		try {
			stm = connection.prepareStatement("SELECT name FROM feeds"
					+" WHERE status = ?");
			// Only feeds whose status column equals "ok" are returned.
			stm.setString(1, FeedStatus.OK.getStatus());
			rset = stm.executeQuery();
			while (rset.next()) {
				ret.add(rset.getString("name"));
			}
		} catch (SQLException se) {
			logger.error("Database error", se);
			throw new RuntimeException(se);
		} finally {
			closeStatementAndResultset(stm, rset);
			closeConnection(connection);
		}
		return ret;
	}
	
	/**
	 * Gets the whole list of feeds, whether online or not
	 * @return The complete list of feed names
	 */
	public Collection<String> getWholeFeedList() {
		Connection connection = connect();
		Collection<String> ret = new LinkedList<String>();
		PreparedStatement stm = null;
		ResultSet rset = null;
		try {
			stm = connection.prepareStatement("SELECT name FROM feeds");
			rset = stm.executeQuery();
			while (rset.next()) {
				ret.add(rset.getString("name"));
			}
		} catch (SQLException se) {
			logger.error("Database error", se);
			throw new RuntimeException(se);
		} finally {
			closeStatementAndResultset(stm, rset);
			closeConnection(connection);
		}
		return ret;
	}

	/**
	 * Returns the URL of the given feed, provided that feed exists
	 * @param feedName Feed of which the URL is wanted
	 * @return The URL of the given feed
	 * @throws FeedNotFoundException
	 */
	public URL getFeedUrl(String feedName) throws FeedNotFoundException {
		Connection connection = connect();
		PreparedStatement stm = null;
		ResultSet rset = null;
		try {
			stm = connection.prepareStatement("SELECT url FROM feeds WHERE name = ?");
			stm.setString(1, feedName);
			rset = stm.executeQuery();
			if (!rset.next()) {
				//query didn't return anything
				throw new FeedNotFoundException();
			}
			// A stored URL that cannot be parsed is treated as a fatal data error, not as a
			// missing feed.
			String addr = rset.getString("url");
			URL url = null;
			try {
				url = new URL(addr);
			} catch (MalformedURLException e) {
				logger.error("Malformed URL in database.", e);
				throw new RuntimeException(e);
			}
			return url;
		} catch (SQLException se) {
			logger.error("Database error", se);
			throw new RuntimeException(se);
		} finally {
			closeStatementAndResultset(stm, rset);
			closeConnection(connection);
		}
	}

	/**
	 * Returns the update interval of the given feed, provided that feed exists.
	 * Interval is in seconds.
	 * @param feedName Feed of which the update interval is wanted
	 * @return The update interval of the given feed in seconds
	 * @throws FeedNotFoundException
	 */
	public int getFeedUpdateInterval(String feedName) throws FeedNotFoundException {
		Connection connection = connect();
		PreparedStatement stm = null;
		ResultSet rset = null;
		try {
			stm = connection.prepareStatement("SELECT update_interval FROM feeds WHERE name = ?");
			stm.setString(1, feedName);
			rset = stm.executeQuery();
			if (!rset.next()) {
				//query didn't return anything
				throw new FeedNotFoundException();
			}
			// The interval is returned as stored; no unit conversion is done here.
			return rset.getInt("update_interval");
		} catch (SQLException se) {
			logger.error("Database error", se);
			throw new RuntimeException(se);
		} finally {
			closeStatementAndResultset(stm, rset);
			closeConnection(connection);
		}
	}

	/**
	 * Updates feed status in the database
	 * @param feedName Name of the feed whose status is to be changed
	 * @param status Status to be updated
	 * @throws FeedNotFoundException
	 */
	public void updateFeedStatus(String feedName, FeedStatus status)
	throws FeedNotFoundException {
		Connection connection = connect();
		PreparedStatement stm = null;
		try {
			stm = connection.prepareStatement("UPDATE feeds"
					+" SET status = ?, last_updated = LOCALTIMESTAMP(0) WHERE name = ?");
			stm.setString(1, status.getStatus());
			stm.setString(2, feedName);
			int affected = stm.executeUpdate();
			// No updated row means no feed has that name. The resulting FeedNotFoundException is
			// not an SQLException, so it escapes the catch below.
			if (affected == 0) {
				//update query didn't affect anything => feed was not found
				throw new FeedNotFoundException();
			}
		} catch (SQLException e) {
			logger.error("Database error", e);
			throw new RuntimeException(e);
		} finally {
			closeStatementAndResultset(stm, null);
			closeConnection(connection);
		}
	}

	/**
	 * Adds a collection of Items to the specified feed
	 * @param feedName Name of the feed
	 * @param items Collection of the Items
	 * @throws FeedNotFoundException
	 */
	public void addItems(String feedName, List<Item> items)
	throws FeedNotFoundException {
		//check if feed exists. getFeedUpdateInterval throws an exception if it
		//does not
		getFeedUpdateInterval(feedName);

		logger.debug("DB: Adding new articles to feed "+feedName);

		// An empty list still opens a connection but inserts nothing.
		if (items.isEmpty()) {
			logger.debug("DB: List of new articles was empty");
		}

		Connection connection = connect();
		PreparedStatement stm = null;
		try {
			stm = connection.prepareStatement("INSERT INTO articles "
					+"(title,description,pub_date,link,comments,feed) VALUES (?,?,?,?,?,?)");
			for (Item i : items) {
				logger.debug("DB: Adding new article \""+i.getTitle()+"\""
								+" to feed "+feedName);
				stm.setString(1, i.getTitle());
				// Description and comments are optional and are stored as SQL NULL. Title, pub
				// date and link are required, since they are dereferenced directly.
				if (i.getDescription() == null) {
					stm.setNull(2, Types.VARCHAR);
				} else {
					stm.setString(2, i.getDescription());
				}
				stm.setTimestamp(3, new Timestamp(i.getPubDate().getTime()));
				stm.setString(4, i.getLink().toString());
				if (i.getComments() == null) {
					stm.setNull(5, Types.VARCHAR);
				} else {
					stm.setString(5, i.getComments().toString());
				}
				stm.setString(6, feedName);
				int affected = stm.executeUpdate();
				if (affected == 0) {
					throw new SQLException("Adding article to "+feedName+" failed");
				}
			}
		} catch (SQLException e) {
			// SQLState 23503, a foreign key violation, means the feed disappeared after the
			// existence check.
			if ("23503".equals(e.getSQLState())) {
				//insert failed => feed was not found
				throw new FeedNotFoundException();
			}
			logger.error("Database error", e);
			throw new RuntimeException(e);
		} finally {
			closeStatementAndResultset(stm, null);
			closeConnection(connection);
		}
	}

	/**
	 * Gets the server setting from the database
	 * @param setting
	 * @return String representation of the requested setting
	 */
	public String getServerSetting(ServerSetting setting) {
		Connection connection = connect();
		PreparedStatement stm = null;
		ResultSet rs = null;
		try {
			stm = connection.prepareStatement("SELECT value FROM settings"
					+" WHERE name = ?");
			stm.setString(1, setting.getSetting());
			rs = stm.executeQuery();
			// A missing setting is turned into an SQLException, so callers always get a
			// RuntimeException and never a null value.
			if (!rs.next()) {
				throw new SQLException("Server setting "
						+setting.getSetting()+" not found");
			}
			return rs.getString("value");
		} catch (SQLException e) {
			logger.error("Database error", e);
			throw new RuntimeException(e);
		} finally {
			closeStatementAndResultset(stm, rs);
			closeConnection(connection);
		}
	}

	/**
	 * Returns latest items of the given feed.
	 * @param feedName
	 * @param count
	 * @return A collection of items ordered by publication date in a descending order
	 * @throws FeedNotFoundException
	 */
	public Collection<Item> getLatestItems(String feedName, int count)
	throws FeedNotFoundException {
		//check if the given feed exists, getFeedUpdateInterval throws
		//an exception if not
		getFeedUpdateInterval(feedName);
		LinkedList<Item> ret = new LinkedList<Item>();
		URL commentUrl = null;
		Connection connection = connect();
		PreparedStatement stm = null;
		ResultSet rs = null;
		try {
			stm = connection
				.prepareStatement("SELECT * FROM articles WHERE feed = ? ORDER BY pub_date DESC LIMIT ?");
			stm.setString(1,feedName);
			stm.setInt(2, count);
			rs = stm.executeQuery();
			while (rs.next()) {
				String comments = rs.getString("comments");
				// A null comments column yields a null comment URL instead of a parse attempt.
				if (rs.getString("comments") == null) {
					commentUrl = null;
				} else {
					commentUrl = new URL(comments);
				}
				ret.add(new Item(rs.getInt("guid"), rs.getString("title"),
							new URL(rs.getString("link")),
							new Date(rs.getTimestamp("pub_date").getTime()),
							rs.getString("description"), commentUrl));
			}
		} catch (SQLException e) {
			logger.error("Database error", e);
			throw new RuntimeException(e);
		} catch (MalformedURLException e) {
			logger.error("Malformed URL in database.", e);
			throw new RuntimeException(e);
		} finally {
			closeStatementAndResultset(stm, rs);
			closeConnection(connection);
		}
		return ret;
	}

	/**
	 * Returns a collection of query subscriptions
	 * @return A collection of query subscriptions
	 */
	public Collection<Subscription> getUnsentItems() {
		Connection connection = connect();
		PreparedStatement stm = null, anStm = null, runStm = null, updateStm = null;
		ResultSet rs = null, anRs = null;

		Collection<Subscription> ret = new LinkedList<Subscription>();

		// MAX_ITEMS must hold an integer; otherwise parseInt throws NumberFormatException before
		// any database change.
		int globalMaxItems = Integer.parseInt(getServerSetting(ServerSetting.MAX_ITEMS));

		try {
			// Expired clients are removed first, so their subscriptions are not collected in this
			// run.
			stm = connection.prepareStatement("DELETE FROM clients"
					+" WHERE expires < LOCALTIMESTAMP(0)");
			int affected = stm.executeUpdate();
			if (affected > 0) {
				logger.info("Deleted "+affected+" expired clients.");
			}
			//get out-of-date subscription recipes
			stm = connection.prepareStatement("SELECT * FROM subscriptions WHERE " +
					   "EXTRACT(EPOCH FROM LOCALTIMESTAMP(0)) - "+
					   "EXTRACT(EPOCH FROM last_sent_time) > min_interval AND "+
					   "COALESCE(last_sent_item, 0) < (SELECT MAX(guid) FROM articles "+
					   "WHERE articles.feed = subscriptions.feed)");
			rs = stm.executeQuery();
			//holds the subscriptions before figuring out which client they correspond
			//to
			Map<Integer, LinkedList<OutputFeed>> feedsByClient =
					new HashMap<Integer, LinkedList<OutputFeed>>();
			// A null until bound is replaced by now plus one hour, so articles dated slightly in
			// the future are still picked up. Only guids above the last sent one are returned,
			// ordered by guid.
			String queryString = "SELECT guid, title, description, link, comments, pub_date "
								+"FROM articles WHERE pub_date >= ? AND " +
								 "pub_date <= COALESCE(?, LOCALTIMESTAMP(0) + interval '1 hour') "+
								 "AND feed = ? AND guid > ? ORDER BY GUID ";
			stm = connection.prepareStatement(queryString+"ASC LIMIT ?");
			anStm = connection.prepareStatement(queryString+"DESC LIMIT ?");
			updateStm = connection.prepareStatement("UPDATE subscriptions SET last_sent_time"+
													" = LOCALTIMESTAMP(0), last_sent_item = ?"+
													" WHERE id = ?");
			//go through the subscriptions
			while (rs.next()) {
				String feed = rs.getString("feed");
				String type = rs.getString("type");
				//subscription to be updated should the run be successful
				int id = rs.getInt("id");
				//client whom the news are meant for
				int client = rs.getInt("client");
				if (!feedsByClient.containsKey(client)) {
					feedsByClient.put(client, new LinkedList<OutputFeed>());
				}
				//In theory there could be several similar subscriptions per client
				// Any type other than the RSS string is treated as ATOM.
				OutputFeed outFeed = OutputFeedFactory.createFeed(feed, 
					type.equals(OutputFeedFactory.FeedType.RSS.getFeedType())
						? OutputFeedFactory.FeedType.RSS : OutputFeedFactory.FeedType.ATOM);
				//'stm' and 'anStm' are queries that are used to get new articles
				String direction = rs.getString("articles_from");
				// From the beginning, the oldest unsent articles are taken first (ASC). Otherwise
				// the newest are taken (DESC). Both statements are reused for every subscription,
				// with their parameters reset each time.
				runStm = direction.equals(SubscriptionInfo.ItemsFrom.BEGINNING.getDirection()) ? stm : anStm;
				Timestamp since = rs.getTimestamp("since"),
							until = rs.getTimestamp("until");
				int maxItems = rs.getInt("max_items"),
					lastSentItem = rs.getInt("last_sent_item");
				//before query is run set up prepared statement's parameters
				runStm.setTimestamp(1, since);
				runStm.setTimestamp(2, until);
				runStm.setString(3, feed);
				runStm.setInt(4, lastSentItem);
				// Each subscription's item count is capped by the server-wide max_items. For
				// example, a subscription asking for 50 with a global limit of 20 gets 20.
				runStm.setInt(5, (maxItems > globalMaxItems ? globalMaxItems : maxItems));
				//run the statement
				anRs = runStm.executeQuery();
				// The highest guid is tracked rather than the last row read, because with DESC
				// ordering the first row has the highest guid.
				int lastSent = 0; //highest guid among the sent items
				while (anRs.next()) {
					int guid = anRs.getInt("guid");
					if (guid > lastSent) {
						lastSent = guid;
					}
					URL link, comments;
					try {
						link = new URL(anRs.getString("link"));
						String commentLink = anRs.getString("comments");
						comments = commentLink != null ? new URL(commentLink) : null;
					} catch (MalformedURLException e) {
						logger.error("Malformed URL in database", e);
						throw new RuntimeException(e);
					}
					Timestamp pub = anRs.getTimestamp("pub_date");
					Date pubDate = new Date(pub.getTime());
					Item i = new Item(guid, anRs.getString("title"), link, pubDate, 
									  anRs.getString("description"),comments);
					outFeed.addItem(i);
				}
				//not yet turned into actual Subscription objects
				feedsByClient.get(client).add(outFeed);
				//update when the client was last sent something
				if (lastSentItem == 0 && lastSent == 0) {
					updateStm.setNull(1, Types.INTEGER);
				} else {
					updateStm.setInt(1, lastSent == 0 ? lastSentItem : lastSent);
				}
				updateStm.setInt(2, id);
				updateStm.executeUpdate();
			}
			//create Client objects and Subscriptions, increment the outbound_cseq
			//field of the client
			stm = connection.prepareStatement("SELECT * FROM clients WHERE "+
					"server_tag = ?");
			updateStm = connection.prepareStatement("UPDATE CLIENTS "+
					"SET outbound_cseq = ? WHERE server_tag = ?");
			// Each client receives one Subscription per due feed, each with the next
			// outbound_cseq. For example, a stored cseq of 10 and three feeds gives 10, 11 and 12,
			// and 13 is written back.
			for (int serverTag : feedsByClient.keySet()) {
				stm.setInt(1, serverTag);
				rs = stm.executeQuery();
				// A client missing here, for example one deleted between the two queries, is
				// skipped. Its feeds are dropped even though last_sent_item was already advanced
				// above.
				if (!rs.next()) {
					//TODO should not happen, do not think we should print
					//an error message
					continue;
				}
				int nextOutboundCseq = rs.getInt("outbound_cseq");
				String tag = rs.getString("tag"), callId = rs.getString("call_id"),
					   contact = rs.getString("contact");

				Date expires = new Date(rs.getTimestamp("expires").getTime());
				for (OutputFeed of : feedsByClient.get(serverTag)) {
					//create a client
					Client c = new Client(serverTag, tag, callId,
											contact, expires, nextOutboundCseq);
					ret.add(new Subscription(c, of));
					nextOutboundCseq++;
				}
				//store the updated cseq
				updateStm.setInt(1, nextOutboundCseq);
				updateStm.setInt(2, serverTag);
				updateStm.execute();
			}
		} catch (SQLException e) {
			logger.error("Database error", e);
			throw new RuntimeException(e);
		} finally {
			// Each variable holds only the last statement and result set assigned to it, so only
			// those are closed here.
			closeStatementAndResultset(stm, rs);
			closeStatementAndResultset(anStm, anRs);
			closeStatementAndResultset(runStm, null);
			closeStatementAndResultset(updateStm, null);
			closeConnection(connection);
		}
		return ret;
	}
	
	/**
	 * Returns a collection of subscriptions for given client that need updating
	 * @param client Client to check
	 * @return Subscriptions of the given client that need updating
	 */
	public Collection<Subscription> getUnsentItemsForClient(Client client) {
		Connection connection = connect();
		PreparedStatement stm = null, anStm = null, runStm = null, updateStm = null;
		ResultSet rs = null, anRs = null;

		int globalMaxItems = Integer.parseInt(getServerSetting(ServerSetting.MAX_ITEMS));
		
		int serverTag = client.getServerTag();
		String tag = client.getTag();
		String callId = client.getCallId();
		String contact = client.getContact();
		Date expires = client.getExpires();

		try {
			stm = connection.prepareStatement("SELECT outbound_cseq FROM clients WHERE server_tag = ?");
			stm.setInt(1, serverTag);
			rs = stm.executeQuery();
			// A client that no longer exists gets an empty collection and no database changes.
			if (!rs.next()) {
				return new LinkedList<Subscription>();
			}
			int nextOutboundCseq = rs.getInt("outbound_cseq");
			stm = connection.prepareStatement("SELECT id, feed, since, until, max_items, "+
							"articles_from, type, COALESCE(last_sent_item, 0) as last "+
							"FROM subscriptions WHERE client = ?");
			stm.setInt(1, serverTag);
			rs = stm.executeQuery();
			String queryString = "SELECT guid, title, description, link, comments, pub_date "
				+"FROM articles WHERE pub_date >= ? AND pub_date <= COALESCE(?, "+
				 "LOCALTIMESTAMP(0) + interval '1 hour') AND feed = ? AND guid > ? ORDER BY GUID ";
			//'stm' and 'anStm' are queries that are used to get new articles
			stm = connection.prepareStatement(queryString+"ASC LIMIT ?");
			anStm = connection.prepareStatement(queryString+"DESC LIMIT ?");
			updateStm = connection.prepareStatement("UPDATE subscriptions SET last_sent_time"+
					" = LOCALTIMESTAMP(0), last_sent_item = ?"+
					" WHERE id = ?");

			
			Collection<Subscription> ret = new LinkedList<Subscription>();
			//go through the subscriptions
			while (rs.next()) {
				String feed = rs.getString("feed");
				String type = rs.getString("type");
				//subscription to be updated should the run be successful
				int id = rs.getInt("id");
				OutputFeed outFeed = OutputFeedFactory.createFeed(feed,
								type.equals(OutputFeedFactory.FeedType.RSS.getFeedType())
									? OutputFeedFactory.FeedType.RSS : OutputFeedFactory.FeedType.ATOM);
				Client c = new Client(serverTag, tag, callId, contact, expires, nextOutboundCseq);
				//In theory there could be several similar subscriptions per client
				String direction = rs.getString("articles_from");
				runStm = direction.equals(SubscriptionInfo.ItemsFrom.BEGINNING.getDirection()) ? stm : anStm;
				Timestamp since = rs.getTimestamp("since"), until = rs.getTimestamp("until");
				// The query maps a null last_sent_item to 0 through the "last" alias, so the guid
				// > ? filter then matches every article.
				int maxItems = rs.getInt("max_items"), lastSentItem = rs.getInt("last");
				runStm.setTimestamp(1, since);
				runStm.setTimestamp(2, until);
				runStm.setString(3, feed);
				runStm.setInt(4, lastSentItem);
				runStm.setInt(5, (maxItems > globalMaxItems ? globalMaxItems : maxItems));
				anRs = runStm.executeQuery();
				int lastSent = 0, added = 0;
				while (anRs.next()) {
					added++;
					int guid = anRs.getInt("guid");
					if (guid > lastSent) {
						lastSent = guid;
					}
					URL link, comments;
					try {
						link = new URL(anRs.getString("link"));
						String commentLink = anRs.getString("comments");
						comments = commentLink != null ? new URL(commentLink) : null;
					} catch (MalformedURLException e) {
						logger.fatal("Malformed URL in database", e);
						throw new RuntimeException(e);
					}
					Timestamp pub = anRs.getTimestamp("pub_date");
					Date pubDate = new Date(pub.getTime());
					Item i = new Item(guid, anRs.getString("title"), link, pubDate, 
									  anRs.getString("description"),comments);
					outFeed.addItem(i);
				}
				// Feeds with new articles are always returned. The first subscription is returned
				// even when it is empty, so the client gets at least one response. The cseq
				// advances only for returned subscriptions.
				if (added > 0 || ret.isEmpty()) {
					Subscription s = new Subscription(c, outFeed);
					ret.add(s);
					nextOutboundCseq++;
				}
				//update when the client was last sent something
				if (lastSentItem == 0 && lastSent == 0) {
					updateStm.setNull(1, Types.INTEGER);
				} else {
					updateStm.setInt(1, lastSent == 0 ? lastSentItem : lastSent);
				}
				updateStm.setInt(2, id);
				updateStm.executeUpdate();
			}
			// The cseq is stored after the loop, so it equals the start value plus the number of
			// subscriptions returned.
			stm = connection.prepareStatement("UPDATE clients SET outbound_cseq = ?"+
					" WHERE server_tag = ?");
			stm.setInt(1, nextOutboundCseq);
			stm.setInt(2, serverTag);
			stm.executeUpdate();
			return ret;

		} catch (SQLException e) {
			logger.fatal("Database error", e);
			throw new RuntimeException(e);
		} finally {
			closeStatementAndResultset(stm, rs);
			closeStatementAndResultset(anStm, anRs);
			closeStatementAndResultset(runStm, null);
			closeStatementAndResultset(updateStm, null);
			closeConnection(connection);
		}
	}

	/**
	 * Connects to the database. Needs WRITE privileges.
	 * @return Connection object, or null if connecting failed
	 */
	private Connection connect() {
		Connection connection = null;

		String dbDriver = "org.postgresql.Driver";
		try {
			// Loading the driver class registers it with DriverManager. Failure is only logged,
			// and getConnection then reports the error.
			Class.forName(dbDriver);
		} catch (ClassNotFoundException e) {
			logger.error("Couldn't initialize "+dbDriver);
		}

		try {
			// The login timeout is 3 seconds. It is a DriverManager-wide setting, so it also
			// affects other connections opened in the same JVM.
			DriverManager.setLoginTimeout(3);
			connection = DriverManager.getConnection(dbAddress, dbUser, dbPasswd);
		} catch (SQLException se) {
			logger.error("Could not connect to the database", se);
			// On failure, callers receive null instead of an exception.
			return null;
		}
		return connection;
	}

	
	/**
	 * Tries to connect to the database.
	 * @throws ConnectException Thrown if connecting failed
	 */
	private void testConnection() throws ConnectException {
		// Reuses connect(), so a null result covers both a missing driver and a refused login.
		Connection c = connect();
		if (c==null) {
			//connection failed
			throw new ConnectException();
		}
		//connecting succeeded, close the connection
		closeConnection(c);
	}

	/**
	 * Close failures are only logged, so cleanup in finally blocks never masks the original
	 * exception.
	 */
	private void closeConnection(Connection connection) {
		try {
			connection.close();
		} catch (SQLException se) {
			logger.warn("Could not close database connection");
		}
	}
	
	/**
	 * Either argument may be null. The statement is closed before the result set; if closing the
	 * statement throws, the result set is not closed here.
	 */
	private void closeStatementAndResultset(Statement stm, ResultSet rs) {
		try {
			if (stm != null) {
				stm.close();
			}
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			logger.warn("Could not close a Statement or ResultSet object");
		}
	}
}
