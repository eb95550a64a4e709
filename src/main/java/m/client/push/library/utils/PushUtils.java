/*
 * Static helper layer for the push client. It keeps configuration in one SharedPreferences file
 * named after the package plus ".PUSH_CONFIG_50", where string entries pass through PushAESUtil
 * and int, long and boolean entries are stored as they are. From that store it derives the device
 * id, phone number and app id, falling back to system services or the license file and writing the
 * result back. Intents are routed by action suffix to local broadcast receivers that are built by
 * reflection from class names kept in static maps, with system broadcasts as the fallback. A
 * background task fetches an FCM token and re-registers the device when that token has changed.
 */
package m.client.push.library.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import m.client.push.library.PushHandler;
import m.client.push.library.PushManager;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.network.PushConnectivityManager;
import m.client.push.library.receiver.GcmActionReceiver;
import m.client.push.library.receiver.ServiceHandleReceiver;
import m.client.push.library.receiver.UpnsActionReceiver;
import m.client.push.library.service.GCMReceiverService;
import m.client.push.library.service.LogNetworkManager;
import m.client.push.library.service.ReceiverService;
import m.client.push.library.service.UPNSService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 설정값 Main 값
 */
public class PushUtils {

    /**
     * In-memory STB id, set by setStbId and setEtcParamSettings. createStbDeviceUUID reads it
     * before the stored "STB_ID", so a value set here takes precedence for the current process.
     */
    public static String mStdId = null;
    /**
     * In-memory device id for set-top boxes. getDeviceId uses it when the device type is "stb" and
     * no DEVICE_ID is stored yet. setEtcParamSettings fills it when the JSON carries DEVICE_ID.
     */
    public static String mStbDeviceId = null;

    public static boolean isJsonType = false;

    /**
     * When true, newToken reports missing tokens and caught exceptions through
     * LogNetworkManager.sendErrorLog.
     */
    public static boolean mIsSendLog = false;
    
    public static boolean isDebug = false;

    /**
     * Process-local store behind setVariable and getVariable. Keys and values are held in
     * encrypted form, so a lookup must encrypt the key first. Nothing here is persisted.
     */
    public static HashMap<String,String> mHashMap   = new HashMap<>();

    /**
     * Receiver instance per path key, such as "upns-action-receiver-path".
     * registerAndLocalBroadcast checks this map so that each key's receiver is registered with
     * LocalBroadcastManager at most once per process.
     */
    private static HashMap<String,BroadcastReceiver> mLocalBroadCast = new HashMap<>();
    /**
     * Maps a path key to a receiver class name. initReceiver fills in defaults only for keys that
     * are absent, so an entry put earlier through getPathBroadCasstReceiver is kept.
     */
    private static HashMap<String,String> mPathLocalBroadCast        = new HashMap<>();
    
    static String TAG_UPNS = ".UPNS_";
    static String TAG_GCM  = ".GCM_";

    /**
     * Maps an action suffix such as ".ACTION_COMPLETED" to receiver class names, filled through
     * putPathAndroidManifestReceiver. A non-null list for an action makes both broadcast paths
     * instantiate those classes instead of the default path class.
     */
    static HashMap<String, ArrayList<String>> mPathMessageArrived;
    /**
     * Maps an action suffix to the receivers already created and registered by
     * registerAndBroadCastForAndroidManifest. Once a list is non-empty, no further instances are
     * created for that action.
     */
    static HashMap<String, List<BroadcastReceiver>> mObjectMessageArrived;

    static{
        mPathMessageArrived = new HashMap<>();
        mObjectMessageArrived = new HashMap<>();
    }

    public static String getStringFromStorage(String key, Context ctx) {
        // "PHONENUM" is answered with an empty string, without touching storage, when the user has
        // turned phone number use off. Any other key, including a null or empty one, goes straight
        // to the three-argument lookup with "" as the default.
        if(!TextUtils.isEmpty(key) && key.equals("PHONENUM")){
        	if(!getUsePhoneNumber(ctx)){
        		return "";
        	}
        }
        return getStringFromStorage(key, ctx, "");
    }

    /**
     * shared preference util
     * @param key
     * @param ctx
     * @param defaultValue
     * @return
     */
    public static String getStringFromStorage(String key, Context ctx, String defaultValue) {

        // The key is encrypted before the lookup, so entries written by setStringToStorage are
        // found under their encrypted names.
        PushAESUtil pAl = PushAESUtil.getInstance(ctx);
        // MODE_MULTI_PROCESS makes the platform reload the file if another process changed it, so
        // values written by a service process are seen here.
        SharedPreferences sharedpref = ctx.getApplicationContext().getSharedPreferences(ctx.getPackageName() + ".PUSH_CONFIG_50", Context.MODE_MULTI_PROCESS);
        String returnVal = defaultValue;
        try {
            String encryptKey = pAl.encrypt(key);
            // A stored value that is empty or absent is returned as the default without
            // decryption. A non-empty one is decrypted.
            if (!TextUtils.isEmpty(sharedpref.getString(encryptKey, defaultValue))) {
                returnVal = pAl.decrypt(sharedpref.getString(encryptKey, defaultValue));
            }
        } catch (Exception e) {
            PushLog.d("getStringFromStorage", "getStringFromStorage packge: " + ctx.getPackageName() + " - key: " + key + " - value: " + returnVal);
            // If encryption or decryption throws, the plain key is read instead. That is the same
            // plain key setStringToStorage writes under when its own encryption fails, and the
            // form in which encryptSharedInfo finds unmigrated entries.
            returnVal =  sharedpref.getString(key, defaultValue);
        }
        return returnVal;
    }

    public static void setStringToStorage(String key, String value, Context ctx) {
        SharedPreferences sharedpref = ctx.getApplicationContext().getSharedPreferences(ctx.getPackageName() + ".PUSH_CONFIG_50", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor ed = sharedpref.edit();

        PushAESUtil pAl = PushAESUtil.getInstance(ctx);
        try {
            // The key and the value are both encrypted, so the stored name does not reveal the
            // key. If encryption throws, the pair is stored with whatever has already been
            // assigned, and the reader's catch branch looks under plain keys.
            key = pAl.encrypt(key);
            value = pAl.encrypt(value);
        } catch (Exception e) {
            PushLog.d("setStringToStorage", "setStringToStorage packge: " + ctx.getPackageName() + " - key: " + key + " - value: " + value);
        }

        ed.putString(key, value);
        // commit writes synchronously, so a read right after this call, even from another process,
        // sees the new value.
        ed.commit();
    }

    public static int getIntFromStorage(String key, Context ctx){
    	return getIntFromStorage(key, ctx, 0);
    }
    
    /**
     * Unlike strings, int, long and boolean entries are stored and read under plain keys without
     * encryption. Their getters therefore never decrypt.
     */
    public static int getIntFromStorage(String key, Context ctx, int defaultValue){
    	SharedPreferences sharedpref = ctx.getApplicationContext().getSharedPreferences(ctx.getPackageName()+".PUSH_CONFIG_50", Context.MODE_MULTI_PROCESS);
		return sharedpref.getInt(key, defaultValue);
    }
    
    public static void setIntToStorage(String key, int value, Context ctx) {
    	SharedPreferences sharedpref = ctx.getApplicationContext().getSharedPreferences(ctx.getPackageName()+".PUSH_CONFIG_50", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor ed = sharedpref.edit();
		ed.putInt(key, value);
		ed.commit();
    }
    
    public static long getLongFromStorage(String key, Context ctx){
        return getLongFromStorage(key, ctx, 0);
    }
    public static long getLongFromStorage(String key, Context ctx, long defaultValue){
        SharedPreferences sharedpref = ctx.getApplicationContext().getSharedPreferences(ctx.getPackageName()+".PUSH_CONFIG_50", Context.MODE_MULTI_PROCESS);
		return sharedpref.getLong(key, defaultValue);
    }
    public static void setLongToStorage(String key, long value, Context ctx) {
        SharedPreferences sharedpref = ctx.getApplicationContext().getSharedPreferences(ctx.getPackageName()+".PUSH_CONFIG_50", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor ed = sharedpref.edit();
		ed.putLong(key, value);
		ed.commit();
    }
    
    public static boolean getBoolFromStorage(String key, Context ctx){
    	// The default for booleans is true, so a flag that was never written reads as enabled.
    	return getBoolFromStorage(key, ctx,true);
    }
    
    public static boolean getBoolFromStorage(String key, Context ctx, boolean defaultValue){
    	SharedPreferences sharedpref = ctx.getApplicationContext().getSharedPreferences(ctx.getPackageName()+".PUSH_CONFIG_50", Context.MODE_MULTI_PROCESS);
		return sharedpref.getBoolean(key, defaultValue);
    }
    
    public static void setBoolToStorage(String key, boolean value, Context ctx) {
    	SharedPreferences sharedpref = ctx.getApplicationContext().getSharedPreferences(ctx.getPackageName()+".PUSH_CONFIG_50", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor ed = sharedpref.edit();
		ed.putBoolean(key, value);
		ed.commit();
    }
    
    public static String getPhoneNumber(Context context){
    	String phoneNum = "";
    	
    	// With phone number use off, any cached number is wiped, and the method returns "" without
    	// asking the TelephonyManager.
    	if(!getUsePhoneNumber(context)){
    		setStringToStorage("PHONENUM", "", context.getApplicationContext());
    	}else {
    		phoneNum = getStringFromStorage("PHONENUM", context.getApplicationContext());
            // An empty cache triggers a fresh read of the line-1 number, which is then cached. A
            // device without a number caches "", so the next call queries again.
            if (phoneNum.equals("")) {
                try {
                	TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephony.getLine1Number() != null) {
                    	phoneNum = telephony.getLine1Number();
                    }
                    setStringToStorage("PHONENUM", phoneNum, context.getApplicationContext());
                } catch (Exception ex) {
                	phoneNum = "";
                }
            }
    	}
        
        return phoneNum;
    }
    
    public static String getDeviceId(Context context) {    	
    	// A stored DEVICE_ID always wins, including one pushed in by setEtcParamSettings. The
    	// device type is only consulted to create the first id, so changing the type later does
    	// not change an id that is already stored. The config must be available because
    	// getDeviceType is called before the cache check.
    	String deviceId = PushUtils.getStringFromStorage("DEVICE_ID", context);
    	String deviceType = PushHandler.getInstance().getPushConfigInfo(context).getDeviceType();
    	if(TextUtils.isEmpty(deviceId)){
            // "mobile" and any unrecognised type both get the hashed UUID. "mobile_old" gets the
            // raw ANDROID_ID. "stb" gets the in-memory mStbDeviceId, which must have been set
            // before.
            if(deviceType.equals("mobile")){
            	deviceId = createMobileDeviceUUID(context);    
            }else if(deviceType.equals("mobile_old")){
            	deviceId = createMobileDeviceUUID_OLD(context);
            }else if(deviceType.equals("stb")){
            	deviceId = getStbDeviceId(); 
            }else{
            	deviceId = createMobileDeviceUUID(context);    
            }
    		// The chosen id is stored right away, so later calls return it without deriving it
    		// again.
    		PushUtils.setStringToStorage("DEVICE_ID", deviceId, context);
    	}    	
		Logger.i("getDeviceId: "+deviceId);		
  		return deviceId;		
    }

    public static String createMobileDeviceUUID_OLD(Context context){
    	// Returns the raw Settings.Secure.ANDROID_ID string with no hashing.
    	String deviceUuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		Logger.i("createMobileDeviceUUID_OLD: "+ deviceUuid);
    	return deviceUuid;
    }

   public static String createMobileDeviceUUID(Context context){
    	// The UUID's high 64 bits come from the ANDROID_ID hash, and its low 64 bits combine the
    	// IMEI hash, shifted into the upper 32 bits, with the SIM serial hash. A null IMEI or
    	// serial becomes the text "null" through string concatenation, so it still hashes.
    	String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	String deviceUuidString = null;
        try {				
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice = "" + tm.getDeviceId();
	        final String tmSerial = "" + tm.getSimSerialNumber();      
	        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());	
            deviceUuidString = deviceUuid.toString();
		} catch (Exception e) {
			// If the telephony calls throw, for example for lack of permission, a name-based UUID
			// is made from the ANDROID_ID's UTF-8 bytes. It is stable for the same ANDROID_ID.
			try {
                deviceUuidString = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
			} catch (UnsupportedEncodingException e1) {
				// If the "utf8" charset name were rejected, the raw ANDROID_ID is used, as in the
				// old mobile scheme.
				deviceUuidString = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);  
				e1.printStackTrace();
			}
		}      	       	
		Logger.i("createMobileDeviceUUID: "+ deviceUuidString);
    	return deviceUuidString;
    }
    
    
    public static String createStbDeviceUUID(Context context){
    	// 디바이스 UUID 일부와 STB_ID 일부를 이어 붙여 생성한다.
    	String stbId = PushUtils.mStdId;
    	if(TextUtils.isEmpty(stbId)){
    		stbId = PushUtils.getStringFromStorage("STB_ID", context);
    	}    	
    	
    	// Without an STB id from memory or storage, the method returns "" and no UUID is built.
    	if (TextUtils.isEmpty(stbId)) {
    		return "";
    	}else{     		
	        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);   
	        Logger.i("#######################################################");
	        Logger.i("createStbDeviceUUID: androidId:: "+ androidId);
	        String deviceUuidId;
	        try {				
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				final String tmDevice = "" + tm.getDeviceId();
		        final String tmSerial = "" + tm.getSimSerialNumber();      
		        // The UUID is built the same way as in createMobileDeviceUUID. Only part of it is
		        // kept below.
		        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		        Logger.i("createStbDeviceUUID: Created deviceUuid:: "+ deviceUuid.toString());
				deviceUuidId = deviceUuid.toString();			
		        if (!TextUtils.isEmpty(stbId)) {
		        	// In the canonical UUID text, characters 9 to 17 are the second and third
		        	// groups with the dash between them, "xxxx-xxxx". Removing the dash leaves 8
		        	// hex digits.
		        	String deviceUuidStr = deviceUuidId.substring(9, 18);			        	
		            String uuidHexaStr = deviceUuidStr.replace("-", "");		            
		            // Characters 1 to 13 of the STB id are taken and their dashes dropped. For
		            // example, "X1234-5678-90AB" gives "1234-5678-90A" and then "1234567890A",
		            // which is appended to the 8 UUID digits. An STB id shorter than 14 characters
		            // throws, and the catch below returns "".
		            String stbHexaStr = stbId.substring(1, 14);
		            stbHexaStr = stbHexaStr.replace("-", "");
		            
		            deviceUuidId = uuidHexaStr+stbHexaStr;	            
		        }						
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
			Logger.i("createStbDeviceUUID: deviceUuid+stbId:: "+ deviceUuidId);
			Logger.i("#######################################################");	
	        return deviceUuidId;
    	}	
    }
    
    public static String getAppId(Context context){
        // A "PACKAGE_NAME_REPLACE" entry overrides everything. Otherwise the cached "PACKAGE_NAME"
        // is used, and as a last resort the app id from the license, which is cached under
        // "PACKAGE_NAME" only.
        String appId = getStringFromStorage("PACKAGE_NAME_REPLACE", context);
		if(TextUtils.isEmpty(appId)) {
            appId = getStringFromStorage("PACKAGE_NAME", context);
            if(TextUtils.isEmpty(appId)) {
                appId = FileUtils.getAppIdFromLicense(context);
                PushUtils.setStringToStorage("PACKAGE_NAME", appId, context);
            }
        }
		return appId;
    }


    public static void setLastConnInterval(long time, Context ctx) {
		setLongToStorage("CBS_LASTCONNECTION_INTERVAL", time, ctx);
	}

    public static void setMqttKeepAliveTime(long time, Context ctx) {
    	setLongToStorage("KEY_MQTT_KEEPALIVE_INTERVAL", time, ctx);
    }

    public static long getMqttKeepAliveTime(Context ctx) {
    	// A stored 0 counts as unset and yields PushConstants.MQTT_KEEP_ALIVE_INTERVAL, so a zero
    	// interval cannot be configured through setMqttKeepAliveTime.
    	long keep_alive_time = getLongFromStorage("KEY_MQTT_KEEPALIVE_INTERVAL", ctx);
    	if(keep_alive_time == 0){
    		keep_alive_time = PushConstants.MQTT_KEEP_ALIVE_INTERVAL;
    	}

		return keep_alive_time;
    }
    
    public static void setMqttKeepAliveWaitSecs(long time, Context ctx){
    	setLongToStorage("KEY_MQTT_KEEPALIVE_WAITSECS", time, ctx);
    }

    public static long getMqttKeepAliveWaitTime(Context ctx){
    	// As with the keep-alive time, 0 means unset and falls back to
    	// PushConstants.MQTT_KEEP_ALIVE_WAIT.
    	long wait_times = getLongFromStorage("KEY_MQTT_KEEPALIVE_WAITSECS", ctx);
    	if(wait_times == 0){
    		wait_times = PushConstants.MQTT_KEEP_ALIVE_WAIT;
    	}
    	
    	return wait_times;
    }
    
    public static void setKeepAliveTime(long time, Context ctx) {
        setLongToStorage("KEEPALIVE_INTERVAL", time, ctx);
    }

    public static long getKeepAliveTime(Context ctx) {
        // The non-MQTT keep-alive uses its own key, "KEEPALIVE_INTERVAL". It is likewise replaced
        // by PushConstants.KEEP_ALIVE_INTERVAL when it reads 0.
        long keep_alive_time = getLongFromStorage("KEEPALIVE_INTERVAL", ctx);
        if(keep_alive_time == 0){
        	keep_alive_time = PushConstants.KEEP_ALIVE_INTERVAL;
        }
        return keep_alive_time;
    }    

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 running services are examined. The method answers true only for
        // UPNSService in this app's own package.
        List<ActivityManager.RunningServiceInfo> rs = manager.getRunningServices(100);

        for (int i = 0; i < rs.size(); i++) {
            ActivityManager.RunningServiceInfo rsInfo = rs.get(i);
            if (rsInfo.service.getPackageName().equals(context.getPackageName())) {
                if (rsInfo.service.getClassName().equals(UPNSService.class.getName()))
                    return true;
            }
        }

        return false;
    }
    
    public static boolean isRunningPushApps(Context context){
    	// This compares the package of the top activity of the most recent task with this app's
    	// package. It relies on getForegroundActivityPackageName, which throws when no task is
    	// returned.
    	String packagename = getForegroundActivityPackageName(context);
    	if(packagename.equals(context.getPackageName()))
    		return true;
    	else
            return false;
    }    
    
    /**
     * A release string of 5 or more characters is parsed from its first 3, so "4.0.3" becomes 4.0.
     * A string of 1 to 4 characters is parsed whole, so "4.4" becomes 4.4 and "15" 15. An empty
     * string returns false. A non-numeric prefix throws NumberFormatException.
     */
    public static boolean higherVersion3dot1() {
        boolean returnVal = false;

        String version = Build.VERSION.RELEASE;

        // A null RELEASE also ends in the final branch and returns false.
        if (version != null && version.length() >= 5) {
            float fversion = Float.parseFloat(version.substring(0, 3));
            if (fversion >= 3.1f)
                returnVal = true;
        } else if (version != null && version.length() >= 1) {
            float fversion = Float.parseFloat(version.substring(0, version.length()));
            if (fversion >= 3.1f)
                returnVal = true;
        } else
            return false;

        return returnVal;
    }

    public static boolean checkIfInAssets(Context context, String assetFileName) {
        AssetManager assetManager = context.getAssets();
        List<String> mapList = null;
        try {
            // Only the top level of the assets directory is listed, so a name inside a subfolder
            // never matches. An IOException leaves the list null and gives false.
            mapList = Arrays.asList(assetManager.list(""));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mapList != null && mapList.contains(assetFileName)) {

            return true;
        }

        return false;
    }

    public static String getForegroundActivityPackageName(Context context) {
        
    	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
        // getRunningTasks(1) is expected to return one task. An empty list makes get(0) throw
        // IndexOutOfBoundsException, which is passed to the caller.
        ComponentName systemTopActivity = runningTaskInfo.get(0).topActivity;
        return systemTopActivity.getPackageName();
    }


    public static boolean checkNetwork(Context context) {
    	boolean isConntected = true;
    	PushConnectivityManager connectManager = new PushConnectivityManager(context);
    	
        // When there is no connection, the failure is reported as an ACTION_COMPLETED broadcast
        // carrying RESULT_CODE "600" and BUNDLE ".NETWORK_CHECK". Listeners that wait for
        // completion results see it, and the method returns false.
        if(!connectManager.isConnected()){
        	isConntected = false;
        	PushLog.d("checkNetwork","Network Error: Not connected.");
        	JSONObject jRet1 = new JSONObject();
            try {
                jRet1.put("RESULT_CODE", "600");
                jRet1.put("RESULT_MSG", "Network Error : Not Connected");

                Intent i = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                i.putExtra("BUNDLE", ".NETWORK_CHECK");
                i.putExtra("RESULT", jRet1.toString());
                i.putExtra("API_TYPE", PushHandler.getInstance().getPushConfigInfo(context).getPushType());
                // The intent goes through this class's sendBroadcast, which routes
                // ".ACTION_COMPLETED" to the configured receivers as well as to a system
                // broadcast.
                sendBroadcast(context,i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } 
        
        return isConntected;
    }
    
    public static String getStdId() {
    	// These accessors touch only the static fields. Nothing is persisted, and
    	// setEtcParamSettings is the place that writes both memory and storage.
    	return PushUtils.mStdId;
    }

    public static void setStbId(String stbId) {
        PushLog.d("setStbId", "setStbId: " + stbId);
    	PushUtils.mStdId = stbId;
    }
    
    public static String getStbDeviceId() {
    	PushLog.d("mStbDeviceId", "getStbDeviceId: " + PushUtils.mStbDeviceId);
    	return PushUtils.mStbDeviceId;
    }   
    
    public static void setStbDeviceId(String stbDeviceId) {
    	PushUtils.mStbDeviceId = stbDeviceId;
    }
    
    public static String getStbDeviceMacAddress(Context context) {
    	String stbMacAddress = "";
    	String deviceType = PushHandler.getInstance().getPushConfigInfo(context).getDeviceType();
    	// A MAC address is read only for the "stb" device type. Other types get "".
    	if(deviceType.equals("stb")){
            try {        	
        		// The sysfs file holds the address followed by a newline. The first 17 characters,
        		// the length of "aa:bb:cc:dd:ee:ff", drop the newline. A missing file or shorter
        		// content throws and leaves "".
        		stbMacAddress = loadFileAsString("/sys/class/net/eth0/address").toLowerCase().substring(0, 17);
            } catch (Exception e) {
            	PushLog.d("getStbDeviceMacAddress", "/sys/class/net/eth0/address not found.");
            }
    	}
        return stbMacAddress;
	}
    
    private static String loadFileAsString(String filepath) throws IOException {
        // Reads the whole file in 1024-character chunks and returns it as one string, trailing
        // newline included.
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filepath));        
        char[] buf = new char[1024];
        int numRead=0;
        while((numRead=reader.read(buf)) != -1){
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }
        
    //etc param 설정
    public static void setEtcParamSettings(Context context, JSONObject jData){
    	 // Each of CUID, CNAME, STB_ID and DEVICE_ID is written only when the JSON carries it with
    	 // a non-empty value, so absent keys leave earlier stored values untouched.
    	 if (jData == null) {
    		 return;
    	 }
    	 try {
     		    String CUID = "";
	 			 if(jData.has("CUID")){					
	                CUID = jData.getString("CUID");
	             }
	             if(!TextUtils.isEmpty(CUID)){
	            	 PushUtils.setStringToStorage("CUID", CUID, context);
	             }
	             
	             String CNAME = "";
	 			 if(jData.has("CNAME")){					
	                CNAME = jData.getString("CNAME");
	             }
	             if(!TextUtils.isEmpty(CNAME)){
	            	 PushUtils.setStringToStorage("CNAME", CNAME, context);
	             }
	             
	             String STBID = "";
 				 if(jData.has("STB_ID")){					
 					STBID = jData.getString("STB_ID");
	             }
	             // STB_ID is stored and also set in memory, so createStbDeviceUUID sees it in this
	             // process without a storage read.
	             if(!TextUtils.isEmpty(STBID)){
	            	 PushUtils.setStringToStorage("STB_ID", STBID, context);
	            	 PushUtils.setStbId(STBID);
	             }
	             
	             String DEVICE_ID = "";
 				 if(jData.has("DEVICE_ID")){					
 					DEVICE_ID = jData.getString("DEVICE_ID");
	             }
	             // A given DEVICE_ID is stored and becomes the id getDeviceId returns from then
	             // on. It also sets mStbDeviceId.
	             if(!TextUtils.isEmpty(DEVICE_ID)){
	            	 PushUtils.setStringToStorage("DEVICE_ID", DEVICE_ID, context);
	            	 PushUtils.setStbDeviceId(DEVICE_ID);
	             }
	             
 		  } catch (Exception e) {
 			e.printStackTrace();
 		  }
    }
    
    /**
     * 평문으로 저장된 shared 값들을 기존값을 유지한 채
     * 암호화 처리한다.
     * @param context
     */
    public static void encryptSharedInfo(Context context) {

        SharedPreferences sharedpref = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_50", Context.MODE_MULTI_PROCESS);
        PushAESUtil pAl = PushAESUtil.getInstance(context);
        Map<String, ?> sharedAll = sharedpref.getAll();

        // Only these string keys are migrated. Other string keys written as plain text stay as
        // they are.
        String[] arrays = {
            "CUID",
            "CNAME",
            "UPNS_PSID",
            "GCM_PSID",
            "DEVICE_ID",
            "PHONENUM",
            "RECEIVER_SERVER_URL",
            "UPNS_SERVER_URL"
        };

        try {

            // ENCRYPT_VERSION is a plain int and acts as a one-time gate. Once it is 1, later
            // calls do nothing.
            int encryptVersion = sharedpref.getInt("ENCRYPT_VERSION", 0);

            // An empty preference file skips the migration and does not set the version, so the
            // check runs again on the next call.
            if(encryptVersion < 1 && sharedAll != null && sharedAll.size() > 0) {
                SharedPreferences.Editor ed = sharedpref.edit();
                int arraySize = arrays.length;

                for (int i = 0; i < arraySize; i++) {
                    String key = arrays[i];
                    String value = sharedpref.getString(key,"");
                    // Empty or absent entries are skipped. Each remaining one is rewritten under
                    // its encrypted key with an encrypted value, and the plain entry is removed in
                    // the same edit.
                    if (TextUtils.isEmpty(value)) continue;

                    ed.putString(pAl.encrypt(key), pAl.encrypt(value));
                    ed.remove(key);
                }
                ed.putInt("ENCRYPT_VERSION", 1);
                // All moves are committed together. If encryption or a type mismatch throws
                // earlier, commit is never reached, nothing is written, and the version stays 0.
                ed.commit();
            }
        } catch (Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    public static String getApplictionVersion(Context context){
    	// Returns "UNKNOWN" only when the package lookup fails. Otherwise it returns the manifest
    	// versionName as is.
    	String versionName = "UNKNOWN";
    	try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
			
    	return versionName;
    }


    /**
     * UPNC, UPNS 둘다 UPNS로 체크함
     * 
     * @param pushType
     * @return
     */
	public static boolean isUpns(String pushType){
		// pushType must be non-null. A null value throws NullPointerException from equals.
		return pushType.equals("UPNS") || pushType.equals("UPNC");
	}
	
	public static boolean isDoneRegisterService(Context context, String pnsid){
		String cuid = PushUtils.getStringFromStorage("CUID", context,"");
		String upns_psid = PushUtils.getStringFromStorage("UPNS_PSID", context, "");
		String gcm_psid = PushUtils.getStringFromStorage("GCM_PSID", context,"");
		
		boolean isDone = false;
        // With property push type "ALL", CUID and both PSIDs must be stored, and pnsid is ignored.
        if (PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("ALL")) {
            if (!cuid.equals("") && !upns_psid.equals("") && !gcm_psid.equals("")) {
                isDone = true;
            }
        } else {
            // Otherwise "GCM" requires GCM_PSID and any other value requires UPNS_PSID. For
            // example, "UPNC" is checked against UPNS_PSID. CUID is always required.
            if (pnsid.equals("GCM")) {
            	if(!cuid.equals("") && !gcm_psid.equals("")){
            		isDone = true;
            	}
            } else {            	
            	if(!cuid.equals("") && !upns_psid.equals("")){
            		isDone = true;
            	}
            }
        }
        return isDone;
	}
	
	public static boolean isDoneRegisterService(Context context){
		// The config is loaded when missing, because the push type below is read from it.
		if(PushHandler.getInstance().getPushConfigInfo(context) == null){
			PushHandler.getInstance().initPushConfigInfo(context);
		}
		String pnsid = null;
        if (PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("ALL")) {
            pnsid = "ALL";
        }else{
        	pnsid = PushHandler.getInstance().getPushConfigInfo(context).getPushType();
        }
        return isDoneRegisterService(context, pnsid);	
	} 
	
	public static void setVariable(Context context, String key, String value)
    {
        // The same PushAESUtil encryption as setStringToStorage is applied, but the pair lives
        // only in mHashMap and is lost when the process ends.
        PushAESUtil pAl = PushAESUtil.getInstance(context);
        try {
            key = pAl.encrypt(key);
            value = pAl.encrypt(value);
        } catch (Exception e) {
            PushLog.d("setStringToStorage", "setStringToStorage packge: " + context.getPackageName() + " - key: " + key + " - value: " + value);
        }

        if(mHashMap == null) mHashMap = new HashMap<>();

        mHashMap.put(key, value);
    }

    public static String getVariable(Context context, String key, String defaultValue) {

        PushAESUtil pAl = PushAESUtil.getInstance(context);
        String returnVal = defaultValue;

        // Returns defaultValue when the key was never set or when encryption or decryption throws.
        try {
            String encryptKey = pAl.encrypt(key);
            if (mHashMap != null && mHashMap.containsKey(encryptKey)) {
                returnVal = pAl.decrypt(mHashMap.get(encryptKey));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return returnVal;
    }

	public static void setAppAliveUpdate(Context context, String key){
		// Records the current wall-clock time in milliseconds under the caller's key, for
		// getIsAppAliveUpdateTime.
		setLongToStorage(key, System.currentTimeMillis(), context);
	}

	public static boolean getIsAppAliveUpdateTime(Context context, String key){
		// A key that was never set reads 0, so the check is true right away. With a stored 1,000
		// and an interval of one day, 86,400,000 ms, it becomes true once the clock passes
		// 86,401,000.
		long old_millis = getLongFromStorage(key, context, 0);
		long current_millis = System.currentTimeMillis();

		// 하루(24시간)가 지났는지 확인
		return current_millis > old_millis + PushConstants.ONE_DAYS_INTRERVAL;
	}
	
	public static boolean checkValidationOfCompleted(Intent intent,Context context){
		
		PushLog.d("MainActivity", "[MainActivity]" + " register action:: " + intent.getAction());
		
        String bundle = null;
        
        Logger.d(PushHandler.getInstance().getPushConfigInfo(context).getPushType());
        
        // validation 1 wrong api type
        String apiType = intent.getExtras().getString("API_TYPE");

        String restype = PushHandler.getInstance().getPushConfigInfo(context).getPushType();
        // "UPNC" is normalised to "UPNS" because completion intents for both are tagged "UPNS".
        if(!TextUtils.isEmpty(restype) && "UPNC".equals(restype)){
        	restype = "UPNS";
        }
        
        // The checks run in order: API_TYPE must match the configured push type, BUNDLE must be
        // present, and the action must contain ".ACTION_COMPLETED". The first failure returns
        // false.
        if ((apiType == null) || !apiType.equals(restype)) {
            Logger.i("worng push type");
            return false;
        }

        // Validation 2 wrong bundle
        bundle = intent.getStringExtra("BUNDLE");
        if (bundle == null) {
            Logger.i("Not Support Bundle ");
            return false;
        }       


        // Validation 3 wrong packge name
        if (!intent.getAction().contains(".ACTION_COMPLETED")) {
            Logger.i("worng packege name");
            return false;
        }

        return true;
	}

    public static String getJsonString(JSONObject jObj, String key, String defValue) {

	    String returnStr = defValue;

	    // A null object or missing key gives defValue, and so does a JSONException from getString.
	    if (jObj != null && jObj.has(key)) {

            try {
                returnStr = jObj.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return returnStr;
	}

    public static void setUsePhoneNumber(Context ctx, boolean bUse)
    {
        setBoolToStorage("USE_PHONE_NUMBER", bUse, ctx);
    }
    
    public static boolean getUsePhoneNumber(Context ctx)
    {
        // Phone number use defaults to true, so numbers are read and sent unless
        // setUsePhoneNumber(false) was called.
        return getBoolFromStorage("USE_PHONE_NUMBER", ctx, true);
    }

    public static String convertStandardJSONString(String data_json) {
        // Escaped newlines and carriage returns are parked in placeholders so that removing every
        // other backslash does not destroy them. They are restored at the end.
        data_json = data_json.replace("\\n", "^$n^!");
        data_json = data_json.replace("\\r", "^$r^!");
        data_json = data_json.replace("\\", "");
        // This unwraps JSON objects that had been embedded as quoted strings. For example,
        // {"a":"{\"b\":1}"} loses its backslashes, becoming {"a":"{"b":1}"}, and then its wrapping
        // quotes, becoming {"a":{"b":1}}. Escaped quotes inside ordinary string values also lose
        // their backslash.
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        data_json = data_json.replace("^$n^!", "\\n");
        data_json = data_json.replace("^$r^!", "\\r");
        return data_json;
    }

    public static boolean isServerVersionOver41(Context ctx) {

	    boolean bOver41 = false;

        try {

            String manifestVersionStr;
            PushConfigInfo pConfigInfo = PushHandler.getInstance().getPushConfigInfo(ctx);
            manifestVersionStr = pConfigInfo.getVersion();
            // "4.0EE" is read as 4.0, which is not greater than 4.0, so it gives false.
            if ("4.0EE".equals(manifestVersionStr)) {
                manifestVersionStr = "4.0";
            }

            // The test is strictly greater than 4.0, so "4.1" gives true and "4.0" gives false. A
            // null or non-numeric version throws, is caught, and leaves false.
            if (Double.parseDouble(manifestVersionStr) > 4.0) {
                bOver41 = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

	    return bOver41;
    }

    public static void removeSharedPreferences(Context ctx) {
        // Every file in the app's shared_prefs directory is deleted, not only the push config
        // file, so ENCRYPT_VERSION and other components' preferences are cleared too.
        File sharedFiles = new File(ctx.getFilesDir().getParent() + "/shared_prefs/");
        String[] temp = sharedFiles.list();
        if (temp == null) {
            return;
        }
        for (int i=0; i<temp.length; ++i) {
            new File(sharedFiles, temp[i]).delete();
        }
    }

    private static void initReceiver(){
        String[] mPathStr    = {"service-handler-path","fcm-action-receiver-path","upns-action-receiver-path"};
        String[] mClassName = {
                ServiceHandleReceiver.class.getCanonicalName(),
                GcmActionReceiver.class.getCanonicalName(),
                UpnsActionReceiver.class.getCanonicalName()
        };

        // Defaults are added only for missing keys, so a caller can point a path key at its own
        // receiver class before the first broadcast.
        for(int i=0;i < mPathStr.length;i++){
            String str = mPathStr[i];
            if(!getPathBroadCasstReceiver().containsKey(str)){
                getPathBroadCasstReceiver().put(str, mClassName[i]);
                Logger.v(mClassName[i]);
            }
        }
    }

    public static void sendBroadcast(Context context, Intent intent) {

        try {
            // The log step tolerates intents without extras; its exception is swallowed so routing
            // still happens.
            String bundle = intent.getExtras().getString("BUNDLE");
            Logger.d("action : [" + intent.getAction() + "] "
                    + "bundle [" + bundle + "]"
                    + "event type [" + intent.getExtras().getString("API_TYPE") + "]");
        } catch (Exception e) {

        }

        PushConfigInfo pConfigInfo = PushHandler.getInstance().getPushConfigInfo(context);

        // initReceiver must run before routing so the path keys have class names to instantiate.
        initReceiver();
        try {
            // Routing uses substring matches in this order: ".ACTION_UPNS", then ".ACTION_GCM",
            // then ".ACTION_COMPLETED". Any other action, such as start or stop, goes to the
            // service handler.
            if (intent.getAction().contains(".ACTION_UPNS")) {

                String[] list = {".ACTION_UPNS"};
                registerAndLocalBroadcast(context, intent, "upns-action-receiver-path", list);
            } else if (intent.getAction().contains(".ACTION_GCM")) {

                String[] list = {".ACTION_GCM"};
                registerAndLocalBroadcast(context, intent, "fcm-action-receiver-path", list);
            } else if (intent.getAction().contains(".ACTION_COMPLETED")) {
                // When no class list was registered for ".ACTION_COMPLETED", the loop inside that
                // method throws. The exception is swallowed there and false comes back, so the
                // local broadcast below is sent instead.
                boolean registerActionCompleted = PushUtils.registerAndBroadCastForAndroidManifest(context, ".ACTION_COMPLETED", intent);

                // Completion results are always sent as a system broadcast as well. With
                // usePermission on, it is an ordered broadcast that only receivers holding the
                // package's ".permission.MPUSH_PERMISSION" get.
                if(pConfigInfo.usePermission()){
                    context.sendOrderedBroadcast(intent, context.getPackageName() + ".permission.MPUSH_PERMISSION");
                } else {
                    context.sendBroadcast(intent);
                }

                if (!registerActionCompleted)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                String mPathTeskReceiver = getPathBroadCasstReceiver().get("service-handler-path");

                if (!TextUtils.isEmpty(mPathTeskReceiver)) {
                    // The handler's filter covers the start and stop service actions, each
                    // prefixed with the package name.
                    String[] list = {
                            ".START_PUSHSERVICE",
                            ".STOP_PUSHSERVICE",
                            ".STOP_PUSHSERVICE"
                    };
                    registerAndLocalBroadcast(context, intent, "service-handler-path", list);
                }
            }

        } catch (Exception e) {
            // Any routing failure, such as a class name that cannot be loaded or a null action,
            // falls back to a system broadcast, so the intent is still delivered.
            if(pConfigInfo.usePermission()){
                context.sendOrderedBroadcast(intent, context.getPackageName() + ".permission.MPUSH_PERMISSION");
            } else {
                context.sendBroadcast(intent);
            }
        }
    }

    public static void registerAndLocalBroadcast(Context context, Intent intent, String key, String[] action) throws Exception {

        BroadcastReceiver mObject;
        IntentFilter intentFilter = null;
        
        PushManager.getInstance().getPushConfigInfo(context);
        String mPathTemp = getPathBroadCasstReceiver().get(key);
        Logger.v(key + " path: " + mPathTemp);        

        // The LOCAL_BROADCAST marker tells receivers that the intent arrived through
        // LocalBroadcastManager.
        intent.putExtra("LOCAL_BROADCAST", "TRUE");

        // Only the first action suffix selects an override list of class names from
        // mPathMessageArrived.
        ArrayList<String> listBroadCast = PushUtils.getPathAndroidManifestReceiver(action[0]);

        if (listBroadCast != null) {

            Iterator<String> iBroadCast = listBroadCast.iterator();

            while (iBroadCast.hasNext()) {
                String strBroadCast = iBroadCast.next();
                // A new instance is made for each listed class name, but only the first one for
                // this key is registered. The intent is sent once per listed name, so two names
                // mean two local deliveries.
                mObject = (BroadcastReceiver) Class.forName(strBroadCast).newInstance();
                intentFilter = new IntentFilter();

                // The filter takes the package name plus each action suffix. With a null action
                // array, it uses the package name plus the path key.
                if(action != null)
                    for (String _action : action)
                        intentFilter.addAction(context.getPackageName() + _action);
                else
                    intentFilter.addAction(context.getPackageName() + key);

                if (!getObjectBroadCasstReceiver().containsKey(key)) {
                    LocalBroadcastManager.getInstance(context).registerReceiver(mObject, intentFilter);
                    getObjectBroadCasstReceiver().put(key, mObject);
                }

                Logger.v(mObject.getClass().getName());

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } else {
            // Without an override list, the class name for the path key is used. If that is empty,
            // nothing is sent.
            if (!TextUtils.isEmpty(mPathTemp)) {

                BroadcastReceiver mReceiver = getObjectBroadCasstReceiver().get(key);

                // The receiver is created and registered lazily, once per key, and reused for
                // later intents.
                if (mReceiver == null) {
                    mReceiver = (BroadcastReceiver) Class.forName(mPathTemp).newInstance();
                    intentFilter = new IntentFilter();

                    if(action != null)
                        for (String _action : action)
                            intentFilter.addAction(context.getPackageName() + _action);
                    else
                        intentFilter.addAction(context.getPackageName() + key);

                    LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, intentFilter);

                    Logger.v(mReceiver.getClass().getName());
                    getObjectBroadCasstReceiver().put(key, mReceiver);
                }

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }


    public static String getStringJson(JSONObject jObj, String key, String defValue) {

        try {
            // Unlike getJsonString, a null jObj throws NullPointerException here. A missing key or
            // a JSONException gives defValue.
            if (jObj.has(key)) {
                return jObj.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return defValue;
    }

    public static String getStringJson(JSONObject jObj, String key) {
        return getStringJson(jObj, key, "");
    }


    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Among activities that answer MAIN/LAUNCHER, the first one whose package equals this
        // app's package, ignoring case, is returned. If there is none, the result is null.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : resolveInfos) {

            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {

                return resolveInfo.activityInfo.name;
            }
        }

        return null;
    }

    /**
     * These accessors return the live static maps, so callers that change them change the routing
     * for the whole process.
     */
    public static HashMap<String,String> getPathBroadCasstReceiver(){
        return mPathLocalBroadCast;
    }

    public static HashMap<String,BroadcastReceiver> getObjectBroadCasstReceiver(){
        return mLocalBroadCast;
    }

    public static ArrayList<String> getPathAndroidManifestReceiver(String key){
        return mPathMessageArrived.get(key);

    }
    public static void putPathAndroidManifestReceiver(String key,ArrayList<String> value){
        mPathMessageArrived.put(key,value);
    }

    public static List<BroadcastReceiver> getObjectAndroidManifestReceiver(String key){
        return mObjectMessageArrived.get(key);
    }

    /**
     * Returns the list that was previously stored for the key, or null.
     */
    public static List<BroadcastReceiver> putObjectAndroidManifestReceiver(String key,List<BroadcastReceiver> value){
        return mObjectMessageArrived.put(key,value);
    }

    public static boolean registerAndBroadCastForAndroidManifest(Context context, String action, Intent intent) {

        boolean isSent = false;

        try {
            PushManager.getInstance().getPushConfigInfo(context);
            List<String> listMessagePath = PushUtils.getPathAndroidManifestReceiver(action);
            List<BroadcastReceiver> listBroadCast = PushUtils.getObjectAndroidManifestReceiver(action);
            BroadcastReceiver mObject;
            IntentFilter intentFilter;

            // No cached receivers yet means the class names for the action are instantiated now. A
            // null class list makes the loop throw, and the outer catch returns false.
            if (listBroadCast == null)
                listBroadCast = new ArrayList<>();

            Logger.v("localpath : " + listMessagePath);
            Logger.v("action : " + action);

            // Creation happens only while the cached list is empty. Class names added after the
            // first successful registration are not picked up.
            if (listBroadCast.size() <= 0) {
                for (String messageArrivedPath : listMessagePath) {
                    try {
                        // A class that cannot be found is logged and skipped, so one bad name does
                        // not block the others. Other reflection errors end the whole call through
                        // the outer catch.
                        mObject = (BroadcastReceiver) Class.forName(messageArrivedPath).newInstance();
                        if (!listBroadCast.contains(mObject)) {
                            intentFilter = new IntentFilter();
                            intentFilter.addAction(context.getPackageName() + action);

                            LocalBroadcastManager.getInstance(context).registerReceiver(mObject, intentFilter);
                            Logger.i(mObject.getClass().getName());
                            listBroadCast.add(mObject);
                            // The list is stored after each successful registration, so receivers
                            // registered before a later failure stay cached.
                            PushUtils.putObjectAndroidManifestReceiver(action, listBroadCast);
                        } //END if
                    } catch (ClassNotFoundException e) {
                        Logger.e("wrong localpath & fail : " + messageArrivedPath);
                    } //END try_catch
                }
            }//if


            // Once at least one receiver exists, the intent is delivered locally, marked with
            // LOCAL_BROADCAST, and the method reports true.
            if ((listBroadCast != null) && (listBroadCast.size() > 0)) {
                Logger.i("send localbroadcast data");
                intent.putExtra("LOCAL_BROADCAST", "TRUE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                isSent = true;
            } else {                
                // With no receivers, non-completion actions go back through sendBroadcast.
                // Completion actions do not, because sendBroadcast already calls this method for
                // them and already sends the system and local broadcasts itself.
                if(!action.contains(".ACTION_COMPLETED")){
                	sendBroadcast(context, intent);
                }                
            }
        }catch (Exception e){
            //do nothing
        }
        
        return isSent;
    }

    public static void newToken(final Context context) {

        if (context != null) {
            // The work runs on AsyncTask's thread pool because getFcmToken blocks on Firebase
            // calls. A null context does nothing.
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {

                    try {
                        Log.d("Push Utils", "new Token");

                        // The config is reloaded first, because the sender id and the policy
                        // checks below read it.
                        PushHandler.getInstance().initPushConfigInfo(context);

                        String CUID = getStringFromStorage("CUID", context);
                        String psid;

                        // Without a stored CUID the device was never registered for a user, so
                        // there is nothing to refresh.
                        if (TextUtils.isEmpty(CUID)) {
                            Logger.e("CUID IS NULL");
                            
                            return null;
                        } else {
                            FirebaseApp.initializeApp(context);

                            String regId = getFcmToken(context, null);

                            if(TextUtils.isEmpty(regId)){
                            	if(mIsSendLog)
                                	LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("gcm token is null"));
                            	Logger.d("Refreshed token: " + regId);
                            	return null;
                            }else{
                            	Logger.d("Refreshed token: " + regId);
                            }

                            // token 값이 변경되지 않았을 경우
                            psid = getStringFromStorage("GCM_PSID", context, "");
                            // A token equal to the stored GCM_PSID needs no re-registration.
                            if (!TextUtils.isEmpty(psid) && psid.equals(regId)) {
                                Logger.e("TOKEN IS SAME");
                                return null;
                            }

                            PushConfigInfo mPushConfigInfo = PushManager.getInstance().getPushConfigInfo(context);

                            if(mPushConfigInfo != null) {

                                if (TextUtils.isEmpty(regId)) {
                                	if(mIsSendLog)
                                    	LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("gcm goken is null"));
                                } else {

                                    // 이전에 푸시서비스 가입하지않은 경우
                                    String oldpsid = getStringFromStorage("GCM_PSID", context);
                                    // An empty old GCM_PSID means the push service was never
                                    // joined, so the new token is not registered here. In practice
                                    // the method continues only when a previous PSID exists and
                                    // differs from the new token.
                                    if (TextUtils.isEmpty(oldpsid)) {
                                        Logger.i("old psid : " + oldpsid);
                                        return null;
                                    }
                                }
                            } else {
                                return null;
                            }

                            PushServiceInfo pushServiceInfo = new PushServiceInfo();

                            // CUID and CNAME fall back to "GUEST" when they are not stored.
                            pushServiceInfo.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
                            pushServiceInfo.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));                        

                            //디바이스 정책의 경우 CUID & CNAME => GUEST고정값으로 요청.
                            if (PushManager.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("ALL")) {
                                // In "ALL" mode with a "device" server policy, the request always
                                // carries the fixed GUEST identity instead of the stored user.
                                if(mPushConfigInfo.getServerPolicy().trim().equals("device")){
                                    pushServiceInfo.setCuid("GUEST");
                                    pushServiceInfo.setCname("GUEST");
                                }
                            }                        

                            pushServiceInfo.setAppId(PushUtils.getAppId(context));
                            pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
                            pushServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));

                            pushServiceInfo.setPnsid("GCM");
                            pushServiceInfo.setPsid(regId);

                            // REG_SERVICE_ONLY registers only the service and reports BUNDLE
                            // ".REG_PUSHSERVICE". Every other type registers service and user and
                            // reports ".REG_SERVICE_AND_USER". Both results go out as an
                            // ACTION_COMPLETED broadcast tagged "GCM".
                            if (PushHandler.sGcmRegType == PushHandler.REG_SERVICE_ONLY) {
                                ReceiverService receiverService = new GCMReceiverService() {
                                    @Override
                                    public void taskCompleted(Map<String, String> result) {
                                        PushLog.d("GCMInstanceIDListenerService", "[GCMInstanceIDListenerService]" + " task Completed! taskNo : " + result.toString());
                                        Intent i = new Intent(context.getPackageName() + ".ACTION_COMPLETED");

                                        i.putExtra("API_TYPE", "GCM");
                                        i.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                                        i.putExtra("RESULT", result.toString());
                                        
                                        PushUtils.sendBroadcast(context,i);
                                    }
                                };
                                receiverService.registService(context, pushServiceInfo);
                            } else {
                                ReceiverService receiverService = new GCMReceiverService() {
                                    @Override
                                    public void taskCompleted(Map<String, String> result) {

                                    	Logger.i("GCMInstanceIDListenerService" + "[GCMInstanceIDListenerService]" + " task Completed! taskNo : " + result.toString());
                                        Intent i = new Intent(context.getPackageName() + ".ACTION_COMPLETED");

                                        i.putExtra("API_TYPE", "GCM");
                                        i.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                                        i.putExtra("RESULT", result.toString());
                                        PushUtils.sendBroadcast(context,i);
                                    }
                                };
                                receiverService.registServiceAndUser(context, pushServiceInfo);
                            }
                        }
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure in the refresh is printed and, when mIsSendLog is set, sent
                        // as a trace log. The task always returns null.
                        if(mIsSendLog) LogNetworkManager.getInstance(context).sendErrorLog(Logger.getTraceLog(e));
                    }
                    
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        }
    }


    @SuppressWarnings("deprecation")
    public static String getFcmToken(Context context, PushConfigInfo configInfo){
        // A null configInfo is replaced by the handler's current config, which must itself be
        // non-null.
        PushConfigInfo pushConfigInfo = configInfo;

        if(pushConfigInfo == null){
            pushConfigInfo = PushHandler.getInstance().getPushConfigInfo(context);
        }
        String senderId = pushConfigInfo.getGcmSenderId();
        String token = "";
        // Without a sender id, the default instance token is fetched through getInstanceId.
        // Tasks.await blocks, so this method must be called off the main thread.
        if(TextUtils.isEmpty(senderId)){
            Task<InstanceIdResult> instanceIdResultTask = FirebaseInstanceId.getInstance().getInstanceId();
            try {
                Tasks.await(instanceIdResultTask);
                token = instanceIdResultTask.getResult().getToken();
                Logger.e(token);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else{
            if(pushConfigInfo.getGcmSenderId().contains(",")){

            }

            try {
                token = FirebaseInstanceId.getInstance().getToken(pushConfigInfo.getGcmSenderId(), "FCM");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(TextUtils.isEmpty(token)){
                // After a failed first getToken call, up to five more attempts are made back to
                // back with no delay. The loop stops at the first non-empty token.
                for(int i=0; i<5; i++) {
                    try {
                        token = FirebaseInstanceId.getInstance().getToken(pushConfigInfo.getGcmSenderId(), "FCM");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(!TextUtils.isEmpty(token)){
                        break;
                    }
                }

            }

            if(TextUtils.isEmpty(token)) {

                // If all six attempts give nothing, the default instance token is used as the last
                // fallback.
                Task<InstanceIdResult> instanceIdResultTask = FirebaseInstanceId.getInstance().getInstanceId();
                try {
                    Tasks.await(instanceIdResultTask);

                    token = instanceIdResultTask.getResult().getToken();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        // The result can be empty or null when every attempt fails. Callers test it with
        // TextUtils.isEmpty.
        return token;
    }
}
