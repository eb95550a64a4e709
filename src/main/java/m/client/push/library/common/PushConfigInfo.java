/*
 * Carries the push settings as plain fields, each written through its setter and read through its
 * getter, with no validation or derived values. Numbers such as timeout and upnsRestartInterval
 * are held as text, so whoever reads them must parse them. Instances travel in intents by Java
 * serialization, which the String and boolean fields support.
 */
package m.client.push.library.common;

import java.io.Serializable;

/**
 * The push settings parsed from assets res/Manifest.xml by PushHandler. It is passed in
 * intents (push_config_info), so it is Serializable.
 */
public class PushConfigInfo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps a serialized config readable after compatible edits such as
	 * adding a field; removing a field or changing its type can still make reading it back fail.
	 */
	private static final long serialVersionUID = 1L;

	private String pushType;
	private String propertyPushType;
	private String receiverServerUrl;
	private String logServerUrl;
	private String upnsServerUrl;
	/**
	 * The only field with an initial value: getUpnsServiceType returns "" rather than null until
	 * its setter runs, so equals can be called on it without a null check.
	 */
	private String upnsServiceType = "";
	private String upnsRestartInterval;
	private String upnsClassPath;
	private String agentApkName;
	private String agentPackageName;
	private String deviceType;
	private String version;
	private String customerCode;
	private String serverPolicy;
	private String gcmSenderId;
	private String receiveConfirmType;
	private String pushPage;
	private String timeout;
	/**
	 * securityIndexes and isSecurityIndexes are set separately; nothing here keeps the string and
	 * the flag in step.
	 */
	private String securityIndexes;
	/**
	 * The five booleans start false, so each switch from isSecurityIndexes to usePermission stays
	 * off until its setter is called with true.
	 */
	private boolean isSecurityIndexes;
	private boolean isFileLog;
	private boolean allowGuest;
	private boolean isDataEnc;
	private boolean usePermission;

	public String getPushType() {
		return pushType;
	}

	public void setPushType(String pushType) {
		this.pushType = pushType;
	}

	public String getPropertyPushType() {
		return propertyPushType;
	}

	public void setPropertyPushType(String propertyPushType) {
		this.propertyPushType = propertyPushType;
	}

	public String getReceiverServerUrl() {
		return receiverServerUrl;
	}

	public void setReceiverServerUrl(String receiverServerUrl) {
		this.receiverServerUrl = receiverServerUrl;
	}

	public void setLogServerUrl(String logServerUrl) {
		this.logServerUrl = logServerUrl;
	}

	public String getUpnsServerUrl() {
		return upnsServerUrl;
	}

	public String getUpnsServiceType() {
		return upnsServiceType;
	}

	public void setUpnsServiceType(String upnsServiceType) {
		this.upnsServiceType = upnsServiceType;
	}

	public String getUpnsRestartInterval() {
		return upnsRestartInterval;
	}

	public void setUpnsRestartInterval(String upnsRestartInterval) {
		this.upnsRestartInterval = upnsRestartInterval;
	}

	public void setUpnsClassPath(String upnsClassPath) {
		this.upnsClassPath = upnsClassPath;
	}

	public String getAgentApkName() {
		return agentApkName;
	}

	public void setAgentApkName(String agentApkName) {
		this.agentApkName = agentApkName;
	}

	public String getAgentPackageName() {
		return agentPackageName;
	}

	public void setAgentPackageName(String agentPackageName) {
		this.agentPackageName = agentPackageName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public String getServerPolicy() {
		return serverPolicy;
	}

	public void setServerPolicy(String serverPolicy) {
		this.serverPolicy = serverPolicy;
	}

	public String getGcmSenderId() {
		return gcmSenderId;
	}

	public void setGcmSenderId(String gcmSenderId) {
		this.gcmSenderId = gcmSenderId;
	}

	public String getReceiveConfirmType() {
		return receiveConfirmType;
	}

	public void setReceiveConfirmType(String receiveConfirmType) {
		this.receiveConfirmType = receiveConfirmType;
	}

	public void setPushPage(String pushPage) {
		this.pushPage = pushPage;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public void setSecurityIndexes(String securityIndexes) {
		this.securityIndexes = securityIndexes;
	}

	public void setIsSecurityIndexes(boolean isSecurityIndexes) {
		this.isSecurityIndexes = isSecurityIndexes;
	}

	/**
	 * isFileLog is read by getIsFileLog but written by setFileLog, and isDataEnc likewise, so a
	 * search for one accessor name will not find the other.
	 */
	public boolean getIsFileLog() {
		return isFileLog;
	}

	public void setFileLog(boolean isFileLog) {
		this.isFileLog = isFileLog;
	}

	public boolean getAllowGuest() {
		return allowGuest;
	}

	public void setAllowGuest(boolean allowGuest) {
		this.allowGuest = allowGuest;
	}

	public boolean getIsDataEnc() {
		return isDataEnc;
	}

	public void setDataEnc(boolean isDataEnc) {
		this.isDataEnc = isDataEnc;
	}

	/**
	 * Named like the field, with no get prefix; returns the value last given to setUsePermission,
	 * false by default.
	 */
	public boolean usePermission() {
		return usePermission;
	}

	public void setUsePermission(boolean usePermission) {
		this.usePermission = usePermission;
	}
}
