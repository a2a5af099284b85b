/*
 * Pairs a Client with the OutputFeed it receives. Both are stored as given, without null checks,
 * and cannot be replaced afterwards.
 */
package pusu.data;

public class Subscription {
	
	private Client client;
	private OutputFeed outputFeed;

	public Subscription(Client client, OutputFeed outputFeed) {
		this.client = client;
		this.outputFeed = outputFeed;
	}

	public Client getClient() {
		return client;
	}

	public OutputFeed getOutputFeed() {
		return outputFeed;
	}
	
}
