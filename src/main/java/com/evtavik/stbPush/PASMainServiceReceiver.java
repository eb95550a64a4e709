/*
 * Starts PASMainService on boot completion, on user-present and on the one-minute restart
 * broadcast that the service schedules for itself; any other action is only logged.
 */
package com.evtavik.stbPush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evtavik.stbPush.constant.Constant;
import com.evtavik.stbPush.data.IPASLog;

public class PASMainServiceReceiver extends BroadcastReceiver implements IPASLog{
	private static final String TAG = PASMainServiceReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent i) {
		String action = i.getAction();
		PASDebugLog(TAG, "onReceive() - action : "+action);
		
		// Both branches send the same start request.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_USER_PRESENT)) {		
				Intent push = new Intent(context, PASMainService.class);
				context.startService(push);
			
		}else if (action.equals("com.evtavik.stbPush.pasrestart")) {
			Intent push = new Intent(context, PASMainService.class);
			context.startService(push);
		}

	}

	@Override
	public void PASDebugLog(String tag, String str) {
		// Either block flag turns off this receiver's log output.
		if(Constant.ALL_DEBUG_MSG_BLOCK || Constant.MAIN_BR_DEBUG_MSG_BLOCK){
			return;
		}			
		Log.d(tag, str);
	}
}
