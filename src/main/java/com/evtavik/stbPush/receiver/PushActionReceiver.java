/*
 * Receives registration and unregistration results and passes them to the UI. The action must
 * contain this app's package name, and the BUNDLE extra picks the branch. Each branch parses the
 * RESULT extra as JSON for RESULT_CODE and RESULT_MSG and fills in a default message when
 * RESULT_MSG is empty. It then sends the raw result plus the resolved message to sendActionToUI.
 */
package com.evtavik.stbPush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evtavik.stbPush.constant.Constant;
import com.evtavik.stbPush.data.IPASLog;
import com.evtavik.stbPush.manager.PushAgentActionManager;

import m.client.push.library.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushActionReceiver extends BroadcastReceiver implements IPASLog
{

	private static final String TAG = PushActionReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		PASDebugLog("PushActionReceiver", "onReceive: intent.getAction():" + intent.getAction());
		
		String bundle = intent.getStringExtra("BUNDLE");
		// A missing BUNDLE is only logged; processing goes on, and since neither branch constant
		// equals null, nothing is sent to the UI.
		if(bundle == null)
			Logger.i("Empty Bundle !!"); 
		if(!intent.getAction().contains(context.getPackageName()))
		{
			Logger.i("Not Support Action");
		}
		else if (".REG_SERVICE_AND_USER".equals(bundle)) {

			String result = intent.getExtras().getString("RESULT");
			PASDebugLog(TAG, "@@@@ ###########SERVICE_AND_USER:" + intent.getAction() + "/result:" + result);
				
			String resultCode = "", resultMsg = "";
			
			// getString throws when a key is absent, so a missing RESULT_CODE leaves both values
			// empty and the failure branch runs with its default message.
			try {
				JSONObject result_obj = new JSONObject(result);
					
				resultCode = result_obj.getString("RESULT_CODE");
				resultMsg = result_obj.getString("RESULT_MSG");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Only the code 200 counts as success; any other code, including the empty one left by
			// a parse failure, gets the failure default message.
			if (resultCode!=null && resultCode.equals("200"))
			{
				if (resultMsg==null || "".equals(resultMsg)) {
					resultMsg = "등록이 성공되었습니다.";
				}
			}
			else
			{
				if (resultMsg==null || "".equals(resultMsg)) {
					resultMsg = "등록에 실패하였습니다.";
				}
				PASDebugLog(TAG, "###########SERVICE_AND_USER ERROR MSG : " + resultMsg);
			}
			
			PushAgentActionManager.getInstance().sendActionToUI(".REG_SERVICE_AND_USER", result, resultMsg);
		}
		else if(".UNREG_PUSHSERVICE".equals(bundle))
		{
			String result = intent.getExtras().getString("RESULT");
			PASDebugLog(TAG, "intent.getAction():" + intent.getAction() + "/result:" + result);
	
			String resultCode = "", resultMsg = "";
			
			try {
				JSONObject result_obj = new JSONObject(result);
					
				resultCode = result_obj.getString("RESULT_CODE");
				resultMsg = result_obj.getString("RESULT_MSG");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Same rule as registration: only 200 is success, and an empty RESULT_MSG is replaced
			// by the matching default for the outcome.
			if (resultCode!=null && resultCode.equals("200")) {

				if (resultMsg==null || "".equals(resultMsg)) {
					resultMsg = "등록이 해제되었습니다.";
				}

				PASDebugLog(TAG, "unregisterPushUser Call!!!");
			}
			else
			{
				if (resultMsg==null || "".equals(resultMsg)) {
					resultMsg = "등록해제가 실패되었습니다.";
				}
			}
			
			PushAgentActionManager.getInstance().sendActionToUI(".UNREG_PUSHSERVICE", result, resultMsg);
		}
		
	}
	
	@Override
	public void PASDebugLog(String _tag, String msg) {
		// Unlike the arrived-message receiver, only the global debug block flag silences this one.
		if (!Constant.ALL_DEBUG_MSG_BLOCK)
			Log.d(_tag, msg);
	}

}
