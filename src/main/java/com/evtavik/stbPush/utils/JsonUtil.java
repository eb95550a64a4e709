/*
 * Builds and reads the JSON used by the push agent. It extracts the message text from an arrived
 * payload and turns parsed server entries plus an optional STB id into a server settings object
 * that is also written to PASLog.log. It also assembles registration and unregistration parameter
 * objects from the STB id and device details.
 */
package com.evtavik.stbPush.utils;

import android.content.Context;
import android.util.Log;

import com.evtavik.stbPush.constant.Constant;
import com.evtavik.stbPush.data.GiftPushData;
import com.evtavik.stbPush.data.IPASLog;
import com.evtavik.stbPush.data.UPNSServerListData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil
{
	private static String TAG = "JsonUtil";
	private static PASJsonUtilLog log = new PASJsonUtilLog();
	
	/**
	 * optString gives an empty string when MESSAGE is absent; if the text is not valid JSON the
	 * exception is printed and the GiftPushData comes back without this method setting its
	 * message.
	 */
	synchronized public static GiftPushData parseGiftPushData(String data)
	{
		GiftPushData parseData = new GiftPushData();
		
		try {
			JSONObject msg_obj = new JSONObject(data);
			parseData.message = msg_obj.optString("MESSAGE");
			log.PASDebugLog(TAG, "message : " + parseData.message);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return parseData;
	}
	
	public static JSONObject CreateServerList(ArrayList<UPNSServerListData> list, String szSTBID)
	{
		if(list.size() == 0)
			return null;
		
		JSONObject jsonData = new JSONObject();
		
		try {
			// An entry with id upmc sets the receiver URL and any other id sets the UPNS URL, each
			// as url:port; a later entry for the same key replaces an earlier one.
			for(int i=0; i<list.size(); i++){
				if(list.get(i).id.equals("upmc")){
					jsonData.put("CUSTOM_RECEIVER_SERVER_URL", list.get(i).url + ":" + list.get(i).port);
				}else{
					jsonData.put("CUSTOM_UPNS_SERVER_URL", list.get(i).url + ":" + list.get(i).port);
				}
			}
			if(szSTBID != null && szSTBID.length() > 0)
				jsonData.put("STB_ID", szSTBID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		log.PASDebugLog(TAG, "jsonData : " + jsonData.optString("CUSTOM_RECEIVER_SERVER_URL"));
		log.PASDebugLog(TAG, "jsonData : " + jsonData.optString("CUSTOM_UPNS_SERVER_URL"));
		
		// Each built server object is also appended to PASLog.log as a timestamped libCallLog
		// line.
		FileUtil.recordPASLog("libCallLog", "CreateServerList", "", "server param : " + jsonData.toString());
		
		return jsonData;
	}
	
	public static JSONObject CreateServiceAndUserParamData(String stbid, String deviceId, String cuid, String cname)
	{
		JSONObject param = new JSONObject();
		
		try {
			param.put("STB_ID", stbid);
			param.put("DEVICE_ID", deviceId);
			param.put("CUID", cuid);
			param.put("CNAME", cname);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		
		return param;
	}
	
	/**
	 * Push service 등록 시 서버와 사용자 정보를 세팅한다.
	 * @param szSTBID - STB ID
	 * @return - 서버에서 사용할 JSon 데이터
	 */
	public static JSONObject setRegisterPushServiceAUser(Context context, String szSTBID){

		String deviceId = DeviceUtil.getDeviceId(szSTBID);
		String macaddress = null;
		// Falls back to the literal non-macaddress when the MAC is null or empty, so cname always
		// has the form mac|version.
		if(DeviceUtil.getDeviceMacAddress() != null && DeviceUtil.getDeviceMacAddress().length() != 0) {
			macaddress = DeviceUtil.getDeviceMacAddress();
		}
		else {
            macaddress = "non-macaddress";
		}
		
		String version = DeviceUtil.getStbPushVersion(context);
		
		String cname = macaddress + "|" + version;
		// The STB id doubles as the CUID as well as filling the STB_ID field.
		String cuid = szSTBID;
		
		return JsonUtil.CreateServiceAndUserParamData(szSTBID, deviceId, cuid, cname);
	}
	
	public static JSONObject CreateUnregisterPushServiceParamData(String stbid, String deviceId)
	{
		JSONObject param = new JSONObject();
		
		try {
			param.put("STB_ID", stbid);
			param.put("DEVICE_ID", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return param;
	}

    private static class PASJsonUtilLog implements IPASLog
    {
		@Override
		public void PASDebugLog(String _tag, String msg)
		{
			// Both the global block flag and the JSON-specific block flag must be off for debug
			// output to appear.
			if(!Constant.ALL_DEBUG_MSG_BLOCK && !Constant.JSON_DEBUG_MSG_BLOCK)
			{
				 Log.d(_tag, msg);
			}
		}
    }
}
