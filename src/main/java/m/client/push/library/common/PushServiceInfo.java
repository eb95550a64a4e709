/*
 * Holds one registration's ids (app, device, phone number, psid, old psid, pnsid, cuid, cname) and
 * its server settings as strings. Every field starts null and changes only through its setter or
 * by deserialization; nothing here checks or derives a value.
 */
package m.client.push.library.common;

import java.io.Serializable;

/**
 * The service and user registration data that PushHandler hands to the action receivers
 * (regist_push_info) and they hand to ReceiverService.
 */
public class PushServiceInfo implements Serializable {
	/**
	 * Fixed at 1 so an instance serialized into an intent reads back after compatible edits such
	 * as adding a field.
	 */
	private static final long serialVersionUID = 1L;

	private String appId;
	private String deviceId;
	private String phoneNum;
	private String psid;
	/**
	 * oldPsid is a field of its own: setting psid never touches it, so a caller that needs both
	 * must set both.
	 */
	private String oldPsid;
	private String pnsid;
	private String cuid;
	private String cname;
	private String deviceType;
	/**
	 * receivertServerUrl, upnsServerUrl, upnsRestartInterval and serverPolicy are copied as text;
	 * none is parsed or checked here.
	 */
	private String receivertServerUrl;
	private String upnsServerUrl;
	private String upnsRestartInterval;
	private String serverPolicy;
	private String version;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getPsid() {
		return psid;
	}

	public void setPsid(String psid) {
		this.psid = psid;
	}

	public String getOldPsid() {
		return oldPsid;
	}

	public void setOldPsid(String oldPsid) {
		this.oldPsid = oldPsid;
	}

	public String getPnsid() {
		return pnsid;
	}

	public void setPnsid(String pnsid) {
		this.pnsid = pnsid;
	}

	public String getCuid() {
		return cuid;
	}

	public void setCuid(String cuid) {
		this.cuid = cuid;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public String getDeviceType() {
		return deviceType;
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

	public void setServerPolicy(String serverPolicy) {
		this.serverPolicy = serverPolicy;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
