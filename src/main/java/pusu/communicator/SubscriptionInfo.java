package pusu.communicator;

import java.util.Date;

import pusu.data.OutputFeedFactory;

/**
 * POJO to hold information for feed subscription.
 */
public class SubscriptionInfo {

    private Date since;
    private Date until;
    private String feedName;
    private int minInterval;
    private int maxItems;
    private OutputFeedFactory.FeedType feedType;
    private ItemsFrom itemsFrom;

    /**
     * Enum to set direction of same-time-stamped items. Either from
     * beginning/end of a feed.
     */
    public enum ItemsFrom {
        /**
         * The strings are the words each direction is known by: "beginning" and "end".
         */
        BEGINNING("beginning"), END("end");

        private String direction;

        private ItemsFrom(String direction) {
            this.direction = direction;
        }

        public String getDirection() {
            return direction;
        }
    }

    /**
     * Constructor.
     *
     * @param since
     *            Earliest time that the subscription will be valid. Must not
     *            be null.
     * @param until
     *            Latest time that the subscription will be valid. Must not be
     *            before since, or null.
     * @param feedName
     *            Name of the feed that we want to subscribe to. Must not be
     *            null
     * @param minInterval
     *            Minimum interval between two consecutive notifications. All
     *            positive numbers including 0 allowed.
     * @param maxItems
     *            Maximum number of entries in sent notification. All positive
     *            numbers including 0 allowed.
     * @param feedType
     *            Type of the feed. Must not be null.
     * @param itemsFrom
     *            Direction of same-time-stamped items. Must not be null.
     * @throws IllegalArgumentException
     *             If any argument is null (except until), until is before
     *             since, or either minInterval or maxItems is negative.
     */
    public SubscriptionInfo(Date since, Date until, String feedName,
            int minInterval, int maxItems, OutputFeedFactory.FeedType feedType, ItemsFrom itemsFrom)
            throws IllegalArgumentException {
        // until may be null. It may equal since, because before() is strict. Zero is accepted for
        // minInterval and maxItems. The exception has no message, so callers can't tell which
        // argument failed.
        if (since == null || feedName == null || feedType == null || itemsFrom == null
                || (until != null && until.before(since)) || minInterval < 0
                || maxItems < 0) {
            throw new IllegalArgumentException();
        }
        // The Date objects are kept as passed, not copied. Later changes by the caller show
        // through here and are not checked against since/until again.
        this.since = since;
        this.until = until;
        this.feedName = feedName;
        this.minInterval = minInterval;
        this.maxItems = maxItems;
        this.feedType = feedType;
        this.itemsFrom = itemsFrom;
    }

    public Date getSince() {
        return since;
    }

    public Date getUntil() {
        return until;
    }

    public String getFeedName() {
        return feedName;
    }

    public int getMinInterval() {
        return minInterval;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public OutputFeedFactory.FeedType getFeedType() {
        return feedType;
    }

    public ItemsFrom getItemsFrom() {
        return itemsFrom;
    }
}
