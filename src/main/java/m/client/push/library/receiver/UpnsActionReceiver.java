/*
 * Turns UPNS push requests, sent as broadcasts, into calls on a UPNSReceiverService and reports
 * the results back by broadcast. onReceive loads the push configuration, reads the BUNDLE extra
 * and checks that the action is the package name plus ".ACTION_UPNS". It then picks one branch by
 * the BUNDLE value. Most branches build an anonymous service whose taskCompleted callback fills a
 * shared reply intent, with action package plus ".ACTION_COMPLETED", and sends it through
 * PushUtils. The reply's BUNDLE is the request name minus its "UPNS_" part, for example
 * ".UPNS_REG_USER" becomes ".REG_USER". Subscribe, the change-only unregister, app-alive and
 * status "1" receive confirms send no reply.
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.service.ReceiverService;
import m.client.push.library.service.UPNSReceiverService;
import m.client.push.library.service.UPNSService;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpnsActionReceiver extends BroadcastReceiver {

	/**
	 * Log tag for the PushLog.d calls in the callbacks; Logger calls log without it.
	 */
	private final static String TAG = UpnsActionReceiver.class.getSimpleName();
	/**
	 * Holds the context from the latest onReceive. The callbacks read this field, not their own
	 * copy, when they send the reply, so a later broadcast replaces the context that earlier
	 * callbacks will use.
	 */
	private Context mContext;

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Set before any branch runs, because every callback and the subscribe and pub-ack calls
		// read mContext.
		mContext = context;

		// Load the push configuration before handling the request
		PushHandler.getInstance().initPushConfigInfo(context);

		// The BUNDLE value picks the operation; with none the request is dropped, even before the
		// action is checked.
		String bundle = intent.getStringExtra("BUNDLE");

		if (bundle == null) {
			Logger.i("[UpnsActionReceiver] Empty Bundle !!");
			return;
		}
		Logger.v(intent.getStringExtra("LOCAL_BROADCAST"));
		Logger.i(intent.getAction().toString());
		Logger.i(intent.getExtras().toString());
		// Only one action is accepted: with package name "a.b" it must be exactly
		// "a.b.ACTION_UPNS"; any other action returns with no reply.
		if (!intent.getAction().equals(context.getPackageName() + ".ACTION_UPNS")) {
			Logger.i("[UpnsActionReceiver] Not Support Action : " + context.getPackageName() + ".ACTION_UPNS");
			return;
		}

		// Built once per receive and captured by whichever callback is created; final so the
		// anonymous classes can use it. API_TYPE "UPNS" tells the listener which push channel
		// replied.
		final Intent retIntent = new Intent(mContext.getPackageName() + ".ACTION_COMPLETED");
		retIntent.putExtra("API_TYPE", "UPNS");

		if (bundle.equals(".UPNS_IS_REGISTERED_SERVICE")) {
			// This branch reads its PushServiceInfo from "upns_checkon_info"; the register and
			// user branches use "regist_push_info".
			PushServiceInfo pushServiceInfo = (PushServiceInfo) intent.getSerializableExtra("upns_checkon_info");
			ReceiverService receiverService = new UPNSReceiverService() {

				@Override
				public void taskCompleted(Map<String, String> result) {
					Logger.w(result.toString());
					retIntent.putExtra("BUNDLE", ".IS_REGISTERED_SERVICE");
					// RESULT holds the result map's toString text rather than separate extras, so
					// the listener has to parse that text.
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(mContext, retIntent);
				}

			};
			// The reply is sent only when the service calls taskCompleted; nothing is broadcast
			// here.
			receiverService.checkOnService(context, pushServiceInfo);
		} else if (bundle.equals(".UPNS_REG_PUSHSERVICE")) {
			PushServiceInfo pushServiceInfo = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");

			ReceiverService receiverService = new UPNSReceiverService() {

				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(TAG, "[UpnsActionReceiver] ACTION_REG_PUSHSERVICE task Completed! taskNo: " + result.toString());
					retIntent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(mContext, retIntent);
				}

			};
			receiverService.registService(context, pushServiceInfo);
		} else if (bundle.equals(".UPNS_UNREG_PUSHSERVICE")) {

			ReceiverService receiverService = new UPNSReceiverService() {

				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(TAG, "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! taskNo: " + result.toString());
					retIntent.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(mContext, retIntent);
				}

			};
			// Unregistering takes only the context; no service info is read from the intent.
			receiverService.unRegistService(context);
		} else if (bundle.equals(".UPNS_UNREG_PUSHSERVICE_FOR_CHANGE")) {
			// Same unregister call as above, but the callback only logs, so the caller gets no
			// completion broadcast.
			ReceiverService receiverService = new UPNSReceiverService() {

				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(TAG, "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! taskNo: " + result.toString());
				}

			};
			receiverService.unRegistService(context);
		} else if (bundle.equals(".UPNS_REG_SERVICE_AND_USER")) {
			PushServiceInfo pushServiceInfo = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");

			ReceiverService receiverService = new UPNSReceiverService() {

				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(TAG,
							"[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! taskNo: "
									+ result.toString());
					retIntent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(mContext, retIntent);
				}

			};
			// Registers the service and the user in one call, reusing the "regist_push_info"
			// extra.
			receiverService.registServiceAndUser(context, pushServiceInfo);
		} else if (bundle.equals(".UPNS_REG_SERVICE_AND_USER_FOR_CHANGE")) {
			PushServiceInfo pushServiceInfo = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");

			ReceiverService receiverService = new UPNSReceiverService() {

				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(TAG,
							"[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! taskNo: "
									+ result.toString());
					// A separate reply name lets the listener tell a change-driven registration
					// from a plain one, though the service call is the same.
					retIntent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER_FOR_CHANGE");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(mContext, retIntent);
				}

			};
			receiverService.registServiceAndUser(context, pushServiceInfo);
		} else if (bundle.equals(".UPNS_REG_USER")) {
			
			PushServiceInfo pushServiceInfo = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");
			
			ReceiverService receiverService = new UPNSReceiverService() {

				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(TAG, "[UpnsActionReceiver] ACTION_REG_USER task Completed! package Name: ");
					retIntent.putExtra("BUNDLE", ".REG_USER");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(mContext, retIntent);

				}

			};
			// Registers only the user; the reply is ".REG_USER".
			receiverService.registPushUser(context, pushServiceInfo);
		} else if (bundle.equals(".UPNS_UNREG_USER")) {
			
			PushServiceInfo pushServiceInfo = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");
			
			ReceiverService receiverService = new UPNSReceiverService() {

				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(TAG, "[UpnsActionReceiver] ACTION_UNREG_USER task Completed! taskNo: " + result.toString());
					retIntent.putExtra("BUNDLE", ".UNREG_USER");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(mContext, retIntent);

				}

			};
			receiverService.unregistPushUser(context, pushServiceInfo);
		} else if (bundle.equals(".UPNS_SEND_MESSAGE")) {

			// The message to send comes from "send_msg_info" as a SendMessageInfo.
			SendMessageInfo sendMessageInfo = (SendMessageInfo) intent.getSerializableExtra("send_msg_info");
			ReceiverService receiverService = new UPNSReceiverService() {

				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(TAG, "[UpnsActionReceiver] ACTION_SEND_MESSAGE task Completed! taskNo: " + result.toString());
					retIntent.putExtra("BUNDLE", ".SEND_MESSAGE");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(mContext, retIntent);
				}
			};
			receiverService.sendMessage(context, sendMessageInfo);

		} else if (bundle.equals(".UPNS_READ_CONFIRM")) {
			ReadMessageInfo readMessageInfo = (ReadMessageInfo) intent.getSerializableExtra("read_msg_info");

			ReceiverService receiverService = new UPNSReceiverService() {

				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());
					retIntent.putExtra("BUNDLE", ".READ_CONFIRM");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(mContext, retIntent);
				}
			};
			// Sends the read acknowledgement for the message described in "read_msg_info".
			receiverService.sendReadAck(context, readMessageInfo);
		} else if (bundle.equals(".UPNS_RECEIVE_CONFIRM")) {
			// Receive confirms use the same ReadMessageInfo type but under the key
			// "receive_msg_info".
			ReadMessageInfo readMessageInfo = (ReadMessageInfo) intent.getSerializableExtra("receive_msg_info");

			// Status "1" is acknowledged through the UPNS service
			if ("1".equals(readMessageInfo.getStatus())) {
				// This path acknowledges by the message's unique key only and sends no reply
				// intent.
				UPNSService.actionPubAck(mContext, readMessageInfo.getMsgUniqueKey());
			} else {

				// Any status other than "1" goes through sendSentAck and replies with
				// ".RECEIVE_CONFIRM".
				ReceiverService receiverService = new UPNSReceiverService() {

					@Override
					public void taskCompleted(Map<String, String> result) {
						PushLog.d(TAG, "[UpnsActionReceiver] ACTION_UPNS_RECEIVE_CONFIRM task Completed! taskNo: " + result.toString());
						retIntent.putExtra("BUNDLE", ".RECEIVE_CONFIRM");
						retIntent.putExtra("RESULT", result.toString());
						PushUtils.sendBroadcast(mContext, retIntent);
					}
				};
				receiverService.sendSentAck(context, readMessageInfo);
			}
		} else if (bundle.equals(".UPNS_REG_GROUP")) {

			// The group name is a plain string extra, passed unchanged to regGroup.
			String groupName = intent.getStringExtra("group_info");
			ReceiverService receiverService = new UPNSReceiverService() {

				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());
					retIntent.putExtra("BUNDLE", ".REG_GROUP");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(mContext, retIntent);
				}
			};
			receiverService.regGroup(context, groupName);
		} else if (bundle.equals(".UPNS_UNREG_GROUP")) {
			// Same "group_info" key as group registration; the reply is ".UNREG_GROUP".
			String groupName = intent.getStringExtra("group_info");
			ReceiverService receiverService = new UPNSReceiverService() {

				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());
					retIntent.putExtra("BUNDLE", ".UNREG_GROUP");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(mContext, retIntent);
				}
			};
			receiverService.unregGroup(context, groupName);
		} else if (bundle.equals(".UPNS_SUBSCRIBE")) {
			// Subscribing goes straight to UPNSService with no callback, so no completion
			// broadcast follows.
			UPNSService.actionSubscribe(mContext);
		} else if (bundle.equals(".UPNS_INITBADGENO")) {
			// Starts as null so that, if parsing fails, initBadgeNo still runs and receives null.
			JSONObject badgeInfo = null;
			try {
				badgeInfo = new JSONObject(intent.getStringExtra("badge_info" ));
			} catch (JSONException e) {
				// A parse error is only printed; the branch goes on.
				e.printStackTrace();
			}
			
			ReceiverService receiverService = new UPNSReceiverService() {

				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(TAG, "[GcmActionReceiver] ACTION_INITBADGE_COMPLETED task Completed! result.toString(): " + result.toString());
					retIntent.putExtra("BUNDLE", ".INITBADGENO");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(mContext, retIntent);
				}
			};
			// The reply ".INITBADGENO" is sent once the service reports completion.
			receiverService.initBadgeNo(context, badgeInfo);
		} else if (bundle.equals(".UPNS_APPALIVE")) {
			// As with the badge info, a parse failure leaves this null and it is still passed on.
			JSONObject aliveInfo = null;
			try {
				aliveInfo = new JSONObject(intent.getStringExtra("app_alive_info" ));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ReceiverService receiverService = new UPNSReceiverService() {

				@Override
				public void taskCompleted(Map<String, String> result) {
					Logger.d("[UpnsActionReceiver] ACTION_UPNS_APPALIVE task Completed! taskNo: " + result.toString());

					// Record the app-alive update
					PushUtils.setAppAliveUpdate(context, "UPNS_APPALIVE_UPDATE");
				}
			};
			// The callback records the app-alive update under "UPNS_APPALIVE_UPDATE" instead of
			// replying, so no broadcast goes back for this request.
			receiverService.reqAppAvlie(context, aliveInfo);
		} else {
			// Unknown BUNDLE values are logged and dropped; the caller gets no reply.
			PushLog.d(TAG, "[UpnsActionReceiver] Not supported UPNS action!");
		}
	}
}
