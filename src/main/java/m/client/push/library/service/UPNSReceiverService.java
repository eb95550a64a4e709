/*
 * Maps each push-service operation to a pushServiceTask request, choosing the operation constant
 * and the payload for each call. registService picks between first registration, update and an
 * already-registered check by comparing the stored PSID with the one passed in. unRegistService
 * builds its request from stored values and then stops UPNSService. updatePushServiceDate only
 * writes a log line, because that operation is not handled here.
 */
package m.client.push.library.service;

import android.content.Context;

import m.client.push.library.PushHandler;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.utils.DateUtils;
import m.client.push.library.utils.PushUtils;

import org.json.JSONObject;

public abstract class UPNSReceiverService extends ReceiverService {
	private static final String TAG = UPNSReceiverService.class.getSimpleName();

	@Override
	public void registService(Context context, PushServiceInfo pushServiceInfo) {
		// An empty stored value means no PSID was ever saved, which selects first registration.
		String localPsid = PushUtils.getStringFromStorage("UPNS_PSID", context);

		if (localPsid.equals("")) {
			pushServiceTask(context,pushServiceInfo,REGISTER_PUSHSERVICE);
			PushLog.d(TAG, "[registService] REGISTER_PUSHSERVICE 1");

		} else if (!localPsid.equals(pushServiceInfo.getPsid())) {
			// A differing PSID is kept as the old one, so the update request can carry both the
			// old and the new value.
			pushServiceInfo.setOldPsid(localPsid);
			pushServiceInfo.setPsid(pushServiceInfo.getPsid());

			pushServiceTask(context,pushServiceInfo,UPDATE_PUSHSERVICE);
			PushLog.d(TAG, "[registService] UPDATE_PUSHSERVICE 2");

		} else {
			// The interval and stored update date are read and parsed here but only logged;
			// REGISTERED_PUSHSERVICE is requested either way. A stored date that is not numeric
			// throws NumberFormatException at the parse.
			int chkIntervalDay = PushUtils.getIntFromStorage(PushConstants.KEY_PSID_UPDATE_INTERVALDAY, context, PushConstants.INITIAL_INTERVAL_UPDATEDAY);
			String localUpdateDate = PushUtils.getStringFromStorage(PushConstants.KEY_UPNS_UPDATEDATE,
					context, PushConstants.INITIAL_UPDATEDATE);
			DateUtils dateUtil = new DateUtils();
			Integer.parseInt(localUpdateDate);
			int chkDate = Integer.parseInt(dateUtil.getDate(chkIntervalDay * -1, ""));

			PushLog.d(TAG, "[registService] localUpdateDate:" +localUpdateDate+", chkDate:"+chkDate);
			pushServiceTask(context,pushServiceInfo,REGISTERED_PUSHSERVICE);
			PushLog.d(TAG, "[registService] REGISTER_PUSHSERVICE 6" );
		}
	}

	@Override
	public void unRegistService(Context context) {
		PushServiceInfo pushServiceBean = new PushServiceInfo();
		pushServiceBean.setAppId(PushUtils.getAppId(context));
		pushServiceBean.setDeviceId(PushUtils.getStringFromStorage("DEVICE_ID", context));
		PushConfigInfo pushConfigInfo = PushHandler.getInstance().getPushConfigInfo(context);
		pushServiceBean.setPnsid(pushConfigInfo.getPushType());
		// A device with no stored CUID is unregistered as "GUEST".
		pushServiceBean.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
		pushServiceBean.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

		// The unregister request is issued first, and only then is UPNSService stopped.
		pushServiceTask(context,pushServiceBean,UNREG_PUSHSERVICE);
		PushLog.d(TAG, "[unRegistService]");
		UPNSService.actionStop(context);
	}

	@Override
	public void checkOnService(Context context, PushServiceInfo pushServiceInfo) {
		int chkIntervalDay = PushUtils.getIntFromStorage(PushConstants.KEY_PSID_UPDATE_INTERVALTWODAY, context, PushConstants.INITIAL_INTERVAL_UPDATETWODAY);
		String localUpdateDate = PushUtils.getStringFromStorage(PushConstants.KEY_UPNS_UPDATEDATE, context, PushConstants.INITIAL_UPDATEDATE);
		DateUtils dateUtil = new DateUtils();
		// Both dates are compared as integers; a stored date that is not numeric throws
		// NumberFormatException here.
		int chkLocalUpdateDate = Integer.parseInt(localUpdateDate);
		int chkDate = Integer.parseInt(dateUtil.getDate(chkIntervalDay * -1,""));

		// The comparison only decides whether a debug line is written; IS_REGISTERED_SERVICE is
		// requested whether or not the date is stale.
		if(PushConstants.INITIAL_UPDATEDATE.equals(localUpdateDate) || chkLocalUpdateDate < chkDate ) {
			PushLog.d(TAG, "[checkOnService] CHECK_ON_PUSHSERVICE 79");
		}
		pushServiceTask(context, pushServiceInfo, IS_REGISTERED_SERVICE);
	}

	@Override
	public void registServiceAndUser(Context context, PushServiceInfo upnsServiceInfo) {
		pushServiceTask(context,upnsServiceInfo,REGISTER_SERVICE_AND_USER);
	}

	@Override
	public void registPushUser(Context context, PushServiceInfo upnsServiceInfo) {
		pushServiceTask(context,upnsServiceInfo,REGISTER_USER);
	}

	@Override
	public void unregistPushUser(Context context, PushServiceInfo upnsServiceInfo) {
		pushServiceTask(context,upnsServiceInfo,UNREGISTER_USER);
	}


	@Override
	public void updatePushServiceDate(Context context, PushServiceInfo pushServiceBean) {
		PushLog.d(TAG, "[updatePushServiceDate] Not supported UPNS.");
	}

	@Override
	public void sendSentAck(Context context, ReadMessageInfo readMsgInfo) {
		pushServiceTask(context, readMsgInfo, SENT_MSG_ACK);
	}

	@Override
	public void sendReadAck(Context context, ReadMessageInfo readMsgInfo) {
		pushServiceTask(context, readMsgInfo, READ_MSG_ACK);
	}

	@Override
	public void sendMessage(Context context, SendMessageInfo sendMsgInfo) {
		pushServiceTask(context, sendMsgInfo, SEND_MESSAGE);
	}

	@Override
	public void getServerConfig(Context context) {
		// This operation and GET_RECONNECT_INFO take no payload, so null is passed as the data.
		pushServiceTask(context, null, GET_SERVER_CONFIG);
	}

	@Override
	public void regGroup(Context context, String groupName){
		// For group operations, the payload is just the group name string.
		pushServiceTask(context, groupName, REG_GROUP);
	}
	
	@Override
	public void unregGroup(Context context, String groupName){
		pushServiceTask(context, groupName, UNREG_GROUP);

	}

	@Override
	public void initBadgeNo(Context context, JSONObject badgeInfo) {
		pushServiceTask(context, badgeInfo, INITBADGENO);
	}

	@Override
	public void reqAppAvlie(Context context, JSONObject aliveInfo) {
		pushServiceTask(context, aliveInfo, REQ_APPALIVE);
	}

	@Override
	public void getReconnectInfo(Context context) {
		pushServiceTask(context, null, GET_RECONNECT_INFO);
	}
}
