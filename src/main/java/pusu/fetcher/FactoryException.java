/*
 * Checked exception with no message or fields, declared by the feed factory.
 */
package pusu.fetcher;

public class FactoryException extends Exception {

	private static final long serialVersionUID = -5349476491977874902L;

}
