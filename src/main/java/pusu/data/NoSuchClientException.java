/*
 * Checked exception with no fields or message of its own; callers must catch or declare it.
 */
package pusu.data;

public class NoSuchClientException extends Exception {
	private static final long serialVersionUID = -1267874252143659332L;
}
