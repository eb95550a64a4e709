/*
 * Declares the keys, result and type codes, action names, endpoint file names and timing values
 * for other classes to use; it has no methods. Most members are public static final with literal
 * initializers, so Java treats them as compile-time constants and copies their values into the
 * classes that use them, and changing one means recompiling those classes. GCM_SENDER_ID,
 * KEEP_ALIVE_INTERVAL, the RETRY_ and REALLOCATE_ intervals, RETRY_MAX_COUNT and MAX_ATTEMPTS are
 * public static but not final, so they are shared mutable state that any code can reassign at run
 * time. Several names share one value, for example "200", "0", "VERSION" and "SUCCESS", so a value
 * alone cannot tell them apart.
 */
package m.client.push.library.common;

/**
 * Quiets Javadoc warnings in tools that recognise this token; it changes nothing at run time.
 */
@SuppressWarnings("javadoc")
public class PushConstants {
	//Checkon Push Service Result Code
	public final static String SUCCESS_RESULT_CODE 			= "200";

	//Communication Result Code
	public final static String RESULTCODE_OK				= "200";
	/**
	 * Codes are strings, so compare them with equals; the int 300 never equals "300" without
	 * parsing.
	 */
	public final static String RESULTCODE_HTTP_ERR			= "300";
	public final static String RESULTCODE_AUTHKEY_ERR		= "400";
	/**
	 * Five characters long, unlike its three-character neighbours, and it starts with "400", so
	 * startsWith("400") matches both authorization codes while equals separates them.
	 */
	public final static String RESULTCODE_AUTHKEY_ERR2		= "40100";
	public final static String RESULTCODE_RESPONSE_ERR		= "500";
	public final static String RESULTCODE_INTERNAL_ERR		= "600";

	//GCM Push Type
	public final static String PUSH_NORMAL_TYPE				= "1";
	/**
	 * The five push types run "1" to "5" in order as strings, and each must stay distinct for a
	 * code to map to exactly one type.
	 */
	public final static String PUSH_WEB_TYPE				= "2";
	public final static String PUSH_VIDEO_TYPE				= "3";
	public final static String PUSH_IMAGE_TYPE				= "4";
	public final static String PUSH_SECRET_TYPE				= "5";

	//Push Encrypt Status
	public final static int PUSH_ENCRYPT_VERSION 			= 1;
	/**
	 * PUSH_ENCRYPT_VERSION above is an int value, whereas KEY_ENCRYPT_VERSION further down is only
	 * the key name "ENCRYPT_VERSION".
	 */
	public final static String KEY_MESSAGE_ENCRYPT			= "message_encrypt";
	public final static String ENC_PVK						= "PVK";
	public final static String ENC_PBK						= "PBK";
	/**
	 * Lower-case "enc", while most keys here are upper case; String.equals and hash-map lookups
	 * are case-sensitive.
	 */
	public final static String KEY_ECN_TYPE					= "enc";

	//GCM Push Constants
	public final static String KEY_GCM_PSID					= "GCM_PSID";
	public final static String KEY_GCM_AUTHKEY				= "GCM_AUTHKEY";
	public final static String KEY_GCM_APPALIVE_UPDATE		= "GCM_APPALIVE_UPDATE";
	/**
	 * Its value is "0" rather than a key name, and it equals INITIAL_UPDATEDATE,
	 * KEY_UPNS_UPDATEDATE and BADGE_TYPE_RESET.
	 */
	public final static String KEY_GCM_UPDATEDATE			= "0";
	public final static String GCM_PUSH_SERVICE_SCHEME 		= "gcmpushservice://";
	public final static String ACTION_GCM_MESSAGE_ARRIVED  	= ".GCM_MESSAGE_ARRIVED";
	/**
	 * Not final, unlike its neighbours, so any code may assign it at run time; as a non-constant
	 * it is read from this class on each access instead of being copied into callers.
	 */
	public static String GCM_SENDER_ID  					= "";
	public final static String KEY_GCM_ALERT  				= "alert";
	public final static String KEY_GCM_SEQNO  				= "seqno";

	//UPNS Push Constants
	public final static String KEY_UPNS_PSID				= "UPNS_PSID";
	public final static String KEY_UPNS_AUTHKEY				= "UPNS_AUTHKEY";
	public final static String KEY_UPNS_APPALIVE_UPDATE		= "UPNS_APPALIVE_UPDATE";
	public final static String UPNS_PUSH_SERVICE_SCHEME 	= "upnspushservice://";
	public final static String ACTION_UPNS_MESSAGE_ARRIVED 	= ".UPNS_MESSAGE_ARRIVED";
	public final static String KEY_UPNSIP					= "UPNSIP";
	/**
	 * Holds just "PORT", paired with "UPNSIP"; the previous-server pair below uses "PRE_UPNSIP"
	 * and "PRE_PORT".
	 */
	public final static String KEY_UPNSPORT					= "PORT";
	public final static String KEY_UPNS_SERVICE_PATH		= "SERVICE_PATH";
	public final static String KEY_CONNECT_IP 				= "CONNECT_IP";
	public final static String KEY_CONNECT_PORT 			= "CONNECT_PORT";
	public final static String KEY_PRE_UPNSIP				= "PRE_UPNSIP";
	public final static String KEY_PRE_UPNSPORT				= "PRE_PORT";
	public final static String KEY_UPNS_STOP				= "UPNS_STOP";

	//UPNS Push MQTT Connect Info
	public final static String KEY_ALARM 					= "ALARM";
	public final static String KEY_APPID 					= "APPID";
	/**
	 * Value "PUSH_TYPE"; KEY_PUSH_TYPE further down is a different constant whose value is
	 * "API_TYPE", so the two never address the same entry.
	 */
	public final static String KEY_PUSHTYPE 				= "PUSH_TYPE";
	public final static String KEY_UPNS_CONFIG 				= "UPNS_CONFIG";
	public final static String KEY_MSGKEY 					= "MSGKEY";
	public final static String KEY_CONFIG_TYPE 				= "CONFIG_TYPE";
	public final static String KEY_PRIORITY 				= "PRIORITY";
	public final static String KEY_CNAME 					= "CNAME";
	public final static String KEY_TYPE 					= "TYPE";
	public final static String KEY_CBSID 					= "CBSID";
	public final static String KEY_USE_PHONENUMBER 			= "USE_PHONE_NUMBER";
	/**
	 * Typed short, so an initializer above 32767 would not compile; the string keys
	 * KEY_MQTT_KEEPALIVE_INTERVAL and KEY_MQTT_KEEPALIVE_WAITSECS further down are separate names,
	 * not these numbers.
	 */
	public final static short MQTT_KEEP_ALIVE_INTERVAL		= 60;
	public final static short MQTT_KEEP_ALIVE_WAIT			= 10;

	//Local Push Constants
	public final static String STR_LOCAL_PUSH_TYPE     		= "LOCAL";

	//Push Type String
	public final static String STR_GCM_PUSH_TYPE  			= "GCM";
	public final static String STR_UPNS_PUSH_TYPE  			= "UPNS";
	public final static String STR_UPNC_PUSH_TYPE  			= "UPNC";
	public final static String STR_ALL_PUSH_TYPE  			= "ALL";
	/**
	 * Same "FCM" value as PUSH_LIBRARY_RELEASE_TYPE further down.
	 */
	public final static String STR_FCM_PUSH_TYPE  			= "FCM";

	//Intent Action Constants
	public final static String ACTION_START_PUSHSERVICE  	= ".START_PUSHSERVICE";
	/**
	 * This and its two neighbours begin with a dot, as do both ACTION_..._MESSAGE_ARRIVED values,
	 * while ACTION_SUBSCRIBE through ACTION_REALLOCATE_SERVERINFO do not;
	 * ACTION_RECONNECT_PUSHSERVICE holds ".RESTART_PUSHSERVICE".
	 */
	public final static String ACTION_STOP_PUSHSERVICE 		= ".STOP_PUSHSERVICE";
	public final static String ACTION_RECONNECT_PUSHSERVICE = ".RESTART_PUSHSERVICE";
	public final static String ACTION_SUBSCRIBE  			= "ACTION_SUBSCRIBE";
	public final static String ACTION_RECEIVE_ACK  			= "ACTION_RECEIVE_ACK";
	/**
	 * The values order their words differently from the names, for example
	 * ACTION_KEEPALIVE_UPNSSERVICE holds "ACTION_UPNS_KEEPALIVE".
	 */
	public final static String ACTION_KEEPALIVE_UPNSSERVICE = "ACTION_UPNS_KEEPALIVE";
	public final static String ACTION_RECONNECT_UPNSSERVICE = "ACTION_UPNS_RECONNECT";
	public final static String ACTION_START_UPNSSERVICE  	= "ACTION_UPNS_START";
	public final static String ACTION_STOP_UPNSSERVICE		= "ACTION_UPNS_STOP";
	public final static String ACTION_REALLOCATE_SERVERINFO	= "ACTION_REALLOCATE_SERVERINFO";
	public final static String PERMISSION_PUSHSERVICE		= ".permission.MPUSH_PERMISSION";

	public final static String VALUE_ACTION_SENDMSG  		= "SENDMSG";

	//Communication Request Constants
	public final static String KEY_PSID						= "PSID";
	public final static String KEY_PSID_DELETED				= "PSID_DELETED";
	/**
	 * KEY_UPNS_VERSION further down holds the same "VERSION" string.
	 */
	public final static String KEY_VERSION					= "VERSION";
	public final static String KEY_AUTHKEY					= "AUTHKEY";
	public final static String KEY_ACTION					= "ACTION";
	public final static String KEY_CUID						= "CUID";
	public final static String KEY_DB_IN					= "DB_IN";
	public final static String KEY_MESSAGEID				= "MESSAGEID";
	public final static String KEY_UPNSMESSAGEID			= "UPNSMESSAGEID";
	public final static String KEY_EXT						= "EXT";
	/**
	 * "EXT" and "ext" differ only by case, so each matches only its own spelling.
	 */
	public final static String KEY_LOWERCASE_EXT			= "ext";
	public final static String KEY_SOUND_FILE				= "SOUNDFILE";

	public final static String KEY_VERSION_UPDATE			= "UPDATE_VERSION";
	public final static String KEY_VERSION_INSTALL			= "INSTALL_VERSION";
	public final static String KEY_DEVICE_MD				= "DEVICE_MD";
	public final static String KEY_OS_VER					= "OS_VER";
	public final static String KEY_RESULT					= "RESULT";
	public final static String KEY_RESULT_CODE				= "RESULT_CODE";
	public final static String KEY_RESULT_MSG				= "RESULT_MSG";
	public final static String KEY_RESULT_BODY				= "RESULT_BODY";
	public final static String KEY_ORIGINAL_PAYLOAD_STRING	= "ORIGINAL_PAYLOAD_STRING";
	public final static String KEY_ORIGINAL_PAYLOAD_BYTES	= "ORIGINAL_PAYLOAD_BYTES";
	public final static String KEY_JSON_DATA				= "JSON_DATA";
	public final static String KEY_DEVICE_TYPE				= "DEVICE_TYPE";
	public final static String KEY_STB_ID					= "STB_ID";
	public final static String KEY_GROUP_SEQ				= "GROUPSEQ";

	public final static String KEY_SERVICE_NAME				= "SERVICE_NAME";
	public final static String KEY_ENCRYPT_VERSION			= "ENCRYPT_VERSION";
	public final static String KEY_ISREGISTER				= "ISREGISTER";
	/**
	 * The value is "CBS_LASTCONNECTION_INTERVAL", which is longer than the constant's name.
	 */
	public final static String KEY_LASTCONN_INTERVAL		= "CBS_LASTCONNECTION_INTERVAL";

	public final static String KEY_KEEPALIVE_INTERVAL		= "KEEPALIVE_INTERVAL";
	public final static String KEY_KEEPALIVE_PERIOD			= "KEEPALIVE_PERIOD";
	public final static String KEY_RESTART_INTERVAL			= "RESTART_INTERVAL";
	public final static String KEY_RECONNECT_PERIOD			= "RECONNECT_PERIOD";


	/**
	 * 60000 is 60 × 1000, the figure SLOW_RETRY_INTRERVAL marks as one minute; this field and the
	 * retry fields below are mutable, so the numbers here are only starting values.
	 */
	public static int KEEP_ALIVE_INTERVAL				= 60000;
	/**
	 * Slot 0 is 10 while slots 1 to 3 are 10000, a factor of 1000 apart.
	 */
	public static long RETRY_INTERVAL_CNT0              = 10;
	public static long RETRY_INTERVAL_CNT1				= 10000;
	public static long RETRY_INTERVAL_CNT2				= 10000;
	public static long RETRY_INTERVAL_CNT3				= 10000;
	/**
	 * Four, the same as the count of RETRY_INTERVAL_CNT fields, numbered 0 to 3.
	 */
	public static int RETRY_MAX_COUNT      				= 4;
	/**
	 * Typed int, unlike the long retry fields; int tops out at 2147483647, so reassigned values
	 * must stay under that.
	 */
	public static int REALLOCATE_INTERVAL_CNT1			= 60000;
	public static int REALLOCATE_INTERVAL_CNT2			= 60000;
	public static int REALLOCATE_INTERVAL_CNT3			= 60000;
	/**
	 * A string, not a number, so it must be parsed before any count comparison;
	 * Integer.parseInt("2") gives 2.
	 */
	public static String MAX_ATTEMPTS					= "2";

	//Initial Badge No
	public final static String KEY_BADGE_NO = "BADGENO";
	/**
	 * Badge codes are strings, and the "0" of BADGE_TYPE_RESET also equals the three update-date
	 * constants.
	 */
	public final static String BADGE_TYPE_KEEP				= "-1";
	public final static String BADGE_TYPE_RESET				= "0";
	public final static String BADGE_TYPE_UPDATE			= "1";

	public final static String KEY_CALLBACK					= "CALLBACK";

	public final static String KEY_APS = "aps";
	public final static String KEY_BODY = "BODY";
	public final static String KEY_TITLE = "TITLE";
	public final static String KEY_HEADER = "HEADER";
	public final static String KEY_SEQNO = "SEQNO";
	public final static String KEY_EDIT_PUSH_TYPE = "EDIT_PUSH_TYPE";

	public final static String KEY_DEVICE_ID 				= "DEVICE_ID";
	public final static String KEY_PUSH_TYPE 				= "API_TYPE";
	public final static String KEY_IS_PUBLIC_PUSH 			= "ISPUBLICPUSH";
	public final static String KEY_MPS 						= "mps";
	public final static String KEY_PHONE_NUMBER 			= "PHONENUM";

	public static final int PUSH_LIBRARY_MODE               = 1;                 // Library 모드
	public static final int PUSH_PLUGIN_MODE                = 0;                 // Plugin 모드
	public final static String PUSH_LIBRARY_RELEASE_TYPE  			= "FCM";

	/**
	 * STR_SUCCESS and KEY_SUCCESS below both hold "SUCCESS".
	 */
	public final static String STR_SUCCESS 					= "SUCCESS";
	public final static String STR_FAIL 					= "FAIL";
	public final static String STR_PROCESSING 				= "PROCESSING";

	public final static String KEY_STATUS_KIND 				= "STATUS_KIND";

	public final static String APP_STATUS_START				= "START";
	public final static String APP_STATUS_ACTIVE			= "ACTIVE";
	public final static String APP_STATUS_BACKGROUND		= "BACKGROUND";

	public final static String KEY_APP_ID = "APP_ID";

	public final static String KEY_APP_VER = "APP_VER";

	public final static String KEY_PACKAGE_NAME				= "PACKAGE_NAME";
	public final static String KEY_SERVICE_CODE				= "SERVICECODE";
	public final static String PACKAGE_NAME_REPLACE 		= "PACKAGE_NAME_REPLACE";
	public final static String KEY_MSG_UNIQUE_KEY			= "MESSAGEUNIQUEKEY";
	public final static String KEY_SENDER_CODE				= "SENDERCODE";
	public final static String KEY_SEND_DATE				= "SENDDATE";
	public final static String KEY_MESSAGE					= "MESSAGE";
	public final static String KEY_RESERVED_DATE			= "RESERVEDDATE";
	public final static String KEY_PUBLIC					= "PUBLIC";
	public final static String KEY_JSON						= "JSON";
	public final static String KEY_SUCCESS					= "SUCCESS";

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//库中使用的常量:KEY
	public final static String KEY_CUSTOM_LOG_SERVER_URL			= "CUSTOM_LOG_SERVER_URL";		// 로그서버 URL
	public final static String KEY_CUSTOM_UPNS_SERVER_URL			= "CUSTOM_UPNS_SERVER_URL";		// UPNS서버 URL
	public final static String KEY_CUSTOM_RECEIVER_SERVER_URL		= "CUSTOM_RECEIVER_SERVER_URL";	// receiver서버 URL

	public final static String KEY_LOG_SERVER_URL					= "LOG_SERVER_URL";						// 로그서버 URL
	public final static String KEY_UPNS_SERVER_URL					= "UPNS_SERVER_URL";					// UPNS서버 URL
	public final static String KEY_RECEIVER_SERVER_URL				= "RECEIVER_SERVER_URL";					// receiver서버 URL
	/**
	 * Unlike the three URL keys above it, this value keeps the "KEY_" prefix, as do the two MQTT
	 * keys below.
	 */
	public final static String KEY_RECEIVER_SERVER_TIMEOUT			= "KEY_RECEIVER_SERVER_TIMEOUT";

	public final static String KEY_MQTT_KEEPALIVE_INTERVAL		= "KEY_MQTT_KEEPALIVE_INTERVAL";		// MQTT Server keepalive 설정
	public final static String KEY_MQTT_KEEPALIVE_WAITSECS		= "KEY_MQTT_KEEPALIVE_WAITSECS";		// MQTT Server keepalive wait 설정

	public final static String KEY_CUID_LIST						= "CUID_LIST";

	public final static String KEY_PNSID 							= "PNSID";								// message ID
	/**
	 * The value is "LOCAL_BROADCAST".
	 */
	public final static String KEY_LOCAL_BRAOADCAST					= "LOCAL_BROADCAST";					// localBroadcast 여부 설정
	public final static String KEY_RECEIVE_CONFIRM_TYPE 			= "KEY_RECEIVE_CONFIRM_TYPE";

	public final static String KEY_PUSH_KEY							= "KEY_PUSH_KEY";

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constant For URL
	public static final String KEY_UPNS_VERSION				= "VERSION";

	public final static String PHSH_LIBRARY_RELEASE_DATE    = "2022.11.23";
	public final static String PUSH_LIBRARY_RELEASE_VERSION = "5.0.0.6";
	public final static String PUSH_SERVER_BASE_VERSION     = "4.0";

	/**
	 * UTF-8 is one of the charsets every Java platform must support, so lookups by this name do
	 * not fail for lack of support.
	 */
	public final static String NETWORK_CONTENT_CHARSET		= "UTF-8";

	public static final String PUSH_CONFIG_FILE_NAME = ".PUSH_CONFIG_50";

	public static final String PUSH_CONFIG_INFO = "push_config_info";
	public static final String APP_ALIVE_INFO = "app_alive_info";
	public static final String RECEIVE_MSG_INFO = "receive_msg_info";
	public static final String SEND_MSG_INFO = "send_msg_info";
	public static final String REGIST_PUSH_INFO = "regist_push_info";
	/**
	 * The value "upns_checkon_info" does not echo the constant's name.
	 */
	public static final String IS_REGISTERED_INFO = "upns_checkon_info";
	public static final String GROUP_INFO = "group_info";
	public static final String READ_MSG_INFO = "read_msg_info";
	public static final String BADGE_INFO = "badge_info";

	public final static String INITIAL_UPDATEDATE			= "0";

	/**
	 * Confirmation statuses step "1", "2", "3" as strings.
	 */
	public final static String STATUS_SENDID_CONFIRM		= "1";
	public final static String STATUS_SEND_CONFIRM			= "2";
	public final static String STATUS_READ_CONFIRM			= "3";

	/**
	 * Day counts as ints; KEY_PSID_UPDATE_INTERVALDAY and KEY_PSID_UPDATE_INTERVALTWODAY below
	 * hold the same 1 and 2 as strings.
	 */
	public final static int INITIAL_INTERVAL_UPDATEDAY		= 1;

	public final static int INITIAL_INTERVAL_UPDATETWODAY	= 2;

	public final static String KEY_PSID_UPDATE_INTERVALDAY		= "1";
	public final static String KEY_PSID_UPDATE_INTERVALTWODAY	= "2";

	public final static long SLOW_RETRY_INTRERVAL			= 60000;			//  1분
	/**
	 * 86400000 = 24 × 60 × 60 × 1000 milliseconds, and TWO_DAYS_INTRERVAL is 2 × 86400000 =
	 * 172800000; both would even fit an int, whose limit is 2147483647.
	 */
	public final static long ONE_DAYS_INTRERVAL				= 86400000;			//  1일
	public final static long TWO_DAYS_INTRERVAL				= 172800000;		//  2일
	/**
	 * Same 60000 as SLOW_RETRY_INTRERVAL.
	 */
	public final static long MAXIMUM_RETRY_INTERVAL			= 60000;

	// APP TYPE
	public final static String APP_TYPE_AGENT				= "agent";
	public final static String APP_TYPE_INAPP				= "inapp";

	public final static String KEY_UPNS_UPDATEDATE			= "0";

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constant For URL
	public static final String SERVERCONFIG_URL				= "rcv_comm_configuration.ctl";
	/**
	 * These endpoint file names carry no scheme, host or path, so on their own they are not
	 * complete URLs.
	 */
	public static final String REGUSERID_URL				= "rcv_register_user.ctl";
	public static final String DELUSERID_URL				= "rcv_delete_user.ctl";
	public static final String CHECKONPUSHSERVICE_URL		= "rcv_get_service.ctl";
	public static final String LOG_CTL_URL					= "putAppLog.ctl";
	public static final String REGGROUP_URL					= "rcv_register_usergroup_user.ctl";
	public static final String UNREGGROUP_URL				= "rcv_delete_usergroup_user.ctl";
	public static final String READACK_URL					= "rcv_register_send_result.ctl";
	public static final String APPALIVE_URL					= "rcv_appAlive.ctl";
	public static final String SENDMESSAGE_URL				= "rcv_register_message.ctl";
	public static final String REGSERVICEANDUSER_URL		= "new_rcv_register_service_and_user.ctl";
	public static final String INITBADGENO_URL				= "rcv_init_badgeNo.ctl";
	public static final String REALLOCATEUPNS_URL            = "reAllocateUpns.ctl";
	public static final String GETAUTHKEY_URL				= "asking_authorization.ctl";
	public static final String REGIST_URL                   = "rcv_register_service.ctl";
	public static final String UNREGIST_URL                 = "rcv_delete_service.ctl";
	public static final String SENTACK_URL                  = "rcv_register_sent_ack.ctl";

	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	public final static String KEY_SERVICE_STOP				= "SERVICE_STOP";

	// 가입자구분값(GCM, UPNS)
	public static class PushRegistStatus
	{
		/**
		 * Three distinct status ints, 0 to 2.
		 */
		public static final int ALREADY_REGISTERED = 0;
		public static final int REGISTER_RUNNING = 1;
		public static final int NOT_REGISTERED = 2;
	};
}
