/*
 * Holds one client's registration data: call id, contact, expiry, outbound sequence number and two
 * tags, all passed in at construction. Only the server tag can change afterwards, through
 * setServerTag.
 */
package pusu.data;

import java.util.Date;

public class Client {
	
	private String callId;
	private String contact;
	private Date expires;
	private int outboundCSeq;
	/**
	 * Boxed, so it is null if the constructor receives null; the setter takes an int and so always
	 * stores a non-null value.
	 */
	private Integer serverTag;
	private String tag;
	
	public Client(Integer serverTag, String tag, String callId, String contact,
			Date expires, int outboundCSeq) {
		super();
		this.serverTag = serverTag;
		this.tag = tag;
		this.callId = callId;
		this.contact = contact;
		this.expires = expires;
		this.outboundCSeq = outboundCSeq;
	}

	public String getCallId() {
		return callId;
	}
	public String getContact() {
		return contact;
	}

	public Date getExpires() {
		return expires;
	}

	public int getOutboundCSeq() {
		return outboundCSeq;
	}
	
	public Integer getServerTag() {
		return serverTag;
	}
	
	public void setServerTag(int serverTag) {
		this.serverTag = serverTag;
	}

	public String getTag() {
		return tag;
	}

}
