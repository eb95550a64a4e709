/*
 * Handles the broadcast that delivers an arrived push message. It opens a log record keyed by the
 * message id and parses the JSON payload. It then either forwards the message text to the UI, or
 * writes an invalid-format entry to the agent log and discards the record. In both cases it then
 * asks the handle manager to run its acknowledgement check after the client ACK timeout.
 */
package com.evtavik.stbPush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evtavik.stbPush.constant.Constant;
import com.evtavik.stbPush.data.GiftPushData;
import com.evtavik.stbPush.data.IPASLog;
import com.evtavik.stbPush.manager.PushAgentActionManager;
import com.evtavik.stbPush.manager.PushAgentHandleManager;
import com.evtavik.stbPush.manager.PushAgentLogRegisterManager;
import com.evtavik.stbPush.manager.PushAgentRegistManager;
import com.evtavik.stbPush.utils.FileUtil;
import com.evtavik.stbPush.utils.JsonUtil;

public class MessageArrivedReceiver extends BroadcastReceiver implements IPASLog
{
	private static final String TAG = MessageArrivedReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG,intent.getAction());
		// Only the action made of this app's package name plus the arrived-message suffix is
		// processed; any other action is only logged by the ungated Log.d above.
		if (intent.getAction().equals(context.getPackageName()+".UPNS_MESSAGE_ARRIVED"))
		{
			PASDebugLog(TAG, "onReceive:" + context.getPackageName()+".UPNS_MESSAGE_ARRIVED");
			
			String jsonData = intent.getExtras().getString("JSON");
			PASDebugLog(TAG, "jsonData : " + jsonData);	
			
			String psid = intent.getExtras().getString("PSID");
			String msgid = intent.getExtras().getString("UPNSMESSAGEID");
			PASDebugLog(TAG, "msgid : " + msgid);
			
			// The log record must exist before the receive time is stamped on it and before either
			// branch below adds to or removes it.
			PushAgentLogRegisterManager.getInstance().createNewPASLogItem(msgid);
			PushAgentLogRegisterManager.getInstance().insertServToPASReceiveTime(msgid);
			
			GiftPushData parseData = JsonUtil.parseGiftPushData(jsonData);
			
			PASDebugLog(TAG, "bind size : " + PushAgentRegistManager.getInstance().getAppRegSize());
			PASDebugLog(TAG, "message len : " + parseData.message.length());
			PASDebugLog(TAG, "isBindingComplete : " + PushAgentRegistManager.getInstance().isBindingComplete());
			
			// Forwarding needs at least one registered app and a non-empty MESSAGE; with zero
			// registrations or an empty message the invalid-format path runs instead.
			if (PushAgentRegistManager.getInstance().getAppRegSize() > 0 && parseData.message.length() > 0) {
				PushAgentActionManager.getInstance().sendMessageToUI(msgid, parseData.message, psid);
			}
			else {
				PushAgentLogRegisterManager.getInstance().insertPASInvalidFormatError(msgid);
				String log = PushAgentLogRegisterManager.getInstance().getPASLogFormatString(msgid);
				PASDebugLog(TAG, "invalid format - log : " + log);
				// The formatted record goes to PASLog.log unchanged in pasLog mode, and only then
				// is the in-memory record removed, so the log string must be read first.
				FileUtil.recordPASLog("pasLog", "", "", log);
				PushAgentLogRegisterManager.getInstance().removePASLogItem(msgid);
			}
			PushAgentHandleManager.getInstance().PASSendMessage(PushAgentHandleManager.PAS_MSG_ACK_CHECK, Constant.CLIENT_ACKK_TIMEOUT);
		}

	}
	
	@Override
	public void PASDebugLog(String _tag, String msg) 
	{
		// Both the global block flag and the receiver-specific block flag must be off for debug
		// output to appear.
		if (!Constant.ALL_DEBUG_MSG_BLOCK && !Constant.RCV_BR_DEBUG_MSG_BLOCK) {
			Log.d(_tag, msg);
		}
	}
	
}
