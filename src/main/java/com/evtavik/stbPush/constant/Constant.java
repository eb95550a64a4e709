package com.evtavik.stbPush.constant;

/**
 * Debug switches are non-final so they can be flipped at runtime. true means suppress.
 * ALL_DEBUG_MSG_BLOCK overrides the per-area flags in loggers that check it first.
 */
public class Constant
{
//	 local debug msg block
	public static boolean ALL_DEBUG_MSG_BLOCK        	    = false;
	
	public static boolean FILE_DEBUG_MSG_BLOCK        		= false; // File, folder class debug msg
	public static boolean MAIN_SERVICE_DEBUG_MSG_BLOCK    	= false; // Main Service debug msg
	public static boolean MAIN_BR_DEBUG_MSG_BLOCK        	= false; // Main Broadcast receiver debug msg
	public static boolean RCV_BR_DEBUG_MSG_BLOCK        	= false; // Recv upns client Broadcast message debug
	public static boolean JSON_DEBUG_MSG_BLOCK        		= false; // JSON class debug msg
	public static boolean ETC_DEBUG_MSG_BLOCK        		= false; // etc methods debug msg
	public static boolean TEST_RECONNECTION_MODE			= false; // Test Mode for PAS reconnection

	
	// local app file directory
	public static final String APP_FILE_FOLDER						= "/data/data/com.evtavik.stbPush/files/";
	
	/**
	 * Absolute device path read as-is. It is not under the app's own data folder.
	 */
	public final static String DEVICE_VERISON_PATH					= "/data/btv_home/config/version.txt";
	
	public final static String STB_CERTIFICATE_FOLDER				= "/data/data/com.evtavik.stbPush/certificate/";
	
	public static final String SERVER_UPNS_ID						= "upns";
	public static final String SERVER_UPMC_ID						= "upmc";

	/**
	 * Despite the name, this is a single file path, not a folder.
	 */
	public static final String SERVER_LIST_FOLDER					= "/data/btv_home/config/server-list.conf";

	/**
	 * nocert contains okcert as a substring, so compare whole strings rather than using
	 * contains().
	 */
	public static final String nocert								= "nocertificate";
	public static final String okcert								= "certificate";
	
	public static final int RESULT_OK								= 1;
	public static final int RESULT_FAIL								= 0;
	
	/**
	 * Matches the two server ids above, upns and upmc.
	 */
	public static final int SERVER_LIST_COUNT						= 2;
	
	public static final String PAS_RESART_ACTION					= "com.evtavik.stbPush.pasrestart";
	public static final String ACTION_PAS_RECONNECTION				= "com.evtavik.stbPush.action.pas.reconnection";
	
	/**
	 * Certification states are distinct codes. Zero means not certificated, not success.
	 */
	public static final int STB_CERTIFICATED						= 0x0001;
	public static final int STB_NOT_CERTIFICATED					= 0x0000;
	public static final int STB_CERTIFICATED_UNKNOWN				= 0x0002;
	public static final int STB_CERTIFICATED_CHANGED				= 0x0003;
	public static final int STB_CERTIFICATED_FILE_ERROR				= 0x0004;

	/**
	 * 1048576 = 1024 * 1024 bytes.
	 */
	public static final long CRASH_LOG_FILE_SIZE		            = 1048576l; // 1Mbyte
	public static final long LOG_FILE_SIZE		            		= 1048576l; // 1Mbyte
	
	public static final String LOG_FILE_FOLDER						= "/data/data/com.evtavik.stbPush/log/";
	
	public static final String CURRENT_PAS_LOG_FILE_NAME            = "PASLog.log";
	public static final String OLD_PAS_LOG_FILE_NAME            	= "PASLogOld.log";	
	public static final String CRASH_LOG_FILE_NAME            		= "PASException.log";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86400000 ms. All times in this class are milliseconds.
	 */
	public static final long INTERVAL_DAY							= 86400000l;

	public static final long CLIENT_BINDING_CHECK_TIME				= 1000l;
	/**
	 * How long the handler waits for a client ack before it runs the ack check.
	 */
	public static final long CLIENT_ACKK_TIMEOUT					= 6000l; // 6sec
	public static final long TEST_TIME												= 10000l; // 10sec
	public static final long UPNS_START_TIME_STAMP					= 20000l; // 20sec
	
	// time unit
	public static final long SEC					= 1000l; // 1sec
	public static final long MIN					= 60000l; // 1min
	public static final long HOUR					= 3600000l; // 1hour
		
	public static boolean DEVELOP_MODE	= false;
}
