/*
 * Dispatches push-server requests that arrive as broadcasts. The BUNDLE extra names the operation;
 * the matching branch reads that operation's extra and calls one ReceiverService method on a new
 * GCMReceiverService. Each callback reports back with a package-prefixed ACTION_COMPLETED intent
 * carrying API_TYPE GCM, a reply BUNDLE equal to the request name without GCM_, and the result map
 * as text; app-alive is the exception and sends no reply. Push configuration is initialized before
 * dispatch, and for several registration replies it decides whether the reply is sent at all.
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
import m.client.push.library.service.GCMReceiverService;
import m.client.push.library.service.ReceiverService;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>BroadcastReceiver</code>를 상속하며 GCM 서비스 요청을 BUNDLE별로 처리하는 BroadcastReceiver<br>
 * 처리 결과는 ACTION_COMPLETED Intent로 전달한다. <br> 
 *
 */
public class GcmActionReceiver extends BroadcastReceiver {

	//-----------------------------------
	// Constance
	//-----------------------------------
	private static final String TAG = GcmActionReceiver.class.getSimpleName();
	
	//-----------------------------------
	// Variable
	//-----------------------------------
	private Context mContext;
	
	/**
	 * Push 설정 정보를 초기화하고 Intent의 BUNDLE정보에 따라 
	 * GCM 서비스 요청을 각각 처리한다.
	 * @param context *Application Interface
	 * @param intent Broadcasting Intent 정보 및 GCM Push 데이터 Parsing
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Kept in a field because every callback broadcasts through mContext when it completes; a
		// later onReceive on the same instance replaces it, possibly before earlier callbacks have
		// run.
		mContext = context;
		//Push 설정 정보 initialize
		PushHandler.getInstance().initPushConfigInfo(context);
	
		// Configuration is already initialized even for requests dropped here: a missing BUNDLE
		// extra ends handling with only a log line, and no reply is broadcast.
		final String BUNDLE = intent.getStringExtra("BUNDLE");
		if ( BUNDLE == null ) {
			Logger.i("[GcmActionReceiver] Empty Bundle !!");
			return;
		}
		Logger.v(intent.getStringExtra("LOCAL_BROADCAST"));
		Logger.d(intent.getAction().toString());
		// Extras are known to exist at this point, since BUNDLE was read from them.
		Logger.i(intent.getExtras().toString());
		
		//현재 SDK에서 지원하는 동작이 아닐 경우 로그만 남긴다
		if(!intent.getAction().equals(context.getPackageName()+ ".ACTION_GCM")) {
			// An unexpected action is only logged; dispatch below still runs on the BUNDLE value.
			Logger.i("[GcmActionReceiver] Not Support Action : " + context.getPackageName()+ ".ACTION_GCM");
		}
		//PushHandler에 결과값을 전달하기 위한 Intent
		final Intent retIntent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
		// One reply intent per request, shared by whichever branch runs. Its callback adds BUNDLE
		// and RESULT, and RESULT is the result map's toString text, so listeners receive a string
		// rather than a map.
		retIntent.putExtra("API_TYPE", "GCM");
		//GCM서비스 API별 처리
		/**
		 * GCM 서비스 등록 여부 확인
		 */
		if ( BUNDLE.equals(".GCM_IS_REGISTERED_SERVICE")) {
			// The check request reads its PushServiceInfo from upns_checkon_info, whereas the
			// registration branches read regist_push_info.
			PushServiceInfo pushServiceInfo = (PushServiceInfo)intent.getSerializableExtra("upns_checkon_info");
			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					
					PushLog.d(GcmActionReceiver.TAG, "[GCMActionReceiver] ACTION_GCM_CHECKON_SERVICE task Completed! taskNo: " + result.toString());
					retIntent.putExtra("BUNDLE", ".IS_REGISTERED_SERVICE");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(GcmActionReceiver.this.mContext, retIntent);
			   }
			};
			receiverService.checkOnService(context, pushServiceInfo);
		}		

		/**
		 * GCM 서비스 등록
		 */
		else if ( BUNDLE.equals(".GCM_REG_PUSHSERVICE")) {
			PushServiceInfo pushServiceInfo = (PushServiceInfo)intent.getSerializableExtra("regist_push_info");
			
			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(GcmActionReceiver.TAG,"[GcmActionReceiver] ACTION_REG_PUSHSERVICE task Completed! result.toString(): " + result.toString());
					// When the configured push type is ALL, the result is not broadcast from here.
					// The same check guards the reply in the service-and-user, re-registration,
					// service-unregistration and user-registration branches.
					if (!"ALL".equals(PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType())) {
						retIntent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
						retIntent.putExtra("RESULT", result.toString());
						PushUtils.sendBroadcast(GcmActionReceiver.this.mContext, retIntent);
					}
			   }
			};
			receiverService.registService(context, pushServiceInfo);
		}		
		/**
		 * GCM 서비스와 User 등록
		 */
		else if ( BUNDLE.equals(".GCM_REG_SERVICE_AND_USER")) {
			PushServiceInfo pushServiceInfo = (PushServiceInfo)intent.getSerializableExtra("regist_push_info");
			
			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(GcmActionReceiver.TAG,"[GcmActionReceiver] ACTION_REG_PUSHSERVICE task Completed! result.toString(): " + result.toString());
					if (!"ALL".equals(PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType())) {
						retIntent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
						retIntent.putExtra("RESULT", result.toString());
						PushUtils.sendBroadcast(GcmActionReceiver.this.mContext, retIntent);
					}
			   }
			};
			receiverService.registServiceAndUser(context, pushServiceInfo);
		}
		/**
		 * GCM 서비스와 User 재등록 (update)
		 */
		else if ( BUNDLE.equals(".GCM_REG_SERVICE_AND_USER_FOR_CHANGE")) {
			// Re-registration calls the same registServiceAndUser as first registration; only the
			// reply BUNDLE tells listeners it was a change.
			PushServiceInfo pushServiceInfo = (PushServiceInfo)intent.getSerializableExtra("regist_push_info");
			
			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(GcmActionReceiver.TAG,"[GcmActionReceiver] ACTION_REG_PUSHSERVICE task Completed! result.toString(): " + result.toString());
					if (!"ALL".equals(PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType())) {
						retIntent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER_FOR_CHANGE");
						retIntent.putExtra("RESULT", result.toString());
						PushUtils.sendBroadcast(GcmActionReceiver.this.mContext, retIntent);
					}
			   }
			};
			receiverService.registServiceAndUser(context, pushServiceInfo);
		}
		/**
		 * GCM 서비스 갱신
		 */
		else if ( BUNDLE.equals(".GCM_UPDATE_PUSHSERVICE_DATE")) {
			PushServiceInfo pushServiceInfo = (PushServiceInfo)intent.getSerializableExtra("regist_push_info");
			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(GcmActionReceiver.TAG,"[GcmActionReceiver] ACTION_GCM_UPDATE_PUSHSERVICE_DATE task Completed! result.toString(): " + result.toString());
					// The date update replies whatever the configured push type is.
					retIntent.putExtra("BUNDLE", ".UPDATE_PUSHSERVICE_DATE");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(GcmActionReceiver.this.mContext, retIntent);
			   }
			};
			receiverService.updatePushServiceDate(context, pushServiceInfo);
		}
		/**
		* GCM 서비스 해제
		*/
		else if ( BUNDLE.equals(".GCM_UNREG_PUSHSERVICE")) { 
			// Unregistration reads no extra; unRegistService receives only the context.
			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(GcmActionReceiver.TAG,"[GcmActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! result.toString(): " + result.toString());
					if (!"ALL".equals(PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType())) {
						retIntent.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
						retIntent.putExtra("RESULT", result.toString());
						PushUtils.sendBroadcast(GcmActionReceiver.this.mContext, retIntent);
					}
				}
			};
			receiverService.unRegistService(context);
		}
		/**
		 * Push 사용자 등록(User 등록만 단독으로 처리할 경우)
		 */
		else if ( BUNDLE.equals(".GCM_REG_USER")) {
			PushServiceInfo pushServiceInfo = (PushServiceInfo)intent.getSerializableExtra("regist_push_info");
			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(GcmActionReceiver.TAG,"[GcmActionReceiver] ACTION_REG_USER task Completed! result.toString(): " + result.toString());
					if (!"ALL".equals(PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType())) {
						retIntent.putExtra("BUNDLE", ".REG_USER");
						retIntent.putExtra("RESULT", result.toString());
						PushUtils.sendBroadcast(GcmActionReceiver.this.mContext, retIntent);
					}
			   }
			};
			receiverService.registPushUser(context, pushServiceInfo);
		}
		/**
		 * Push 사용자 해제
		 */
		else if ( BUNDLE.equals(".GCM_UNREG_USER")) {
			PushServiceInfo pushServiceInfo = (PushServiceInfo)intent.getSerializableExtra("regist_push_info");
			
			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(GcmActionReceiver.TAG,"[GcmActionReceiver] ACTION_UNREG_USER task Completed! result.toString(): " + result.toString());
					// User unregistration replies whatever the push type is, unlike user
					// registration.
					retIntent.putExtra("BUNDLE", ".UNREG_USER");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(GcmActionReceiver.this.mContext, retIntent);
			   }
			};
			receiverService.unregistPushUser(context, pushServiceInfo);
		}
		
		/**
		 * Push 메시지 전송
		 */
		else if ( BUNDLE.equals(".GCM_SEND_MESSAGE")) {
			// The outgoing message comes from send_msg_info, and its result is replied without any
			// push-type check.
			SendMessageInfo sendMessageInfo = (SendMessageInfo)intent.getSerializableExtra("send_msg_info");
			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(GcmActionReceiver.TAG,"[GcmActionReceiver] ACTION_SEND_MESSAGE task Completed! result.toString(): " + result.toString());
					retIntent.putExtra("BUNDLE", ".SEND_MESSAGE");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(GcmActionReceiver.this.mContext, retIntent);
			   }
			};
			receiverService.sendMessage(context, sendMessageInfo);
		}
		/**
		 * Push 메시지 읽음처리
		 */
		else if ( BUNDLE.equals(".GCM_READ_CONFIRM")) {
			// Read confirmation takes its ReadMessageInfo from read_msg_info and sends it through
			// sendReadAck.
			ReadMessageInfo readMessageInfo = (ReadMessageInfo)intent.getSerializableExtra("read_msg_info");

			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(GcmActionReceiver.TAG,"[GcmActionReceiver] ACTION_READ_CONFIRM task Completed! result.toString(): " + result.toString());
					retIntent.putExtra("BUNDLE", ".READ_CONFIRM");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(GcmActionReceiver.this.mContext, retIntent);
			   }
			};
			receiverService.sendReadAck(context, readMessageInfo);
	
		}
		/**
		 * Push 메시지 수신처리
		 */
		else if ( BUNDLE.equals(".GCM_RECEIVE_CONFIRM")) {
			// The receive acknowledgement reuses ReadMessageInfo, taken from receive_msg_info, and
			// is sent with sendSentAck rather than sendReadAck.
			ReadMessageInfo readMessageInfo = (ReadMessageInfo)intent.getSerializableExtra("receive_msg_info");
			
			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(GcmActionReceiver.TAG,"[GcmActionReceiver] ACTION_GCM_RECEIVE_CONFIRM task Completed! result.toString(): " + result.toString());
					retIntent.putExtra("BUNDLE", ".RECEIVE_CONFIRM");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(GcmActionReceiver.this.mContext, retIntent);
			   }
			};
			receiverService.sendSentAck(context, readMessageInfo);
		}
		
		/**
		 * 뱃지 초기화
		 */
		else if ( BUNDLE.equals(".GCM_INITBADGENO")) {
			// If badge_info is not valid JSON, the exception is only printed and initBadgeNo is
			// still called with null.
			JSONObject badgeInfo = null;
			try {
				badgeInfo = new JSONObject(intent.getStringExtra("badge_info"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(GcmActionReceiver.TAG,"[GcmActionReceiver] ACTION_INITBADGE_COMPLETED task Completed! result.toString(): " + result.toString());
					retIntent.putExtra("BUNDLE", ".INITBADGENO");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(GcmActionReceiver.this.mContext, retIntent);
				}
			};
			
			receiverService.initBadgeNo(context,badgeInfo);
		}
		
		/**
		 * APP ALIVE 정보 업데이트
		 */
		else if ( BUNDLE.equals(".GCM_APPALIVE")) {
			JSONObject aliveInfo = null;	
			try {
				// Same fallback as the badge branch: a parse failure leaves aliveInfo null and the
				// request is still made.
				aliveInfo = new JSONObject(intent.getStringExtra("app_alive_info"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					Logger.d(" [GcmActionReceiver] ACTION_GCM_APPALIVE task Completed! taskNo: " + result.toString());
					// No ACTION_COMPLETED reply for app-alive; instead the callback records the
					// update through setAppAliveUpdate with the GCM_APPALIVE_UPDATE marker.
					PushUtils.setAppAliveUpdate(context, "GCM_APPALIVE_UPDATE");
				}
			};
			
			receiverService.reqAppAvlie(context,aliveInfo);
		}

		/**
		 * 그룹 메시지 등록 
		 */
		else if ( BUNDLE.equals(".GCM_REG_GROUP")) {
			// The group is passed on as the raw group_info string, without parsing.
			final String groupName = intent.getStringExtra("group_info");
			
			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(GcmActionReceiver.TAG,"[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());
					retIntent.putExtra("BUNDLE", ".REG_GROUP");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(GcmActionReceiver.this.mContext, retIntent);
			   }
			};
			receiverService.regGroup(context, groupName);
		}
		
		/**
		 * 그룹 메시지 해지 
		 */
		else if ( BUNDLE.equals(".GCM_UNREG_GROUP")) {
			// Group unregistration reads the same group_info extra as group registration.
			final String unReggroupName = intent.getStringExtra("group_info");
			
			ReceiverService receiverService = new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					PushLog.d(GcmActionReceiver.TAG,"[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result.toString());
					retIntent.putExtra("BUNDLE", ".UNREG_GROUP");
					retIntent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(GcmActionReceiver.this.mContext, retIntent);
			   }
			};
			receiverService.unregGroup(context, unReggroupName);
		}
		
		else {
			// An unknown operation gets only a log line and no reply broadcast, so a caller
			// waiting for ACTION_COMPLETED receives nothing.
			PushLog.d(TAG, "[GcmActionReceiver] Not supported GCM action!");
		}
	}  
}
