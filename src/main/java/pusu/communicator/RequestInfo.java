package pusu.communicator;

import java.util.Collection;

/*
 * Class: RequestInfo
 * 
 * This class is used for encapsulating the information that was parsed from
 * the body of an 'qni:subscribe' request.
 */

public class RequestInfo {
	/**
	 * True when the request root contained at least one list element.
	 */
	private boolean sendList;
	/**
	 * Never null; may be empty when the request named no feeds.
	 */
	private Collection<SubscriptionInfo> subscriptionInfo;
	
	/**
	 * Constructor: RequestInfo
	 * 
	 * PARAMETERS :
	 * 	boolean sendList
	 * 		Was a "list" tag present in the request.
	 * 
	 * 	Collection<SubscriptionInfo> subscriptionInfo
	 * 		Info on the feeds the client wants to subscribe to.
	 * 
	 * DESCRIPTION:
	 * 	Initialize the RequestInfo.
	 */
	
	public RequestInfo(final boolean sendList, final Collection<SubscriptionInfo> subscriptionInfo) throws NullPointerException{
		// sendList may be false with an empty collection, which gives a request that only
		// refreshes the client.
		if(subscriptionInfo == null){
			throw new NullPointerException();
		}
		this.sendList = sendList;
		this.subscriptionInfo = subscriptionInfo;
		
	}
	
	/**
	 * Function: getSendList
	 * 
	 * RETURNS:
	 * 	Was a "list" tag present in the request?
	 * 
	 * DESCRIPTION
	 * 	Returns value for sendList.
	 */
	
	public boolean getSendList(){
		return sendList;
	}
	
	/**
	 * Function: getSubscriptionInfo
	 * 
	 * RETURNS:
	 * 	Requested subscription information.
	 * 
	 * DESCRIPTION
	 * 	Returns value for subscriptionInfo.
	 */
	
	public Collection<SubscriptionInfo> getSubscriptionInfo(){
		return subscriptionInfo;
	}
}
