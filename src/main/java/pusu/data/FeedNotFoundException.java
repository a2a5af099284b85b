/*
 * Checked exception with no fields or message of its own; callers must catch or declare it.
 */
package pusu.data;

public class FeedNotFoundException extends Exception {
	private static final long serialVersionUID = 4368979298013280857L;
}
