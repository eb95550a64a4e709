/*
 * Receives incoming GCM broadcasts and logs every extra. When an extra is named registration_id,
 * in any letter case, it starts a background registration of that id with the push server. The
 * registration uses the stored CUID and CNAME plus device and app identifiers, and
 * PushHandler.sGcmRegType picks service-only or service-and-user registration; the outcome is
 * broadcast as ACTION_COMPLETED. Apart from that task, the same intent is then handed to
 * GCMIntentService under a wake lock so the message can be parsed.
 */
package m.client.push.library.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Map;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.service.GCMIntentService;
import m.client.push.library.service.GCMReceiverService;
import m.client.push.library.service.LogNetworkManager;
import m.client.push.library.service.ReceiverService;
import m.client.push.library.utils.PushUtils;

/**
 * 1. GCM 서버에서 Push를 수신하면 바로 호출되는 Receiver
 * 2. registration_id가 포함되어 있으면 서비스 등록을 처리하고, 수신된 intent로 IntentService를 구동시킨다.
 */
public class GCMBroadCastReceiver extends WakefulBroadcastReceiver {
	
	//-----------------------------------
	// Constance
	//-----------------------------------
	String TAG = GCMBroadCastReceiver.class.getName();
	
	/**
	 * 1. GCM서버로부터 Push 메시지 수신시 호출
	 * 2. 수신된 extras를 로그로 남기고 registration_id가 있으면 Push 서비스(및 사용자) 등록을 요청
	 * 3. 수신된 intent로 IntentService를 startWakefulService하여 푸시를 수신받은 CPU Wake상태를 유지
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Extract GCM Message
		Log.i(TAG, "|=================|");
		Bundle bundle = intent.getExtras();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			String msg = String.format("%s : %s (%s)", key, value.toString(), value.getClass().getName());
			Log.i(TAG, "|"+msg+"|");
			//GCM register정보가 broadcast된 경우에 처리
			if(key.equalsIgnoreCase("registration_id")){
				// Read with getString, so the registration id is taken as a String extra; the
				// final local lets the anonymous task capture it.
				final String regId = bundle.getString(key);
				// The server calls run in an AsyncTask so onReceive does not block on network I/O;
				// onReceive returns without waiting, and the task delivers nothing back to it.
				new AsyncTask<Void, Void, String>() {							
					@Override
					protected String doInBackground(Void... params) {
						try {
							PushServiceInfo pushServiceInfo = new PushServiceInfo();
							// A user not yet stored falls back to GUEST for both CUID and CNAME.
							pushServiceInfo.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
							pushServiceInfo.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
							pushServiceInfo.setAppId(PushUtils.getAppId(context));
							pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
							pushServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
							pushServiceInfo.setPnsid("GCM");
							// The GCM registration id becomes the psid, and pnsid is fixed to GCM.
							pushServiceInfo.setPsid(regId);
							
							// A static setting read when the task runs decides the path; any value
							// other than REG_SERVICE_ONLY also registers the user.
							if(PushHandler.sGcmRegType == PushHandler.REG_SERVICE_ONLY)
							{
								// 1. GCM Service 등록
								ReceiverService receiverService = new GCMReceiverService() {
									@Override
									public void taskCompleted(Map<String, String> result) {
										Log.i(GCMBroadCastReceiver.this.TAG,"[GCMInstanceIDListenerService] task Completed! taskNo : " + result.toString());
										// Completion is reported through a package-prefixed
										// ACTION_COMPLETED broadcast carrying API_TYPE, BUNDLE and
										// the result map's toString text, the same extras
										// GcmActionReceiver sends.
										Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");														
										intent.putExtra("API_TYPE", "GCM");
										intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
										intent.putExtra("RESULT", result.toString());
										PushUtils.sendBroadcast(context, intent);
								   }
								};
								
								receiverService.registService(context, pushServiceInfo);
							}
							else
							{
								// 2. GCM Service 및 GCM User 등록 
								ReceiverService receiverService = new GCMReceiverService() {
									@Override
									public void taskCompleted(Map<String, String> result) {
										Log.i(GCMBroadCastReceiver.this.TAG,"[GCMInstanceIDListenerService] task Completed! taskNo : " + result.toString());
										Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");														
										intent.putExtra("API_TYPE", "GCM");
										intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
										intent.putExtra("RESULT", result.toString());
										PushUtils.sendBroadcast(context, intent);
								   }
								};
								
								receiverService.registServiceAndUser(context,pushServiceInfo);
							}
							
						} catch (Exception e) {
							// Failures are only printed, and are reported remotely only when
							// PushUtils.mIsSendLog is on; no ACTION_COMPLETED broadcast is sent
							// from here.
							e.printStackTrace();
							
							if(PushUtils.mIsSendLog) {
								LogNetworkManager.getInstance(context).sendErrorLog(Logger.getTraceLog(e));
							}
						}
						return null;
					}
				}.execute(null, null, null);
			}
		}
		Log.i(TAG, "|=================|");
		
		// Runs for every received intent, whether or not a registration id was found. The intent
		// is retargeted at GCMIntentService and started through startWakefulService, which holds a
		// wake lock while that service handles it, and the result code is then set to RESULT_OK.
		ComponentName comp = new ComponentName(context.getPackageName(),GCMIntentService.class.getName());
		// PushIntentService에서 GCM Data를 parsing할 수 있도록 수신된 intent를 전달
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// 결과 코드를 RESULT_OK로 설정한다.
		setResultCode(Activity.RESULT_OK);
	}
}
