/*
 * Collects one message's ids (app, cuid, psid, pnsid, sequence number, unique key, push key) with
 * its sender, dates, status and badge number, plus the server settings needed to send the
 * confirmation. All fields are strings that start null and are set one by one; the class does not
 * check that the set is complete.
 */
package m.client.push.library.common;

import java.io.Serializable;

/**
 * The read or receive confirmation of one message, sent to the receiver server by
 * ReceiverService.
 */
public class ReadMessageInfo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps instances readable after compatible field additions.
	 */
	private static final long serialVersionUID = 1L;

	private String appId;
	private String cuid;
	private String psid;
	private String pnsid;
	private String seqNo;
	private String senderCode;
	/**
	 * sendDate and dbIn are kept exactly as given; no date format is parsed or enforced here.
	 */
	private String sendDate;
	private String dbIn;
	/**
	 * status is free text; no set of allowed values is enforced.
	 */
	private String status;
	private String msgUniqueKey;
	private String pushKey;
	private String badgeNo;
	/**
	 * Each confirmation carries its own copy of the server URLs, restart interval and version as
	 * text.
	 */
	private String receivertServerUrl;
	private String upnsServerUrl;
	private String upnsRestartInterval;
	private String version;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCuid() {
		return cuid;
	}

	public void setCuid(String cuid) {
		this.cuid = cuid;
	}

	public String getPsid() {
		return psid;
	}

	public void setPsid(String psid) {
		this.psid = psid;
	}

	public String getPnsid() {
		return pnsid;
	}

	public void setPnsid(String pnsid) {
		this.pnsid = pnsid;
	}

	public String getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(String seqNo) {
		this.seqNo = seqNo;
	}

	public String getSenderCode() {
		return senderCode;
	}

	public void setSenderCode(String senderCode) {
		this.senderCode = senderCode;
	}

	public String getSendDate() {
		return sendDate;
	}

	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}

	public String getDbIn() {
		return dbIn;
	}

	public void setDbIn(String dbIn) {
		this.dbIn = dbIn;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMsgUniqueKey() {
		return msgUniqueKey;
	}

	public void setMsgUniqueKey(String msgUniqueKey) {
		this.msgUniqueKey = msgUniqueKey;
	}

	public String getPushKey() {
		return pushKey;
	}

	public void setPushKey(String pushKey) {
		this.pushKey = pushKey;
	}

	public String getBadgeNo() {
		return badgeNo;
	}

	/**
	 * setCurrentBadgeNo writes the field that getBadgeNo reads; there is no method named
	 * setBadgeNo.
	 */
	public void setCurrentBadgeNo(String badgeNo) {
		this.badgeNo = badgeNo;
	}

	public String getReceivertServerUrl() {
		return receivertServerUrl;
	}

	public void setReceivertServerUrl(String receivertServerUrl) {
		this.receivertServerUrl = receivertServerUrl;
	}

	public void setUpnsServerUrl(String upnsServerUrl) {
		this.upnsServerUrl = upnsServerUrl;
	}

	public void setUpnsRestartInterval(String upnsRestartInterval) {
		this.upnsRestartInterval = upnsRestartInterval;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
