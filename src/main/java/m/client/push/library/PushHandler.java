/*
 * Singleton front end of the push library: it builds one shared PushConfigInfo from the asset
 * res/Manifest.xml and from values held in PushUtils storage, then turns each public call into a
 * broadcast Intent. Each Intent is named from a package name plus a suffix such as .ACTION_UPNS or
 * .ACTION_GCM and carries a BUNDLE extra naming the operation, plus a payload object. Most entry
 * points first load the config when it is null, then branch three ways: property type ALL, then
 * PushUtils.isUpns of the push type, then the GCM path. On the GCM path, Firebase tokens are
 * fetched on AsyncTask threads. The config, the isPushInit flag and sGcmRegType are static and
 * shared by every caller. changePushService unregisters under the old type, clears isPushInit,
 * re-parses and re-registers, in that order.
 */
package m.client.push.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushFileLog;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.service.GCMReceiverService;
import m.client.push.library.service.LogNetworkManager;
import m.client.push.library.service.ReceiverService;
import m.client.push.library.utils.AndroidXMLDecompress;
import m.client.push.library.utils.FileUtils;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Silences lint about newer-API calls such as executeOnExecutor; every such call below is guarded
 * by a Build.VERSION.SDK_INT check.
 */
@SuppressLint("NewApi")
public class PushHandler {
	/**
	 * Created on the first getInstance call and then kept for the life of the process.
	 */
	private static PushHandler pushHandlerInstance;
	/**
	 * Null until initPushConfigInfo parses the manifest asset. Because it is static, the anonymous
	 * AsyncTasks and Runnables below read the same object the caller set up.
	 */
	private static PushConfigInfo mPushConfigInfo = null;

	// sGcmRegType => 최종 GCM등록 방식(user구분없이/user구분해서) 처리
	public static int REG_SERVICE_ONLY = 1;
	public static int REG_SERVICE_AND_USER = 2;
	/**
	 * Written as REG_SERVICE_ONLY by registerPushService and as REG_SERVICE_AND_USER by the
	 * GCM-only branch of the two registerServiceAndUser methods. It is never read inside this
	 * class.
	 */
	public static int sGcmRegType = REG_SERVICE_ONLY;

	/**
	 * Makes the library banner in initPushConfigInfo print once per process. Re-parses started by
	 * changePushService do not print it again.
	 */
	static boolean isPrintLog = false;
	/**
	 * Guards the manifest parse in initPushConfigInfo; changePushService clears it for a new type.
	 */
	static boolean isPushInit = false;
	
	/**
	 * Log tag for the banner lines only; the rest of the class logs through PushLog and Logger.
	 */
	String TAG = "UPNS";
	
	/**
	 * Private so that the only instance comes from getInstance.
	 */
	private PushHandler() {
		
	}

	public static PushHandler getInstance() {
		if (pushHandlerInstance == null) {
			pushHandlerInstance = new PushHandler();
		}
		return pushHandlerInstance;
	}

	/**
	 * Lazy accessor: the first call parses the manifest asset. Later calls return the cached
	 * object without touching storage or assets.
	 */
	public PushConfigInfo getPushConfigInfo(Context context) {
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
		return mPushConfigInfo;
	}

	/**
	 * Only drops the cached object; isPushInit keeps its value. Whether the next
	 * initPushConfigInfo call parses again therefore depends on that flag alone.
	 */
	public void removePushConfigInfo() {
		if (mPushConfigInfo != null) {
			mPushConfigInfo = null;
		}
	}

	/**
	 * Passing null params skips the custom-URL phase, so only the manifest parse can run, and only
	 * if isPushInit is false.
	 */
	public void initPushConfigInfo(Context context) {
		initPushConfigInfo(context, null);
	}

	/**
	 * Runs in two phases. First, when params are given, custom receiver and UPNS server URLs are
	 * saved to storage, and the receiver URL is applied to an existing config at once. Second,
	 * only while isPushInit is false, the manifest receiver paths are cached and res/Manifest.xml
	 * is parsed into a new PushConfigInfo. Most optional tags sit in their own try block, so a
	 * missing tag falls back to a default instead of ending the parse.
	 */
	public void initPushConfigInfo(Context context, JSONObject params) {
		// The banner goes to the platform log directly, whatever the debug setting read later from
		// the manifest.
		if(isPrintLog == false){
			Log.i(TAG,"============================ Push Library Info ============================");
			Log.i(TAG,"Push Library Release Version : 5.0.0.6");
			Log.i(TAG,"Push Library Release Date : 2022.11.23");
			Log.i(TAG,"Push Library Release TYPE : FCM");
			Log.i(TAG,"===========================================================================");

			isPrintLog = true;
		}

		//##############################################################################
		//					[ API에서 전달한 Parameters 처리 ]
		//##############################################################################
		if (params != null)
		{
			// File logging is set up before the params are written to it. The false argument is
			// passed through to PushFileLog unchanged.
			PushFileLog.initialize(context, false);
			PushFileLog.write("%s \t %s", "SERVER_INFO [PARAMS]", params.toString());
			PushLog.i("SERVER_INFO [PARAMS]", params.toString());
			
			String RECEIVER_SERVER_URL 	= null;
			String CUSTOM_UPNS_SERVER_URL = null;
			try {
				// An absent key is saved as an empty string rather than skipped. A call without
				// the key therefore clears any override saved by an earlier call.
				if(params.has("CUSTOM_RECEIVER_SERVER_URL")){
					RECEIVER_SERVER_URL 	= params.getString("CUSTOM_RECEIVER_SERVER_URL");
				}else{
					RECEIVER_SERVER_URL = "";	
					
				}
				if(params.has("CUSTOM_UPNS_SERVER_URL")){
					CUSTOM_UPNS_SERVER_URL 	= params.getString("CUSTOM_UPNS_SERVER_URL");
				}else{
					CUSTOM_UPNS_SERVER_URL = "";	
				}
				// The manifest parse reads these stored values back and lets a non-empty one
				// replace the server tag. An empty value means no override, because the parse
				// compares against "".
				PushUtils.setStringToStorage("CUSTOM_RECEIVER_SERVER_URL", RECEIVER_SERVER_URL, context);
				PushUtils.setStringToStorage("CUSTOM_UPNS_SERVER_URL", CUSTOM_UPNS_SERVER_URL, context);
				
				// Only an already-built config is patched here. On a first call the config is
				// still null, and the parse below picks the stored custom URL up instead.
				if(null != mPushConfigInfo && !TextUtils.isEmpty(RECEIVER_SERVER_URL)) {
					// Keeps every stored receiver URL slash-terminated; a value ending in "push"
					// becomes "push/".
					if(!RECEIVER_SERVER_URL.endsWith("/")) {
						RECEIVER_SERVER_URL += "/";
					}
					mPushConfigInfo.setReceiverServerUrl(RECEIVER_SERVER_URL);
					PushUtils.setStringToStorage("RECEIVER_SERVER_URL", RECEIVER_SERVER_URL, context);
				}
				
				Log.i("Push","CUSTOM URL SETTIING["+RECEIVER_SERVER_URL+"]");
			}catch (JSONException e){
				PushLog.e(PushHandler.class.getSimpleName(), "[initPushConfigInfo] Check user settings.");
			}
		}
				
		// True once a parse has been attempted in this process. Calls made after that, with or
		// without params, do not read the asset again.
		if (isPushInit == false) {
			// Receiver action suffixes whose declaring classes are looked up in the app's Android
			// manifest and cached in PushUtils.
			String []strReceiver = { ".UPNS_MESSAGE_ARRIVED",".GCM_MESSAGE_ARRIVED",
									 ".ACTION_COMPLETED",".ACTION_GCM",".ACTION_UPNS"
								   };
			AndroidXMLDecompress xml = new AndroidXMLDecompress(context);
			List<String> listReceiver = null;

			// Each suffix is resolved once per process. Only suffixes without a cached entry make
			// AndroidXMLDecompress read the manifest.
			for (String str : strReceiver) {
				if (PushUtils.getPathAndroidManifestReceiver(str) == null) {
					listReceiver = (ArrayList<String>) xml.getReceivers(new String[] { str });
					PushUtils.putPathAndroidManifestReceiver(str, (ArrayList<String>) listReceiver);
				}
			}
					
			try {
				String fileName = "res/Manifest.xml";
				// If the asset cannot be opened, the exception reaches the outer catch before a
				// new config is created. mPushConfigInfo then keeps its previous value, which is
				// null on a first run.
				InputStream in = context.getAssets().open(fileName);
								
			    // The id from the license file is saved under PACKAGE_NAME once the receiver
			    // elements have been read.
			    String appId = FileUtils.getAppIdFromLicense(context);
			    
				String receiverServerUrlValue = "";
				String logServerUrlValue = "";
				// Default used while no receiver element has been processed. A document without a
				// receiver element leaves both push types as UPNS.
				String pushTypeValue = "UPNS";
				String pushLogValue = "";
				String data_enc = "n";
		
				// A fresh object replaces any earlier config. Values not set from tags below keep
				// the PushConfigInfo defaults.
				mPushConfigInfo = new PushConfigInfo();
				mPushConfigInfo.setPushType(pushTypeValue);
				mPushConfigInfo.setPropertyPushType(pushTypeValue);

				DocumentBuilderFactory dbFactoty = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactoty.newDocumentBuilder();
				Document doc;
				try {
					// The finally block closes the asset stream whether or not parsing throws.
					doc = dBuilder.parse(new InputSource(in));
				} finally {
					in.close();
				}
				// normalize merges adjacent text nodes. Each getChildNodes().item(0) below then
				// holds a tag's whole text.
				doc.getDocumentElement().normalize();
		
				// Check debug mode
				NodeList LOG = doc.getElementsByTagName("log");
				// getElementsByTagName searches the whole document, so this finds the first log
				// element anywhere, including one nested in a receiver element. The receiver-level
				// log tag is applied again further down and decides the final setting.
				if (LOG != null && LOG.item(0) != null)
				{
					// An empty log element has no text child, so getNodeValue is called on null.
					// The exception ends the whole parse through the outer catch.
					pushLogValue = LOG.item(0).getChildNodes().item(0).getNodeValue();
					if (pushLogValue.equalsIgnoreCase("y"))
					{
						// "y" in any case turns on debug logging, stores the choice and raises
						// Logger to the ALL level. Any other text turns debug logging off.
						PushLog.setDebugOn(true);
						PushLog.setUseLogging("Y", context);
						Logger.setLevel = PushLog.ALL;
					}
					else
					{
						PushLog.setDebugOn(false);
						PushLog.setUseLogging("N", context);
					}
				}

				// OPENSSL HOSTNAME
				try {
					// Every option element writes KEY_OPENSSL_HOSTNAME, so the last option element
					// decides the stored value. An option without an openssl-hostname tag stores
					// an empty string.
					NodeList optionNodeList = doc.getElementsByTagName("option");
						if(optionNodeList != null){
						String openssl_hostname = "";
							for (int i = 0; i < optionNodeList.getLength(); i++) {
				
								Node node = optionNodeList.item(i);
				
								Element elem = (Element) node;
				
				
								try {
									NodeList iEl = elem.getElementsByTagName("openssl-hostname");
									openssl_hostname = iEl.item(0).getChildNodes().item(0).getNodeValue();
									if (!TextUtils.isEmpty(openssl_hostname)) {
										PushUtils.setStringToStorage("KEY_OPENSSL_HOSTNAME", openssl_hostname, context);
									}else{
										PushUtils.setStringToStorage("KEY_OPENSSL_HOSTNAME", "", context);
									}
				
								}catch (Exception e){
									// A missing or empty openssl-hostname tag lands here and
									// clears the stored hostname rather than keeping an old one.
									PushUtils.setStringToStorage("KEY_OPENSSL_HOSTNAME", "", context);
								}
				
							}
						}
				}catch (Exception e){
					e.printStackTrace();
				}

				// PROPERTY FILE에 정의된 RECEIVER, UPNS TAG
				NodeList nodeList = doc.getElementsByTagName("receiver");
				// Each receiver element sets the same config fields. With several elements, the
				// later element's values overwrite the earlier ones.
				for (int i = 0; i < nodeList.getLength(); i++) {

					Node node = nodeList.item(i);

					Element elem = (Element) node;
					
					try {
						// file-log "y" in any case enables file logging through PushLog; any other
						// value disables it. A missing tag only sets the flag to false and leaves
						// PushLog's file logging untouched.
						NodeList iEl = elem.getElementsByTagName("file-log");
						String file_log = iEl.item(0).getChildNodes().item(0).getNodeValue();
						mPushConfigInfo.setFileLog(file_log.toLowerCase().equals("y"));
						PushLog.d("init", "file log :" + mPushConfigInfo.getIsFileLog());
						if (mPushConfigInfo.getIsFileLog()) {
							PushLog.setUseFileLogging(context, "Y", true);
						} else {
							PushLog.setUseFileLogDisable();
						}
						
					} catch (Exception e) {
						PushLog.d("init", "file log : false");
						mPushConfigInfo.setFileLog(false);
					}
					
					try{
						// allow-guest decides whether checkAllowCuid accepts an empty or "guest"
						// CUID. A missing tag defaults to true, so guests are accepted.
						NodeList iEl = elem.getElementsByTagName("allow-guest");
						String allowGuest = iEl.item(0).getChildNodes().item(0).getNodeValue();
						mPushConfigInfo.setAllowGuest(allowGuest.toLowerCase().equals("y"));
						PushLog.d("init", "allow-guest :" + mPushConfigInfo.getAllowGuest());
					} catch(Exception e) {
						PushLog.d("init", "allow-guest defalut setting : true");
						mPushConfigInfo.setAllowGuest(true);
					}
									
					try {
						// When the tag is present, its text is stored as-is and the flag is true.
						// When it is missing, a fixed built-in list is stored and the flag is
						// false, so readers can tell the two apart.
						NodeList iEl = elem.getElementsByTagName("security-indexes");
						String securityIndexValue = iEl.item(0).getChildNodes().item(0).getNodeValue();
						mPushConfigInfo.setSecurityIndexes(securityIndexValue);
						mPushConfigInfo.setIsSecurityIndexes(true);
					} catch (Exception e) {
						PushLog.d("init", "security-indexes defalut setting.");
						mPushConfigInfo.setSecurityIndexes("0x4ba 0x36e 0x72f 0x7ab 0x243 0x276 0x4fa 0x77d 0x598 0x72e 0x21b 0x5de 0x267 0x296 0x5f2 0x694");
						mPushConfigInfo.setIsSecurityIndexes(false);
					}
						
					// A type saved by changePushService under EDIT_PUSH_TYPE takes precedence over
					// the android-push-type tag. The tag is read outside any inner try, so when no
					// edit type is stored it is required; without it the outer catch ends the
					// parse.
					String editPushType = PushUtils.getStringFromStorage("EDIT_PUSH_TYPE", context);	

					if (TextUtils.isEmpty(editPushType)) {
						NodeList iEl = elem.getElementsByTagName("android-push-type");
						pushTypeValue = iEl.item(0).getChildNodes().item(0).getNodeValue();
						PushLog.d("android - push - type ", "pushtype [" +pushTypeValue+"]");
					} else {
						pushTypeValue = editPushType;
						PushLog.d("android - push - type  EDIT_PUSH_TYPE", "pushtype [" +pushTypeValue+"]");
						
					}
					
					// FCM is folded into GCM, so the rest of the library compares only against
					// "GCM". For example, a tag value of "FCM" leaves both push type and property
					// push type as "GCM".
					if(pushTypeValue.equals("FCM")){
						pushTypeValue = "GCM";
					}

					
					// For ALL, the working push type becomes UPNS while the property type keeps
					// ALL. Callers test the property type for ALL before anything else, so they
					// run both channels.
					if(pushTypeValue.equals("ALL")){
						mPushConfigInfo.setPushType("UPNS");	
					}else{
						mPushConfigInfo.setPushType(pushTypeValue);
					}
					mPushConfigInfo.setPropertyPushType(pushTypeValue);
					PushLog.d("android - push - type  ", "setpushtype [" +mPushConfigInfo.getPushType()+"]");
					PushLog.d("android - push - type  ", "propertyPushType [" +mPushConfigInfo.getPropertyPushType()+"]");
					// Reset for each receiver element, so one element's data-encryption value
					// cannot carry over to the next.
					data_enc = "n";
					
					try {
						NodeList iEl = elem.getElementsByTagName("data-encryption");
						data_enc = iEl.item(0).getChildNodes().item(0).getNodeValue();

					} catch (Exception e) {
						// data-encryption tag is optional
					}
					
					// Encryption overrides the working type whatever was read above, but the
					// property type stays as read. For example, a type of GCM with data-encryption
					// "y" gives push type UPNC and property type GCM, and the UPNS paths are taken
					// from then on.
					if (!TextUtils.isEmpty(data_enc) && data_enc.toLowerCase().trim().equals("y")) {
						mPushConfigInfo.setPushType("UPNC");
						mPushConfigInfo.setDataEnc(true);
					}
	
					// Stored after the encryption override, so API_TYPE holds UPNS, UPNC or GCM as
					// finally chosen.
					PushUtils.setStringToStorage("API_TYPE", mPushConfigInfo.getPushType(), context);
					
					PushLog.d("init","data-encryption : " + data_enc);
					
					try {
						NodeList iEl = elem.getElementsByTagName("page");
						String pushPageValue = iEl.item(0).getChildNodes().item(0).getNodeValue();
						
						// Strips one leading slash, so "/index.html" becomes "index.html". A page
						// value that is only "/" becomes empty.
						if (pushPageValue.startsWith("/")) {
							pushPageValue = pushPageValue.substring(1,pushPageValue.length());
						}
						mPushConfigInfo.setPushPage(pushPageValue);
					}catch (Exception e) {
						PushLog.v("PushHandler", "page tag default setting.");
						mPushConfigInfo.setPushPage("");
					}

					try {
						// A missing server tag yields an empty string here, which the slash rule
						// below turns into "/".
						NodeList iEl = elem.getElementsByTagName("server");
						receiverServerUrlValue = iEl.item(0).getChildNodes().item(0).getNodeValue();
					} catch (Exception e) {
						PushLog.e("PushHandler", "Not exist upmc server tag.");
						receiverServerUrlValue = "";
					}
					
					// A non-empty custom receiver URL saved from the params replaces the server
					// tag's value.
					if(!PushUtils.getStringFromStorage("CUSTOM_RECEIVER_SERVER_URL", context, "").equals("")){
						receiverServerUrlValue = PushUtils.getStringFromStorage("CUSTOM_RECEIVER_SERVER_URL", context);
					}						
					
					// 기존 properties에 /로 끝나지 않는 데이터에 대항 처리
					if(!receiverServerUrlValue.endsWith("/")) {
						// Applies the same trailing-slash rule as the params phase, so the config
						// and RECEIVER_SERVER_URL always end in "/".
						receiverServerUrlValue += "/";
					}
					
					mPushConfigInfo.setReceiverServerUrl(receiverServerUrlValue);
					PushUtils.setStringToStorage("RECEIVER_SERVER_URL", receiverServerUrlValue, context);
					
					try {
						NodeList iEl = elem.getElementsByTagName("log-server");
						logServerUrlValue = iEl.item(0).getChildNodes().item(0).getNodeValue();
					} catch (Exception e) {
						PushLog.i("PushHandler", "Not exist log server tag.");
						logServerUrlValue = "";
					}
					
					// As with the receiver URL, a stored non-empty CUSTOM_LOG_SERVER_URL overrides
					// the tag. This class only reads that key and never writes it.
					if(!PushUtils.getStringFromStorage("CUSTOM_LOG_SERVER_URL", context, "").equals("")){
						logServerUrlValue = PushUtils.getStringFromStorage("CUSTOM_LOG_SERVER_URL", context);
					}
					
					// The config gets a log server URL only when one is known. Storage is written
					// either way, so an empty value clears a previously stored LOG_SERVER_URL.
					if(!TextUtils.isEmpty(logServerUrlValue)){
						if(!logServerUrlValue.endsWith("/")) {
							logServerUrlValue += "/";
						}
						mPushConfigInfo.setLogServerUrl(logServerUrlValue);
						PushUtils.setStringToStorage("LOG_SERVER_URL", logServerUrlValue, context);
					}else{
						PushUtils.setStringToStorage("LOG_SERVER_URL",logServerUrlValue, context);
					}
					
					NodeList timeoutList = elem.getElementsByTagName("timeout");
					// timeout is optional. When present, its text must parse as an int, or the
					// NumberFormatException ends the parse through the outer catch.
					if (timeoutList != null && timeoutList.item(0) != null) {
						String timeOutValue = timeoutList.item(0).getChildNodes().item(0).getNodeValue();
						mPushConfigInfo.setTimeout(timeOutValue);
						PushUtils.setIntToStorage("KEY_RECEIVER_SERVER_TIMEOUT", Integer.parseInt(timeOutValue), context);
					}

					// Check debug mode
					NodeList pushLog = elem.getElementsByTagName("log");
					// Receiver-level log setting, applied after the document-level one; when both
					// exist, this one is what remains in effect.
					if (pushLog.item(0) != null)
					{
						pushLogValue = pushLog.item(0).getChildNodes().item(0).getNodeValue();
						if (pushLogValue.equalsIgnoreCase("y"))
						{
							PushLog.setDebugOn(true);
							PushLog.setUseLogging("Y", context);
							Logger.setLevel = PushLog.ALL;
						}
						else
						{
							PushLog.setDebugOn(false);
							PushLog.setUseLogging("N", context);
						}
					}

					try {
						NodeList iEl = elem.getElementsByTagName("device-type");
						String deviceTypeValue = iEl.item(0).getChildNodes().item(0).getNodeValue();
						// device-type defaults to "mobile"; the value "stb" makes UPNS
						// registration send a set-top-box id as the name.
						mPushConfigInfo.setDeviceType(deviceTypeValue);
					} catch (Exception e) {
						PushLog.e("PushHandler", "device-type tag default setting.");
						mPushConfigInfo.setDeviceType("mobile");
					}

					try {
						NodeList iEl = elem.getElementsByTagName("version");
						String versionTypeValue = iEl.item(0).getChildNodes().item(0).getNodeValue();
						// version defaults to "4.0" and is sent in the registration payloads.
						mPushConfigInfo.setVersion(versionTypeValue);
					} catch (Exception e) {
						PushLog.e("PushHandler", "version tag default setting.");
						mPushConfigInfo.setVersion("4.0");
					}

					try {
						NodeList iEl = elem.getElementsByTagName("customer-code");
						String customerCodeValue = iEl.item(0).getChildNodes().item(0).getNodeValue();
						mPushConfigInfo.setCustomerCode(customerCodeValue);
					} catch (Exception e) {
						PushLog.i("PushHandler", "customer-code tag default setting.");
						mPushConfigInfo.setCustomerCode("");
					}

					try {
						NodeList iEl = elem.getElementsByTagName("policy");
						String serverPolicy = iEl.item(0).getChildNodes().item(0).getNodeValue();
						// policy defaults to "user". Any other value makes the GCM paths send CUID
						// "GUEST" instead of the real user id.
						mPushConfigInfo.setServerPolicy(serverPolicy);
					} catch (Exception e) {
						PushLog.e("PushHandler", "policy tag default setting.");
						mPushConfigInfo.setServerPolicy("user");
					}
					
					try {
						// The sender id is read only for GCM, FCM or a property type of ALL. A GCM
						// type turned into UPNC by data-encryption skips it. gcm-sender-id is
						// preferred and fcm-sender-id is the fallback; the value is also published
						// through PushConstants.GCM_SENDER_ID.
						if(mPushConfigInfo.getPushType().equals("GCM")||mPushConfigInfo.getPushType().equals("FCM")||mPushConfigInfo.getPropertyPushType().equals("ALL")){
							NodeList iEl = elem.getElementsByTagName("gcm-sender-id");
							if(iEl == null || iEl.getLength() <= 0) {
								iEl = elem.getElementsByTagName("fcm-sender-id");
							}
							String gcmSenderId = iEl.item(0).getChildNodes().item(0).getNodeValue();
							mPushConfigInfo.setGcmSenderId(gcmSenderId);
							PushConstants.GCM_SENDER_ID = gcmSenderId;
						}
					} catch (Exception e) {
						Logger.e("Not declared SENDER ID");
					}
					
					try {
						NodeList iEl = elem.getElementsByTagName("use-phone_number");
						// The tag name uses an underscore, "use-phone_number". "y" in any case
						// enables it; a missing tag stores false.
						boolean use_phone_number = iEl.item(0).getChildNodes().item(0).getNodeValue().toLowerCase().equals("y");
						PushUtils.setUsePhoneNumber(context, use_phone_number);																					
					} catch (Exception e) {
						PushLog.e("PushHandler", "use-phone_number tag default setting. = false");
						PushUtils.setUsePhoneNumber(context, false);
					}

					try {
						NodeList iEl = elem.getElementsByTagName("use-permission");
						String useReceivePermission = iEl.item(0).getChildNodes().item(0).getNodeValue();
						// use-permission is compared to "Y" ignoring case; anything else, or a
						// missing tag, gives false.
						mPushConfigInfo.setUsePermission(("Y".equalsIgnoreCase(useReceivePermission)));
						PushLog.d("PushHandler","useReceivePermission: "+useReceivePermission);
					} catch (Exception e) {
						PushLog.d("PushHandler","use-permission tag default setting. useReceivePermission: N");
						mPushConfigInfo.setUsePermission(false);
					}
					
				}

				// 패키지명 설정
				PushUtils.setStringToStorage("PACKAGE_NAME", appId, context);

				// The upns section is read only for non-GCM types. UPNS, UPNC and ALL configs get
				// agent and timing settings from it.
				if(!mPushConfigInfo.getPushType().equals("GCM")){
				NodeList upnsNodeList = doc.getElementsByTagName("upns");
				
				for (int i = 0; i < upnsNodeList.getLength(); i++) {

					Node node = upnsNodeList.item(i);

					Element elem = (Element) node;
					// Skips null entries of the node list.
					if(elem == null) continue;
					
					NodeList serviceTypeList = elem.getElementsByTagName("agent-service-type");
					if ( serviceTypeList != null) {
						// agent-service-type is expected in each upns element; its value "inapp"
						// or "agent" selects whether the push service runs inside this app or in
						// the external agent package. A missing tag makes item(0) null, and the
						// exception ends the parse.
						String upnsServiceTypeValue = serviceTypeList.item(0).getChildNodes().item(0).getNodeValue();
						mPushConfigInfo.setUpnsServiceType(upnsServiceTypeValue);
					}

					// Agent mode additionally requires agent-apk-name, agent-package-name and
					// agent-classpath. getReceivedPackageName and runPushAgent use the package
					// name as the broadcast or service target.
					if ("agent".equals(mPushConfigInfo.getUpnsServiceType())) { 
						
						NodeList apkNameList = elem.getElementsByTagName("agent-apk-name");
						if ( apkNameList != null) {
							String apkNameValue = apkNameList.item(0).getChildNodes().item(0).getNodeValue();
							mPushConfigInfo.setAgentApkName(apkNameValue);
						}

						NodeList agentPackageNameList = elem.getElementsByTagName("agent-package-name");
						if ( agentPackageNameList != null ) {
							String agentPackageNameValue = agentPackageNameList.item(0).getChildNodes().item(0).getNodeValue();
							mPushConfigInfo.setAgentPackageName(agentPackageNameValue);
						}

						NodeList classPathList = elem.getElementsByTagName("agent-classpath");
						if ( classPathList != null ) {
							String classPathValue = classPathList.item(0).getChildNodes().item(0).getNodeValue();
							mPushConfigInfo.setUpnsClassPath(classPathValue);
						}
					}

					if(mPushConfigInfo.getPushType().equals("GCM")) continue;
					
					try {
						NodeList iEl = elem.getElementsByTagName("agent-server-url");
						iEl.item(0).getChildNodes().item(0).getNodeValue();
					} catch (Exception e) {
						PushLog.d("PushHandler", "Not exist agent-server-url tag.");
					}
										
					String CUSTOM_UPNS_SERVER_URL = PushUtils.getStringFromStorage("CUSTOM_UPNS_SERVER_URL", context, "");
					if(!CUSTOM_UPNS_SERVER_URL.equals("")){
						CUSTOM_UPNS_SERVER_URL = PushUtils.getStringFromStorage("CUSTOM_UPNS_SERVER_URL", context);
					}
					
					NodeList restartIntervalList = elem.getElementsByTagName("agent-restart-interval");					
					// 서비스 기동주기
					if (restartIntervalList != null && restartIntervalList.item(0) != null) {
						String t_nUpnsRestartInterval = restartIntervalList.item(0).getChildNodes().item(0).getNodeValue();
						mPushConfigInfo.setUpnsRestartInterval(t_nUpnsRestartInterval);
						
						long nUpnsRestartInterval = 0;
						try {
							nUpnsRestartInterval = Long.parseLong(t_nUpnsRestartInterval);
							Logger.e("restart interval : "+nUpnsRestartInterval);
							PushUtils.setKeepAliveTime(nUpnsRestartInterval*1000, context);
						} catch (Exception e) {
							e.printStackTrace();
						}

						PushUtils.setStringToStorage("RESTART_INTERVAL", t_nUpnsRestartInterval, context);
						PushUtils.setMqttKeepAliveWaitSecs(PushConstants.MQTT_KEEP_ALIVE_WAIT, context);
					} else {
						// Without the tag, the restart interval defaults to 60 seconds: "60" is
						// stored and the keep-alive is set to 60000 ms.
						PushUtils.setStringToStorage("RESTART_INTERVAL", "60", context);
						Logger.i("restart interval (default setting) :60");
						
						PushUtils.setKeepAliveTime(60000, context);
						PushUtils.setMqttKeepAliveWaitSecs(PushConstants.MQTT_KEEP_ALIVE_WAIT, context);
					}

					NodeList receiveConfirmList = elem.getElementsByTagName("agent-receive-confirm");
					// agent-receive-confirm is optional; when present, its value goes to both the
					// config and KEY_RECEIVE_CONFIRM_TYPE.
					if (receiveConfirmList != null && receiveConfirmList.item(0) != null) {
					String keyReceiveConfirmTypeValue = receiveConfirmList.item(0).getChildNodes().item(0).getNodeValue();
					mPushConfigInfo.setReceiveConfirmType(keyReceiveConfirmTypeValue);
					PushUtils.setStringToStorage("KEY_RECEIVE_CONFIRM_TYPE", keyReceiveConfirmTypeValue, context);
					}
				
					try {
						NodeList iEl = elem.getElementsByTagName("reconnect-interval");
						String reconnect_interval = iEl.item(0).getChildNodes().item(0).getNodeValue();
				
						// Values are comma-separated seconds, converted to milliseconds. "5" sets
						// all three retry intervals to 5000. "5,10,30" gives 5000, 10000 and
						// 30000, and values after the third are ignored. Exactly two values match
						// neither branch, so the intervals keep their previous values.
						String[] reconnectInterval = reconnect_interval.split(",");
						int reconnectInterval1, reconnectInterval2, reconnectInterval3;
				
						if (reconnectInterval != null && reconnectInterval.length == 1) {
							reconnectInterval1 = Integer.parseInt(reconnectInterval[0].trim());
				
							PushConstants.RETRY_INTERVAL_CNT1 = reconnectInterval1 * 1000;
							PushConstants.RETRY_INTERVAL_CNT2 = reconnectInterval1 * 1000;
							PushConstants.RETRY_INTERVAL_CNT3 = reconnectInterval1 * 1000;
				
						} else if (reconnectInterval != null && reconnectInterval.length > 2) {
							reconnectInterval1 = Integer.parseInt(reconnectInterval[0].trim());
							reconnectInterval2 = Integer.parseInt(reconnectInterval[1].trim());
							reconnectInterval3 = Integer.parseInt(reconnectInterval[2].trim());
				
							PushConstants.RETRY_INTERVAL_CNT1 = reconnectInterval1 * 1000;
							PushConstants.RETRY_INTERVAL_CNT2 = reconnectInterval2 * 1000;
							PushConstants.RETRY_INTERVAL_CNT3 = reconnectInterval3 * 1000;
				
						} 
						PushLog.d("PushHandler","reconnect-interval:  reconnect-interval1: " +
								PushConstants.RETRY_INTERVAL_CNT1 + " reconnect-interval2: "
								+ PushConstants.RETRY_INTERVAL_CNT2 + " reconnect-interval3: "
								+ PushConstants.RETRY_INTERVAL_CNT3);
						
					} catch (Exception e) {
						PushLog.d("PushHandler",
								"reconnect-interval tag default setting:  reconnect-interval1: "
								+ PushConstants.RETRY_INTERVAL_CNT1 + " reconnect-interval2: "
										+ PushConstants.RETRY_INTERVAL_CNT2 + " reconnect-interval3: "
								+ PushConstants.RETRY_INTERVAL_CNT3);
					}				
				
				
					try {
						NodeList iEl = elem.getElementsByTagName("reallocate-interval");
						String reallocate_interval = iEl.item(0).getChildNodes().item(0).getNodeValue();
				
						// Same format as reconnect-interval. One value fills all three reallocate
						// intervals, three or more fill them in order, and exactly two leave them
						// unchanged.
						String[] reallocateInterval = reallocate_interval.split(",");
						int reallocateInterval1, reallocateInterval2, reallocateInterval3;
				
						if (reallocateInterval != null && reallocateInterval.length == 1) {
							reallocateInterval1 = Integer.parseInt(reallocateInterval[0].trim());
							PushConstants.REALLOCATE_INTERVAL_CNT1 = reallocateInterval1 * 1000;
							PushConstants.REALLOCATE_INTERVAL_CNT2 = reallocateInterval1 * 1000;
							PushConstants.REALLOCATE_INTERVAL_CNT3 = reallocateInterval1 * 1000;
				
						} else if (reallocateInterval != null && reallocateInterval.length > 2) {
							reallocateInterval1 = Integer.parseInt(reallocateInterval[0].trim());
							reallocateInterval2 = Integer.parseInt(reallocateInterval[1].trim());
							reallocateInterval3 = Integer.parseInt(reallocateInterval[2].trim());
				
							PushConstants.REALLOCATE_INTERVAL_CNT1 = reallocateInterval1 * 1000;
							PushConstants.REALLOCATE_INTERVAL_CNT2 = reallocateInterval2 * 1000;
							PushConstants.REALLOCATE_INTERVAL_CNT3 = reallocateInterval3 * 1000;
						} 
						
						PushLog.d("PushHandler",
								"reallocate-interval:  reallocate-interval1: "
								+ PushConstants.REALLOCATE_INTERVAL_CNT1
								+ " reallocate-interval2: "
								+ PushConstants.REALLOCATE_INTERVAL_CNT2
										+ " reallocate-interval3: "
								+ PushConstants.REALLOCATE_INTERVAL_CNT3);
						
					} catch (Exception e) {
						PushLog.d("PushHandler",
								"reallocate-interval tag default setting:  reallocate-interval1: "
								+ PushConstants.REALLOCATE_INTERVAL_CNT1
								+ " reallocate-interval2: "
								+ PushConstants.REALLOCATE_INTERVAL_CNT2
								+ " reallocate-interval3: "
								+ PushConstants.REALLOCATE_INTERVAL_CNT3);
					}				
				
					try {
						NodeList iEl = elem.getElementsByTagName("retry-regist-count");
						String retry_count = iEl.item(0).getChildNodes().item(0).getNodeValue();
						// Stored as the raw string with no numeric check; a missing tag keeps the
						// existing PushConstants.MAX_ATTEMPTS.
						PushConstants.MAX_ATTEMPTS = retry_count;
				
					} catch (Exception e) {
						PushLog.d("PushHandler",
								"retry-regist-count tag default setting. retry-regist-count: "
								+ PushConstants.MAX_ATTEMPTS);
					}
				}
				}

			} catch (Exception e) {
				// Any failure in the asset parse ends up here. A config created before the failure
				// stays in place with only the fields set so far.
				e.printStackTrace();
			}
			
			// This is set even when the parse above failed, so the manifest is parsed once per
			// process, and again only when changePushService clears isPushInit for a new type.
			isPushInit = true;
		}
	}
	
	/**
	 * Switches the push channel at runtime. The new type comes from EDIT_PUSH_TYPE in params; a
	 * missing key throws and is swallowed by the catch. The current channel is unregistered, and
	 * re-registration is scheduled under the new type.
	 */
	public void changePushService(Context context, JSONObject params) {
		if(mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
		
		try {
			
			// getPushType never returns ALL, since a property type of ALL is parsed as UPNS. The
			// comparison therefore uses UPNS, UPNC or GCM.
			String savedPushType = mPushConfigInfo.getPushType();
			String editPushType =  params.getString("EDIT_PUSH_TYPE");
			
			// An empty or unchanged type returns before anything is stored or unregistered.
			if (TextUtils.isEmpty(editPushType) || editPushType.equals(savedPushType)) {
				PushLog.e("PushHandler", "changePushService editPushType: " + editPushType);		
				PushLog.e("PushHandler", "changePushService savedPushType: " + savedPushType);
				return;
			}
			
			// Stored before the re-parse, because initPushConfigInfo reads EDIT_PUSH_TYPE ahead of
			// the manifest tag.
			PushUtils.setStringToStorage("EDIT_PUSH_TYPE", editPushType, context);
			
				// The unregistrations run under the old type. GCM unregisters Firebase only, UPNS
				// unregisters UPNS only, and any other type, such as UPNC, unregisters both.
				if ("GCM".equals(savedPushType)) {
					unregisterGcmServiceForChange(context);
				} else if ("UPNS".equals(savedPushType)) {
					unregisterUpnsServiceForChange(context);
				} else {
					unregisterGcmServiceForChange(context);
					unregisterUpnsServiceForChange(context);
				}
			
			String cuid;
			String cname;
			
			// An id passed in params wins; otherwise the stored CUID and CNAME are used, with
			// "GUEST" when nothing is stored.
			if (params.has("CUID")) {
				cuid = params.getString("CUID");
			} else {
				cuid = PushUtils.getStringFromStorage("CUID", context, "GUEST");
			}
			
			if (params.has("CNAME")) {
				cname = params.getString("CNAME");
			} else {
				cname = PushUtils.getStringFromStorage("CNAME", context, "GUEST");
			}

			// When the user is rejected, nothing is re-registered, although the old channel has
			// already been unregistered and EDIT_PUSH_TYPE already stored.
			if (checkAllowCuid(context, cuid)) {

				final String uid = cuid;
				final String name = cname;
				
				// Re-registration is posted 500 ms later, after the unregister broadcasts above
				// have been sent. The manifest is parsed again there: the unregistrations still read
				// the old type, the registration the stored EDIT_PUSH_TYPE. new Handler() binds to
				// the calling thread's Looper, so this method must be called on a Looper thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						isPushInit = false;
						initPushConfigInfo(context);
						registerServiceAndUserForChange(context, uid, name);
					}
				}, 500);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the UPNS service by broadcasting START_PUSHSERVICE with the whole config attached.
	 * GCM configs do nothing.
	 */
	public void startPushService(Context context) {
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
					
		if(mPushConfigInfo.getPushType().equals("GCM")) return;
		
		String url = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
		// Nothing happens until UPNS_SERVER_URL is stored. This class only reads that key and
		// never writes it.
		if (url == null) return;
		
		Intent intent = new Intent(context.getPackageName() + ".START_PUSHSERVICE");
		intent.putExtra("push_config_info", mPushConfigInfo);
		PushUtils.sendBroadcast(context, intent);
		
	}

	/**
	 * Broadcasts STOP_PUSHSERVICE to this app's package; GCM configs do nothing.
	 */
	public void stopPushService(Context context) {
		if(mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
		
		if(mPushConfigInfo.getPushType().equals("GCM")) return;
			
		Intent intent = new Intent(context.getPackageName() + ".STOP_PUSHSERVICE");
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * Uses the stored user, falling back to "GUEST" for both id and name.
	 */
	public void registPushUser(Context context) {
		String cuid = PushUtils.getStringFromStorage("CUID", context, "GUEST");
		String cname = PushUtils.getStringFromStorage("CNAME", context, "GUEST");
		registPushUser(context, cuid, cname);
	}

	/**
	 * checkAllowCuid loads the config if needed, so the reads after it find it set. For ALL, the
	 * GCM user is registered only under policy "user", and the UPNS user is always registered.
	 */
	public void registPushUser(Context context, String cuid, String cname) {
		if (checkAllowCuid(context, cuid)) {
			if(mPushConfigInfo.getPropertyPushType().equals("ALL")){
				if(mPushConfigInfo.getServerPolicy().equals("user")){
					registGcmPushUser(context, cuid, cname);
				}
				registUpnsPushUser(context, cuid, cname);
			} else if (PushUtils.isUpns(mPushConfigInfo.getPushType())) {
				registUpnsPushUser(context, cuid, cname);
			} else {
				registGcmPushUser(context, cuid, cname);
			}
		}
	}

	/**
	 * UPNS and UPNC both go to ACTION_UPNS with the same BUNDLE and the same UPNS_PSID. Only the
	 * pnsid differs, and UPNC is used for any type that is not exactly UPNS.
	 */
	private void registUpnsPushUser(Context context, String cuid, String cname) {
		if (checkAllowCuid(context, cuid)) {
			PushServiceInfo pushServiceInfo = new PushServiceInfo();
			pushServiceInfo.setAppId(PushUtils.getAppId(context));
			pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
			pushServiceInfo.setCuid(cuid);
			pushServiceInfo.setCname(cname);
			pushServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
			pushServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());			
			pushServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
			Intent intent;
			
			if (mPushConfigInfo.getPushType().equals("UPNS")) {
				pushServiceInfo.setPnsid("UPNS");
				pushServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

				intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
				intent.putExtra("BUNDLE", ".UPNS_REG_USER");
			} else { // UPNC
				pushServiceInfo.setPnsid("UPNC");
				pushServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

				intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
				intent.putExtra("BUNDLE", ".UPNS_REG_USER");
				
				
			}
			intent.putExtra("regist_push_info", pushServiceInfo);
			PushUtils.sendBroadcast(context, intent);
		}
	}

	/**
	 * The CUID is sent as given. Callers apply the server policy beforehand, so in ALL mode this
	 * runs only under policy "user".
	 */
	private void registGcmPushUser(Context context, String cuid, String cname) {
		if (checkAllowCuid(context, cuid)) {
			PushServiceInfo pushServiceInfo = new PushServiceInfo();
			pushServiceInfo.setAppId(PushUtils.getAppId(context));
			pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
			pushServiceInfo.setCuid(cuid);
			pushServiceInfo.setCname(cname);
			pushServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
			pushServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());			
			pushServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
			
			pushServiceInfo.setPnsid("GCM");
			pushServiceInfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));

			Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			intent.putExtra("BUNDLE", ".GCM_REG_USER");
			intent.putExtra("regist_push_info", pushServiceInfo);
			PushUtils.sendBroadcast(context, intent);
		}
	}

	/**
	 * Mirror of registPushUser(Context): takes the stored user, with "GUEST" defaults.
	 */
	public void unregistPushUser(Context context) {
		String cuid = PushUtils.getStringFromStorage("CUID", context, "GUEST");
		String cname = PushUtils.getStringFromStorage("CNAME", context, "GUEST");

		unregistPushUser(context, cuid, cname);
	}

	/**
	 * Same routing as registPushUser: for ALL, GCM is included only under policy "user", and UPNS
	 * always.
	 */
	public void unregistPushUser(Context context, String cuid, String cname) {
		if (checkAllowCuid(context, cuid)) {
			if(mPushConfigInfo.getPropertyPushType().equals("ALL")){
				if(mPushConfigInfo.getServerPolicy().equals("user")){
					unregistGcmPushUser(context, cuid, cname);
				}
				unregistUpnsPushUser(context, cuid, cname);
			} else if (PushUtils.isUpns(mPushConfigInfo.getPushType())) {
				unregistUpnsPushUser(context, cuid, cname);
			} else {
				unregistGcmPushUser(context, cuid, cname);
			}
		}
	}

	/**
	 * Same UPNS/UPNC choice as registUpnsPushUser, with the unregister BUNDLE.
	 */
	private void unregistUpnsPushUser(Context context, String cuid, String cname) {
		if (checkAllowCuid(context, cuid)) {
			PushServiceInfo pushServiceInfo = new PushServiceInfo();
			pushServiceInfo.setAppId(PushUtils.getAppId(context));
			pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
			pushServiceInfo.setCuid(cuid);
			pushServiceInfo.setCname(cname);
			pushServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
			pushServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());			
			pushServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
			Intent intent;
			
			if (mPushConfigInfo.getPushType().equals("UPNS")) {
				pushServiceInfo.setPnsid("UPNS");
				pushServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

				intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
				intent.putExtra("BUNDLE", ".UPNS_UNREG_USER");
			} else {
				pushServiceInfo.setPnsid("UPNC");
				pushServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

				intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
				intent.putExtra("BUNDLE", ".UPNS_UNREG_USER");
			}
			intent.putExtra("regist_push_info", pushServiceInfo);
			PushUtils.sendBroadcast(context, intent);
		}
	}

	private void unregistGcmPushUser(Context context, String cuid, String cname) {
		if (checkAllowCuid(context, cuid)) {
			PushServiceInfo pushServiceInfo = new PushServiceInfo();
			pushServiceInfo.setAppId(PushUtils.getAppId(context));
			pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
			// Under any policy other than "user", the GCM unregistration is sent for "GUEST"
			// rather than the given id.
			if(mPushConfigInfo.getServerPolicy().equals("user")){
				pushServiceInfo.setCuid(cuid);
			} else {
				pushServiceInfo.setCuid("GUEST");
				Logger.w("UnRegister GCM [ GUEST ]");
			}
			pushServiceInfo.setCname(cname);
			pushServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
			pushServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());			
			pushServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

			pushServiceInfo.setPnsid("GCM");
			pushServiceInfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));

			Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			intent.putExtra("BUNDLE", ".GCM_UNREG_USER");
			intent.putExtra("regist_push_info", pushServiceInfo);
			PushUtils.sendBroadcast(context, intent);
		}
	}

	/**
	 * Registers the device without a user. ALL registers both channels, UPNS or UPNC registers
	 * UPNS, and everything else registers GCM with sGcmRegType set to service-only.
	 */
	public void registerPushService(Context context) {
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
		
		if(mPushConfigInfo.getPropertyPushType().equals("ALL")) {
			registerGcmService(context);
			registerUpnsService(context);
		} else if (PushUtils.isUpns(mPushConfigInfo.getPushType())) {
			registerUpnsService(context);
		} else {
			sGcmRegType = REG_SERVICE_ONLY;
			registerGcmService(context);
		}
	}

	/**
	 * Same three-way routing as registerPushService, using the unregister calls.
	 */
	public void unregisterPushService(Context context) {
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
				
		if (mPushConfigInfo.getPropertyPushType().equals("ALL")) {
			unregisterGcmService(context);
			unregisterUpnsService(context);
		} else if (PushUtils.isUpns(mPushConfigInfo.getPushType())) {
			unregisterUpnsService(context);
		} else {
			unregisterGcmService(context);
		}
	}

	private void registerUpnsService(Context context) {
				
		// In in-app mode, the push service is started first when it is not running and a UPNS
		// server URL is stored. The broadcast below is sent either way.
		if (getPushConfigInfo(context).getUpnsServiceType().equals("inapp") 
				&& !PushUtils.isServiceRunning(context) ) {

			String url = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
			if (url != null) {
				startPushService(context);
			}
			PushLog.d("PushHandler", "registerUpnsService start pushservice!!");
		}
		
		PushServiceInfo upnsServiceInfo = new PushServiceInfo();
		upnsServiceInfo.setAppId(PushUtils.getAppId(context));
		upnsServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
		upnsServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context)); 
		upnsServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

		String pnsId;
		
		// pnsid derivation: ALL gives UPNS, otherwise the working type; encryption then forces
		// UPNC. For example, property ALL with data-encryption "y" gives UPNS first and UPNC after
		// the override.
		if ("ALL".equals(mPushConfigInfo.getPropertyPushType())) {
			pnsId = "UPNS";
		} else {
			pnsId = mPushConfigInfo.getPushType();
		}
		
		if (!mPushConfigInfo.getPushType().equals("GCM")&& mPushConfigInfo.getIsDataEnc()) {
			pnsId = "UPNC";
		}
		
		upnsServiceInfo.setPnsid(pnsId);
		upnsServiceInfo.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
		upnsServiceInfo.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
		upnsServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
		upnsServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());		
		upnsServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
		upnsServiceInfo.setServerPolicy(mPushConfigInfo.getServerPolicy());
		
		// The payload is built before the guest check. A rejected CUID returns without any
		// broadcast.
		if(!checkAllowCuid(context,upnsServiceInfo.getCuid())) {
			return;
		}
		upnsServiceInfo.setVersion(mPushConfigInfo.getVersion());
		
		// For set-top boxes, the id from PushUtils.getStdId, or else the stored STB_ID, replaces
		// the name. If both are empty, the stored CNAME is kept.
		if (mPushConfigInfo.getDeviceType().equals("stb")) {
			String stbId = PushUtils.getStdId();

			if (TextUtils.isEmpty(stbId)) {
				stbId = PushUtils.getStringFromStorage("STB_ID", context);
			}

			if (TextUtils.isEmpty(stbId) == false) {
				upnsServiceInfo.setCname(stbId);
			}
		}
		
		// In agent mode, the broadcast goes to the agent package rather than this app.
		String packageName = getReceivedPackageName(context);

		Intent intent = new Intent(packageName + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_REG_PUSHSERVICE");
		intent.putExtra("regist_push_info", upnsServiceInfo);
		PushLog.d("PushHandler", "registerUpnsService sendBroadcast!!");
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * Sent to this app's own package, without the agent redirection the register path uses.
	 */
	private void unregisterUpnsService(Context context) {
		Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_UNREG_PUSHSERVICE");
		PushUtils.sendBroadcast(context, intent);
	}
	
	/**
	 * Variant used by changePushService; it differs only in the BUNDLE name, which lets the
	 * receiver tell a switch from a plain unregister.
	 */
	private void unregisterUpnsServiceForChange(Context context) {
		Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_UNREG_PUSHSERVICE_FOR_CHANGE");
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * Asks the receiver(s) whether the device is registered. ALL checks both channels, GCM checks
	 * GCM only, and everything else checks UPNS.
	 */
	public void getResigterService(Context context) {
		if(mPushConfigInfo == null){
			initPushConfigInfo(context);
		}
		
		if (mPushConfigInfo.getPropertyPushType().equals("ALL")) {
			getUpnsRegisterService(context);
			getGCMRegisterService(context);
		} else if (mPushConfigInfo.getPushType().equals("GCM")) {
			getGCMRegisterService(context);
		}else{
			getUpnsRegisterService(context);
		}
	}

	private void getUpnsRegisterService(Context context) {
		PushServiceInfo pushServiceInfo = new PushServiceInfo();
		pushServiceInfo.setAppId(PushUtils.getAppId(context));
		String pnsId;
				
		// Same pnsid derivation as registerUpnsService: ALL gives UPNS, and encryption forces
		// UPNC.
		if ("ALL".equals(mPushConfigInfo.getPropertyPushType())) {
			pnsId = "UPNS";
		} else {
			pnsId = mPushConfigInfo.getPushType();
		}
		
		if(!mPushConfigInfo.getPushType().equals("GCM")&&mPushConfigInfo.getIsDataEnc()){
			pnsId = "UPNC";
		}
		
		pushServiceInfo.setPnsid(pnsId);
		pushServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
		// CUID is read with no default. A user that was never stored therefore reaches
		// checkAllowCuid as empty and is rejected when guests are not allowed.
		pushServiceInfo.setCuid(PushUtils.getStringFromStorage("CUID", context));
		pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
		pushServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context)); 

		pushServiceInfo.setCname(PushUtils.getStringFromStorage("CNAME", context));
		pushServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
	
		if(!checkAllowCuid(context,pushServiceInfo.getCuid())) {
			return;
		}
		
		String packageName = getReceivedPackageName(context);

		Intent intent = new Intent(packageName + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_IS_REGISTERED_SERVICE");
		intent.putExtra("upns_checkon_info", pushServiceInfo);
		PushLog.d("PushHandler", "[getUpnsRegisterService] getRegister upns service sendBroadcast!!");
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * GCM status query: sends the stored GCM_PSID with the user fields to ACTION_GCM of the
	 * resolved package.
	 */
	private void getGCMRegisterService(Context context) {
		PushServiceInfo pushServiceInfo = new PushServiceInfo();
		pushServiceInfo.setAppId(PushUtils.getAppId(context));
		pushServiceInfo.setPnsid("GCM");
		pushServiceInfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));
		pushServiceInfo.setCuid(PushUtils.getStringFromStorage("CUID", context));
		pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
		pushServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context)); 

		pushServiceInfo.setCname(PushUtils.getStringFromStorage("CNAME", context));
		pushServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());

		if(!checkAllowCuid(context,pushServiceInfo.getCuid())) {
			return;
		}
		
		String packageName = getReceivedPackageName(context);
		Intent intent = new Intent(packageName + ".ACTION_GCM");
		intent.putExtra("BUNDLE", ".GCM_IS_REGISTERED_SERVICE");
		intent.putExtra("upns_checkon_info", pushServiceInfo);
		PushLog.d("PushHandler", "[getGCMRegisterService] getRegister gcm service sendBroadcast!!");
		PushUtils.sendBroadcast(context, intent);
	}

	
	/**
	 * Registers device and user together. For ALL, the GCM side uses the real user only under
	 * policy "user" and otherwise GUEST/GUEST, while UPNS always uses the real user.
	 */
	public void registerServiceAndUser(Context context, String cuid, String cname) {
		if (checkAllowCuid(context, cuid)) {
			if (mPushConfigInfo.getPropertyPushType().equals("ALL")) {
				if (mPushConfigInfo.getServerPolicy().equals("user")) {
					registerGcmServiceAndUser(context, cuid, cname);
				} else {
					registerGcmServiceAndUser(context, "GUEST", "GUEST");
				}
				registerUpnsServiceAndUser(context, cuid, cname);
			} else if (PushUtils.isUpns(mPushConfigInfo.getPushType())) {
				registerUpnsServiceAndUser(context, cuid, cname);
			} else {
				// Records that the last GCM-only registration also carried the user.
				sGcmRegType = REG_SERVICE_AND_USER;
				registerGcmServiceAndUser(context, cuid, cname);
			}
		}
	}
	
	/**
	 * Used after a channel switch. Unlike registerServiceAndUser, the ALL branch passes the real
	 * user to GCM, and registerGcmServiceAndUserForChange applies the policy itself.
	 */
	public void registerServiceAndUserForChange(Context context, String cuid, String cname) {
		if (checkAllowCuid(context, cuid)) {
			if (mPushConfigInfo.getPropertyPushType().equals("ALL")) {
				registerGcmServiceAndUserForChange(context, cuid, cname);
				registerUpnsServiceAndUserForChange(context, cuid, cname);
			} else if (PushUtils.isUpns(mPushConfigInfo.getPushType())) {
				registerUpnsServiceAndUserForChange(context, cuid, cname);
			} else {
				sGcmRegType = REG_SERVICE_AND_USER;
				registerGcmServiceAndUserForChange(context, cuid, cname);
			}
		}
	}

	private void registerUpnsServiceAndUser(Context context, String cuid, String cname) {
		if (checkAllowCuid(context, cuid)) {
			// Same in-app service start as registerUpnsService, done before the payload is built.
			if (getPushConfigInfo(context).getUpnsServiceType().equals("inapp") 
					&& !PushUtils.isServiceRunning(context) ) {

				String url = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);

				if (url != null) {
					startPushService(context);
				}
				PushLog.d("PushHandler","[registerUpnsServiceAndUser] start pushservice!!");
			}

			PushServiceInfo upnsServiceInfo = new PushServiceInfo();
			upnsServiceInfo.setAppId(PushUtils.getAppId(context));
			upnsServiceInfo.setCuid(cuid);
			upnsServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
			upnsServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context)); 
			upnsServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

			String pnsType = "ALL".equals(mPushConfigInfo.getPropertyPushType()) ? "UPNS" : mPushConfigInfo.getPushType();
			
			// Encryption forces UPNC unless the type is GCM, matching the other UPNS payload
			// builders.
			pnsType = !mPushConfigInfo.getPushType().equals("GCM")&&mPushConfigInfo.getIsDataEnc()?"UPNC":pnsType;
			upnsServiceInfo.setPnsid(pnsType);

			upnsServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
			upnsServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());			
			upnsServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
			upnsServiceInfo.setVersion(mPushConfigInfo.getVersion());
			upnsServiceInfo.setCname(cname);
			
			String packageName = getReceivedPackageName(context);

			Intent intent = new Intent(packageName + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_REG_SERVICE_AND_USER");		
			intent.putExtra("regist_push_info", upnsServiceInfo);
			PushLog.d("PushHandler","[registerUpnsServiceAndUser] sendBroadcast!!");
			PushUtils.sendBroadcast(context, intent);
		}
	}
	
	/**
	 * Identical to registerUpnsServiceAndUser except for the FOR_CHANGE BUNDLE, which the receiver
	 * can handle differently.
	 */
	private void registerUpnsServiceAndUserForChange(Context context, String cuid, String cname) {
		if (checkAllowCuid(context, cuid)) {
			if (getPushConfigInfo(context).getUpnsServiceType().equals("inapp") 
					&& !PushUtils.isServiceRunning(context) ) {

				String url = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);

				if (url != null) {
					startPushService(context);
				}
				PushLog.d("PushHandler","[registerUpnsServiceAndUserForChange] start pushservice!!");
			}

			PushServiceInfo upnsServiceInfo = new PushServiceInfo();
			upnsServiceInfo.setAppId(PushUtils.getAppId(context));
			upnsServiceInfo.setCuid(cuid);
			upnsServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
			upnsServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context)); 
			upnsServiceInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

			String pnsType = "ALL".equals(mPushConfigInfo.getPropertyPushType()) ? "UPNS" : mPushConfigInfo.getPushType();
			
			pnsType = !mPushConfigInfo.getPushType().equals("GCM")&&mPushConfigInfo.getIsDataEnc()?"UPNC":pnsType;
			upnsServiceInfo.setPnsid(pnsType);

			upnsServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
			upnsServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());			
			upnsServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
			upnsServiceInfo.setVersion(mPushConfigInfo.getVersion());
			upnsServiceInfo.setCname(cname);
			
			String packageName = getReceivedPackageName(context);

			Intent intent = new Intent(packageName + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_REG_SERVICE_AND_USER_FOR_CHANGE");		
			intent.putExtra("regist_push_info", upnsServiceInfo);
			PushLog.d("PushHandler","[registerUpnsServiceAndUserForChange] sendBroadcast!!");
			PushUtils.sendBroadcast(context, intent);
		}
	}
	
	/**
	 * Target package for UPNS broadcasts: the agent package in agent mode, otherwise this app.
	 */
	private String getReceivedPackageName(Context context) {
		String packageName = context.getPackageName();
		if ( getPushConfigInfo(context).getUpnsServiceType().equals("agent")) {
			packageName = getPushConfigInfo(context).getAgentPackageName();
		}
		return packageName;
	}

	/**
	 * Fetches a Firebase token off the main thread and broadcasts a device-only GCM registration.
	 * The token is not saved here; registerGcmServiceAndUser is what stores GCM_PSID.
	 */
	private void registerGcmService(final Context context) {
		AsyncTask<Void, Void, String> mPushServiceTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					// Without a network, only an error is logged and no broadcast is sent.
					if(!PushUtils.checkNetwork(context)) {
						Logger.e("Network is Not Support");
					} else {
						final FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
						// The sender id comes from the manifest parse, and the scope is "FCM".
						String regId = instanceId.getToken(mPushConfigInfo.getGcmSenderId(), "FCM");
						// An empty token is reported to the log server when sending is on, but the
						// registration broadcast still goes out with that empty psid.
						if ( TextUtils.isEmpty(regId) ) {
							if (PushUtils.mIsSendLog == true) {
								LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("gcm token is null"));
							}
						}
						PushLog.d("PushHandler", "registerGcmService regId:: "+regId);
						PushServiceInfo GCMServiceInfo = new PushServiceInfo();
						GCMServiceInfo.setAppId(PushUtils.getAppId(context));
						GCMServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
						GCMServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context)); 
						GCMServiceInfo.setPsid(regId);
						GCMServiceInfo.setPnsid("GCM");
						GCMServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
						GCMServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());			
						GCMServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
						GCMServiceInfo.setServerPolicy(mPushConfigInfo.getServerPolicy());
						
						Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
						intent.putExtra("BUNDLE", ".GCM_REG_PUSHSERVICE");
						intent.putExtra("regist_push_info", GCMServiceInfo);
						PushUtils.sendBroadcast(context, intent);

					}
				} catch (Exception e) {
					e.printStackTrace();
					if (PushUtils.mIsSendLog == true) {
						LogNetworkManager.getInstance(context).sendErrorLog(Logger.getTraceLog(e));
					}
				}
				return null;
			}
		};
		
		// executeOnExecutor exists from Honeycomb onward and runs tasks on the shared pool; older
		// systems fall back to execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mPushServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mPushServiceTask.execute(null, null, null);
		}
	}
	
	/**
	 * Initializes Firebase, fetches the token, stores name and token, and broadcasts a GCM
	 * registration that includes the user.
	 */
	private void registerGcmServiceAndUser(final Context context,final String cuid, final String cname) {
		AsyncTask<Void, Void, String> mPushServiceTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					if(!PushUtils.checkNetwork(context)) {
						Logger.e("Network is Not Support");
					} else {
						PushLog.d("PushHandler", "Firebase App Init");
					    // Firebase is initialized before FirebaseInstanceId.getInstance, which
					    // needs a default app.
					    FirebaseApp.initializeApp(context);
						PushLog.d("PushHandler", "Firebase App Init end ");

						final FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
						String regId = instanceId.getToken(mPushConfigInfo.getGcmSenderId(), "FCM");
						PushLog.d("PushHandler", "[registerGcmServiceAndUser] regId: " + regId);
						if (TextUtils.isEmpty(regId) && PushUtils.mIsSendLog) {
							LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("gcm token is null"));
						}

						// CUID는 PUSHTYPE이 GCM일 경우만 저장
						if (mPushConfigInfo.getPushType().equals("GCM"))
						{
							PushUtils.setStringToStorage("CUID", cuid, context);
						}
						// CNAME and GCM_PSID are stored for every type, including an empty token;
						// CUID is stored only for GCM, as the comment above says.
						PushUtils.setStringToStorage("CNAME", cname, context);
						PushUtils.setStringToStorage("GCM_PSID", regId, context);

						PushServiceInfo GCMServiceInfo = new PushServiceInfo();
						GCMServiceInfo.setAppId(PushUtils.getAppId(context));
						GCMServiceInfo.setCuid(cuid);
						GCMServiceInfo.setCname(cname);
						GCMServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
						GCMServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
						GCMServiceInfo.setPsid(regId);
						GCMServiceInfo.setPnsid("GCM");
						GCMServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
						GCMServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());			
						GCMServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
						GCMServiceInfo.setVersion(mPushConfigInfo.getVersion());
						
						Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
						intent.putExtra("BUNDLE", ".GCM_REG_SERVICE_AND_USER");
						intent.putExtra("regist_push_info", GCMServiceInfo);
						PushUtils.sendBroadcast(context, intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (PushUtils.mIsSendLog) {
						LogNetworkManager.getInstance(context).sendErrorLog(Logger.getTraceLog(e));
					}
				}
				return null;
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mPushServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mPushServiceTask.execute(null, null, null);
		}
	}
	
	/**
	 * Change-time GCM registration. It reloads the config if it is gone, because it runs after
	 * changePushService's delayed re-parse.
	 */
	private void registerGcmServiceAndUserForChange(final Context context,final String cuid, final String cname) {
		AsyncTask<Void, Void, String> mPushServiceTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					
					if (PushHandler.mPushConfigInfo == null) {
						PushHandler.getInstance().initPushConfigInfo(context);
					}
					
					if(!PushUtils.checkNetwork(context)) {
						Logger.e("Network is Not Support");
					} else {
						final FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
						String regId = instanceId.getToken(mPushConfigInfo.getGcmSenderId(), "FCM");
						PushLog.d("PushHandler", "[registerGcmServiceAndUserForChange] regId: " + regId);
						if (TextUtils.isEmpty(regId) && PushUtils.mIsSendLog) {
							LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("gcm token is null"));
						}

						// CUID는 PUSHTYPE이 GCM일 경우만 저장
						if (mPushConfigInfo.getPushType().equals("GCM"))
						{
							PushUtils.setStringToStorage("CUID", cuid, context);
						}
						PushUtils.setStringToStorage("CNAME", cname, context);
						PushUtils.setStringToStorage("GCM_PSID", regId, context);

						PushServiceInfo GCMServiceInfo = new PushServiceInfo();
						GCMServiceInfo.setAppId(PushUtils.getAppId(context));
						// The server policy is applied here instead of by the caller: non-"user"
						// policies register GCM as "GUEST".
						if(mPushConfigInfo.getServerPolicy().equals("user")) {
							GCMServiceInfo.setCuid(cuid);
						} else {
							GCMServiceInfo.setCuid("GUEST");
							Logger.w("UnRegister GCM [ GUEST ]");
						}
						GCMServiceInfo.setCname(cname);
						GCMServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
						GCMServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
						GCMServiceInfo.setPsid(regId);
						GCMServiceInfo.setPnsid("GCM");
						GCMServiceInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
						GCMServiceInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());			
						GCMServiceInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
						GCMServiceInfo.setVersion(mPushConfigInfo.getVersion());
						
						Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
						intent.putExtra("BUNDLE", ".GCM_REG_SERVICE_AND_USER_FOR_CHANGE");
						intent.putExtra("regist_push_info", GCMServiceInfo);
						PushUtils.sendBroadcast(context, intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (PushUtils.mIsSendLog) {
						LogNetworkManager.getInstance(context).sendErrorLog(Logger.getTraceLog(e));
					}
				}
				return null;
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mPushServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mPushServiceTask.execute(null, null, null);
		}
	}

	/**
	 * Deletes the Firebase instance id, which invalidates the token, then asks GCMReceiverService
	 * to unregister. When that task completes, an ACTION_COMPLETED broadcast reports the result.
	 */
	private void unregisterGcmService(final Context context) {
		AsyncTask<Void, Void, String> mPushServiceTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					if (mPushConfigInfo == null) {
						initPushConfigInfo(context);
					}
					FirebaseApp.initializeApp(context);
					final FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
					instanceId.deleteInstanceId();

					String regId = PushUtils.getStringFromStorage("GCM_PSID",context);
					PushServiceInfo pushServiceInfo = new PushServiceInfo();
					if(mPushConfigInfo.getServerPolicy().equals("user")) {
						pushServiceInfo.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
					} else {
						pushServiceInfo.setCuid("GUEST");
						Logger.w("UnRegister GCM [ GUEST ]");
					}
					pushServiceInfo.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
					pushServiceInfo.setAppId(PushUtils.getAppId(context));
					pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
					pushServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
					pushServiceInfo.setPnsid("GCM");
					pushServiceInfo.setPsid(regId);
					
					ReceiverService receiverService = new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> resultCode) {
							PushLog.d("unregisterGcmService", "[unregisterGcmService] task Completed! resultCode : " + resultCode.toString());

							Intent actionCompleted = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
							actionCompleted.putExtra("API_TYPE", "GCM");
							actionCompleted.putExtra("BUNDLE", ".UNREG_PUSHSERVICE"); 
							actionCompleted.putExtra("RESULT", resultCode.toString());
							PushUtils.sendBroadcast(context, actionCompleted);
						}
					};
					receiverService.unRegistService(context);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mPushServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mPushServiceTask.execute(null, null, null);
		}
	}
	
	/**
	 * Same unregistration as unregisterGcmService, but completion is only logged, since
	 * changePushService re-registers right afterwards.
	 */
	private void unregisterGcmServiceForChange(final Context context) {
		AsyncTask<Void, Void, String> mPushServiceTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					if (mPushConfigInfo == null) {
						initPushConfigInfo(context);
					}
					FirebaseApp.initializeApp(context);
					final FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
					instanceId.deleteInstanceId();

					String regId = PushUtils.getStringFromStorage("GCM_PSID",context);
					PushServiceInfo pushServiceInfo = new PushServiceInfo();
					if(mPushConfigInfo.getServerPolicy().equals("user")) {
						pushServiceInfo.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
					} else {
						pushServiceInfo.setCuid("GUEST");
						Logger.w("UnRegister GCM [ GUEST ]");
					}
					pushServiceInfo.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
					pushServiceInfo.setAppId(PushUtils.getAppId(context));
					pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
					pushServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
					pushServiceInfo.setPnsid("GCM");
					pushServiceInfo.setPsid(regId);
					
					
					ReceiverService receiverService = new GCMReceiverService() {
						@Override
						public void taskCompleted(Map<String, String> resultCode) {
							PushLog.d("unregisterGcmServiceForChange", "[unregisterGcmServiceForChange] task Completed! resultCode : " + resultCode.toString());
						}
					};
					receiverService.unRegistService(context);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mPushServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mPushServiceTask.execute(null, null, null);
		}
	}

	/**
	 * Convenience overload that fills the badge argument with "1".
	 */
	public void sendPushMessage(Context context, String userId, String appId, String message,
			String sound, String sendDate, String type, String sender,
			String ext, String priority, String isPublicPush,
			String serviceCode) {
		PushHandler.getInstance().sendPushMessage(context, userId, appId, message, sound, sendDate, type, sender, ext, priority, isPublicPush, serviceCode, "1");
	}

	/**
	 * Expects the config to be loaded already. Non-GCM types, including ALL, which is parsed as
	 * UPNS, send through ACTION_UPNS with the working type as pnsid; GCM sends through ACTION_GCM
	 * with GCM_PSID.
	 */
	public void sendPushMessage(Context context, String userId, String appId, String message, String sound,
			String sendDate, String type, String sender, String ext, String priority,
			String isPublicPush, String serviceCode, String badge) {
		
		if (!mPushConfigInfo.getPushType().equals("GCM")) {
			SendMessageInfo msgInfo = new SendMessageInfo();
			msgInfo.setCuid(userId);
			msgInfo.setAppId(PushUtils.getAppId(context));
			msgInfo.setMessage(message);
			msgInfo.setSound(sound);
			msgInfo.setSendDate(sendDate);
			msgInfo.setType(type);
			msgInfo.setSender(sender);
			msgInfo.setExt(ext);
			msgInfo.setPriority(priority);
			msgInfo.setIsPublicPush(isPublicPush);
			msgInfo.setServiceCode(serviceCode);
			msgInfo.setUseBadgeNo(badge);
			msgInfo.setPnsid(mPushConfigInfo.getPushType());
			msgInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));			
			msgInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
			msgInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());			
			msgInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
			Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_SEND_MESSAGE");
			intent.putExtra("send_msg_info", msgInfo);
			PushUtils.sendBroadcast(context, intent);
		} else {
			SendMessageInfo msgInfo = new SendMessageInfo();
			msgInfo.setCuid(userId);
			msgInfo.setAppId(PushUtils.getAppId(context));
			msgInfo.setMessage(message);
			msgInfo.setSound(sound);
			msgInfo.setSendDate(sendDate);
			msgInfo.setType(type);
			msgInfo.setSender(sender);
			msgInfo.setExt(ext);
			msgInfo.setPriority(priority);
			msgInfo.setIsPublicPush(isPublicPush);
			msgInfo.setServiceCode(serviceCode);
			msgInfo.setUseBadgeNo(badge);
			msgInfo.setPnsid("GCM");
			msgInfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));
			msgInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
			msgInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());			
			msgInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
		
			Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			intent.putExtra("BUNDLE", ".GCM_SEND_MESSAGE");
			intent.putExtra("send_msg_info", msgInfo);
			PushUtils.sendBroadcast(context, intent);
		}
	}
	/**
	 * Routing follows the message's own pnsid. Only "GCM" goes to ACTION_GCM, and every other
	 * value goes to ACTION_UPNS.
	 */
	public void pushMessageReceiveConfirm(Context context, ReadMessageInfo msg) {
		Intent intent;
		if (msg.getPnsid().equals("GCM")) {
			intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			intent.putExtra("BUNDLE", ".GCM_RECEIVE_CONFIRM");
		} else {
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_RECEIVE_CONFIRM");
		}
		intent.putExtra("receive_msg_info", msg);
		PushUtils.sendBroadcast(context, intent);

	}

	/**
	 * Same routing as pushMessageReceiveConfirm, with the read BUNDLE and the read_msg_info extra.
	 */
	public void pushMessageReadConfirm(Context context, ReadMessageInfo msg) {
		Intent intent;
		if (msg.getPnsid().equals("GCM")) {
			intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			intent.putExtra("BUNDLE", ".GCM_READ_CONFIRM");
		} else {
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_READ_CONFIRM");
		}
		intent.putExtra("read_msg_info", msg);
		PushUtils.sendBroadcast(context, intent);
	}


	/**
	 * Stores the value through PushUtils as given, with no unit conversion; the manifest parse
	 * stores milliseconds through the same call.
	 */
	public void setKeepAliveInterval(Context context, long interval) {
		PushUtils.setKeepAliveTime(interval, context);
	}
	
	/**
	 * Stores the MQTT keep-alive through PushUtils as given.
	 */
	public void setMqttKeepAliveInterval(Context context, long interval) {
		PushUtils.setMqttKeepAliveTime(interval, context);
	}
	
	/**
	 * Starts the UPNS service only when it is not already running. Agent mode starts the agent
	 * package's service directly, and in-app mode broadcasts START_PUSHSERVICE once a server URL
	 * is stored.
	 */
	public void runPushAgent(Context context) {
		if (PushUtils.isServiceRunning(context) == false) {
			if (getPushConfigInfo(context).getUpnsServiceType().equals("agent")) {
				String packageName = getPushConfigInfo(context).getAgentPackageName();
				Intent intent = new Intent(packageName + ".START_PUSHSERVICE");
				context.startService(intent);
			} else {
				String url = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
				if (url != null) {
					startPushService(context);
				}
			}
		}
	}
	
	/**
	 * Stops the service only when it is running. In agent mode, the agent's service is stopped by
	 * an Intent with the same action name used to start it.
	 */
	public void stopPushAgent(Context context) {
		if (PushUtils.isServiceRunning(context) == true) {
			if (getPushConfigInfo(context).getUpnsServiceType().equals("agent")) {
				String packageName = getPushConfigInfo(context).getAgentPackageName();
				Intent intent = new Intent(packageName + ".START_PUSHSERVICE");
				context.stopService(intent);
			} else {
				stopPushService(context);
			}
		}
	}

	/**
	 * Needs a loaded config. GCM returns GCM_PSID, and every other type, UPNC included, returns
	 * UPNS_PSID.
	 */
	public String getPushPsid(Context context) {
		if(mPushConfigInfo.getPushType().equals("GCM")) {
			return PushUtils.getStringFromStorage("GCM_PSID", context);
		}
		else {
			return PushUtils.getStringFromStorage("UPNS_PSID", context);
		}
	}

	public String getPushCuid(Context context) {
		return PushUtils.getStringFromStorage("CUID", context);
	}
	
	public void setCurrentCallback(Context context, String callback) {
		PushUtils.setStringToStorage("CALLBACK", callback, context);
	}
	
	public String getCurrentCallback(Context context) {
		return PushUtils.getStringFromStorage("CALLBACK", context);
	}

	/**
	 * Stored values are read by the registration calls that take no explicit user, and by
	 * getUserInfo.
	 */
	public void setUserInfo(Context context, String cuid, String name, String phonenumber) {
		PushUtils.setStringToStorage("CUID", cuid, context);
		PushUtils.setStringToStorage("CNAME", name, context);
		PushUtils.setStringToStorage("PHONENUM", phonenumber, context);
	}
	
	/**
	 * Overwrites the three user keys with empty strings.
	 */
	public void removeUserInfo(Context context) {
		PushUtils.setStringToStorage("CUID", "", context);
		PushUtils.setStringToStorage("CNAME", "", context);
		PushUtils.setStringToStorage("PHONENUM", "", context);
	}


	/**
	 * Builds a JSON object of stored user fields plus the current channel's psid. If a put fails,
	 * the object is returned with the fields added so far.
	 */
	public JSONObject getUserInfo(Context context) {

		JSONObject userInfo = new JSONObject();
		try {
			userInfo.put("CLIENT_UID", PushUtils.getStringFromStorage("CUID", context));
			userInfo.put("CLIENT_NAME", PushUtils.getStringFromStorage("CNAME", context));
			userInfo.put("CLIENT_PHONENUMBER", PushUtils.getStringFromStorage("PHONENUM", context));
			userInfo.put("CLIENT_PSID", getPushPsid(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userInfo;
	}
	

	public String getPushJsonData(Context context) {
		return PushUtils.getStringFromStorage("JSON_DATA", context);
	}
	
	public void setPushJsonData(Context context, String jsonString) {
		PushUtils.setStringToStorage("JSON_DATA", jsonString, context);
	}
	
	/**
	 * Returns the strings "SUCCESS" or "FAIL", not a boolean. An empty stored value counts as
	 * absent.
	 */
	public String hasPushJsonData(Context context) {
		String isExist = "FAIL";
		
		String jsonData = PushUtils.getStringFromStorage("JSON_DATA", context);
		
		if (!TextUtils.isEmpty(jsonData)) {
			isExist = "SUCCESS";
		}
		
		return isExist;
	}
	
	public void removePushJsonData(Context context) {
		PushUtils.setStringToStorage("JSON_DATA", "", context);
	}
	
	/**
	 * Push Type 이 ALL 인 경우 UPNS api를 명시적으로 호출
	 */
	public void registerUserGroup(Context context, String groupSeq) {
		Intent intent;
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
		// ALL, UPNS and UPNC take the UPNS branch; only GCM takes the GCM action.
		if (mPushConfigInfo.getPropertyPushType().equals("ALL") || PushUtils.isUpns(mPushConfigInfo.getPushType())) {
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_REG_GROUP");
		} else {
			intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			intent.putExtra("BUNDLE", ".GCM_REG_GROUP");
		}
		// The group sequence is passed through as a string extra without checks.
		intent.putExtra("group_info", groupSeq);
		PushUtils.sendBroadcast(context, intent);
	}
	
	/**
	 * Same routing as registerUserGroup: ALL and UPNS types use ACTION_UPNS, and GCM uses
	 * ACTION_GCM.
	 */
	public void unregisterUserGroup(Context context, String groupSeq) {
		Intent intent;
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
		if (mPushConfigInfo.getPropertyPushType().equals("ALL") || PushUtils.isUpns(mPushConfigInfo.getPushType())) {
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			intent.putExtra("BUNDLE", ".UPNS_UNREG_GROUP");
		} else {
			intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			intent.putExtra("BUNDLE", ".GCM_UNREG_GROUP");
		}
		intent.putExtra("group_info", groupSeq);
		PushUtils.sendBroadcast(context, intent);
	}
	
	
	
	/**
	 * Compares a freshly fetched Firebase token with the stored GCM_PSID and reports the outcome
	 * to the given Handler. No network, or any exception, leaves isChanged false, which is
	 * reported as unchanged.
	 */
	public void isGCMTokenChanged(final Context context, final Handler handler) {
		AsyncTask<Void, Void, String> mPushServiceTask = new AsyncTask<Void, Void, String>() {
			// Written on the background thread and read in onPostExecute; AsyncTask runs those
			// steps in order.
			boolean isChanged = false;

			@Override
			protected String doInBackground(Void... params) {
				try {
					if(!PushUtils.checkNetwork(context)) {
						Logger.e("Network is Not Support");
					} else {
						final FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
						String regId = instanceId.getToken(mPushConfigInfo.getGcmSenderId(), "FCM");
						if ( TextUtils.isEmpty(regId) ) {
							if (PushUtils.mIsSendLog == true) {
								LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("gcm token is null"));
							}
						}
						String oldRegId = PushUtils.getStringFromStorage("GCM_PSID", context);
						PushLog.d("PushHandler", "[isGCMTokenChanged] regId: " + regId);
						PushLog.d("PushHandler", "[isGCMTokenChanged] oldRegId: " + oldRegId);
						// Any difference from the stored id, including a stored value that is
						// empty or missing, counts as a change.
						if (!regId.equals(oldRegId)) {
							isChanged = true;
							if ( TextUtils.isEmpty(regId) ) {
								if (PushUtils.mIsSendLog == true) {
									LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("getToken : null"));
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (PushUtils.mIsSendLog) {
						LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog(Log.getStackTraceString(e)));
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// what 1: token changed, what 2: token unchanged
				if (isChanged) {
					// The arg1 slot carries 0 in both cases; only what tells the outcome apart.
					Message msg = handler.obtainMessage(1, (Integer) 0);
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage(2, (Integer) 0);
					handler.sendMessage(msg);
				}
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mPushServiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mPushServiceTask.execute(null, null, null);
		}
	}
	
	
	/**
	 * For ALL, UPNS is updated first and GCM 50 ms later through a Handler bound to the caller's
	 * Looper, so the method must be called on a Looper thread.
	 */
	public void initBadgeNo(final Context context, final String badgeno) {
		
		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
						
		if ( mPushConfigInfo.getPropertyPushType().equals("ALL")) {
			
			initBadgeNoUPNS(context, badgeno);
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					initBadgeNoGCM(context, badgeno);
				}
			}, 50);
			
		} else if ( PushUtils.isUpns(mPushConfigInfo.getPushType())) {
			initBadgeNoUPNS(context, badgeno);
		} else {
			initBadgeNoGCM(context, badgeno);
		}
	}

	/**
	 * Skips the broadcast unless PushUtils records a finished GCM registration. The payload is
	 * JSON with PNSID "GCM" and BADGENO as given.
	 */
	private void initBadgeNoGCM(Context context, String badgeno) {
		if (PushUtils.isDoneRegisterService(context, "GCM") == false) {
			Logger.e("[initBadgeNoUPNS] unregister service");
			return;
		}
		Intent intent;
		intent = new Intent(context.getPackageName() + ".ACTION_GCM");
		intent.putExtra("BUNDLE", ".GCM_INITBADGENO");
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("PNSID", "GCM");
			obj.put("BADGENO", badgeno);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		intent.putExtra("badge_info", obj.toString());
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * Same as initBadgeNoGCM for UPNS. The check and the PNSID both use "UPNS", even for an
	 * encrypted UPNC setup.
	 */
	private void initBadgeNoUPNS(Context context, String badgeno) {
		if (PushUtils.isDoneRegisterService(context, "UPNS") == false) {
			Logger.e("[initBadgeNoUPNS] unregister service");
			return;
		}
		Intent intent;
		intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_INITBADGENO");
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("PNSID", "UPNS");
			obj.put("BADGENO", badgeno);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		intent.putExtra("badge_info", obj.toString());
		PushUtils.sendBroadcast(context, intent);
	}

	/**
	 * Same three-way routing as the other entry points: ALL signals both channels, and UPNS or GCM
	 * alone signals its own channel.
	 */
	public void reqAppAlive(Context context) {

		if (mPushConfigInfo == null) {
			initPushConfigInfo(context);
		}
		
		if (mPushConfigInfo.getPropertyPushType().equals("ALL")) {
			reqAppAliveGCM(context);
			reqAppAliveUPNS(context);
		} else if (PushUtils.isUpns(mPushConfigInfo.getPushType())) {
			reqAppAliveUPNS(context);
		} else {
			reqAppAliveGCM(context);
		}
	}
	
	private void reqAppAliveUPNS(Context context) {
		if (PushUtils.isDoneRegisterService(context, "UPNS") == false) {
			Logger.e("[reqAppAliveUPNS]unregister service");
			return;
		}	
		
		// Throttled separately per channel through its own update key. The signal is sent only
		// when PushUtils reports that an update is due.
		if(PushUtils.getIsAppAliveUpdateTime(context, "UPNS_APPALIVE_UPDATE") == false) {
			Logger.e("[reqAppAliveUPNS] not yet app alive update");
			return;
		}
		
		Intent intent;
		intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_APPALIVE");
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("PNSID", "UPNS");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		intent.putExtra("app_alive_info", obj.toString());
		PushUtils.sendBroadcast(context, intent);
	}

	private void reqAppAliveGCM(Context context) {
		if (PushUtils.isDoneRegisterService(context, "GCM") == false) {
			Logger.e("[reqAppAliveGCM] unregister service");
			return;
		}
		
		// GCM counterpart of the UPNS check, using the GCM_APPALIVE_UPDATE key.
		if(PushUtils.getIsAppAliveUpdateTime(context, "GCM_APPALIVE_UPDATE") == false) {
			Logger.e("[reqAppAliveGCM] not yet app alive update");
			return;
		}
		
		Intent intent;
		intent = new Intent(context.getPackageName() + ".ACTION_GCM");
		intent.putExtra("BUNDLE", ".GCM_APPALIVE");
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("PNSID", "GCM");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		intent.putExtra("app_alive_info", obj.toString());
		PushUtils.sendBroadcast(context, intent);
	}
	
	/**
	 * Loads the config when it is missing, which is why callers can read mPushConfigInfo after
	 * this check. With guests allowed, every id passes. Otherwise an empty id, or "guest" in any
	 * case, fails: "Guest" is rejected and "user01" is accepted.
	 */
	private boolean checkAllowCuid(Context context, String cuid) {
	    if(null == mPushConfigInfo) {
	    	initPushConfigInfo(context);
	    }
	    boolean result = true;
	    if(!mPushConfigInfo.getAllowGuest()) {
		    if(TextUtils.isEmpty(cuid) || cuid.toLowerCase().equals("guest")) {
				Logger.i("CUID IS Empty : " + cuid);
		    	result = false;
		    }
	    }
	    return result;
	}
	

}
