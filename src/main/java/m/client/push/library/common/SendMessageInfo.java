/*
 * Holds one outgoing message: the sender's ids (app, cuid, psid, pnsid), the message text with its
 * extra data, type, priority, sound, badge and public-push flags, a send date, and the server
 * settings used to deliver it. Every field is a string, starts null and is set by its own setter;
 * no field is checked or derived from another.
 */
package m.client.push.library.common;

import java.io.Serializable;

/**
 * A message that the app sends through the receiver server, handed to ReceiverService.
 */
public class SendMessageInfo implements Serializable {
	/**
	 * A fixed serialVersionUID lets instances serialized for a service call read back after
	 * compatible edits such as adding a field.
	 */
	private static final long serialVersionUID = 1L;

	private String appId;
	private String cuid;
	private String psid;
	private String pnsid;
	private String sender;
	private String serviceCode;
	/**
	 * message and ext are stored exactly as given, with no encoding or length limit applied here.
	 */
	private String message;
	private String ext;
	private String type;
	private String priority;
	private String sound;
	/**
	 * useBadgeNo and isPublicPush are text, not booleans, so any value the caller sets is passed
	 * on as is and an unset flag stays null.
	 */
	private String useBadgeNo;
	private String isPublicPush;
	private String sendDate;
	/**
	 * Unlike ReadMessageInfo, there is no version field, only the server URLs and restart
	 * interval.
	 */
	private String receivertServerUrl;
	private String upnsServerUrl;
	private String upnsRestartInterval;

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

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public String getUseBadgeNo() {
		return useBadgeNo;
	}

	public void setUseBadgeNo(String useBadgeNo) {
		this.useBadgeNo = useBadgeNo;
	}

	public String getIsPublicPush() {
		return isPublicPush;
	}

	public void setIsPublicPush(String isPublicPush) {
		this.isPublicPush = isPublicPush;
	}

	public String getSendDate() {
		return sendDate;
	}

	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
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
}
