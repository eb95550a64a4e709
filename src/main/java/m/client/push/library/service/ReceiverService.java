/*
 * Runs the client's push-server requests on a background AsyncTask and reports each outcome as a
 * map of strings. pushServiceTask chooses a private request method by task number. Most of those
 * methods first obtain an auth key through getAuthKey, which is cached per GCM or UPNS channel in
 * PushUtils variables. They then post form parameters to a .ctl endpoint under the receiver server
 * URL and map the JSON HEADER code into RESULT_CODE: "0000" becomes "200", I/O failures become
 * "300", other failures "600", and auth-key failures mostly "400". The map is handed to the
 * subclass's taskCompleted, unless an auth error triggers one re-run after the cached key is
 * cleared. Registration paths also store PSID, CUID, update dates and the UPNS server address, and
 * start or reconnect the UPNS service.
 */
package m.client.push.library.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import m.client.push.library.PushManager;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.network.PushNetworkManager;
import m.client.push.library.utils.DateUtils;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for the push receiver client. Subclasses implement the public abstract operations
 * at the end and receive every finished result through taskCompleted. This class holds the request
 * logic and the shared task state.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public abstract class ReceiverService {
	 
	private static final String TAG = ReceiverService.class.getSimpleName();
	                                   
	/**
	 * Number of attempts regPushService makes. It is also the fallback limit for regServiceAndUser
	 * when PushConstants.MAX_ATTEMPTS cannot be parsed as a number.
	 */
	private final int DEFAULT_MAX_ATTEMPTS    = 2;
	/**
	 * Base wait before the second attempt. The registration methods add a random jitter of 0 to
	 * 999 ms, so the first wait lies between 2000 and 2999 ms. For example, 2000 + 437 gives 2437
	 * ms.
	 */
	private final int BACKOFF_MILLI_SECONDS   = 2000;
	/**
	 * Upper bound on the doubled backoff. Only regServiceAndUser applies it: starting from 2500
	 * ms, the waits go 5000, 10000, 20000, 40000 and 80000, and the next doubling to 160000 is
	 * clamped to 120000.
	 */
	private final int MAX_BACKOFF_MILLI_SECONDS = 120000;
	
	/**
	 * Source of the backoff jitter, shared by both registration loops on this instance.
	 */
	private final Random random = new Random();
	
	/**
	 * Static handle to the task running REGISTER_SERVICE_AND_USER. It is set when such a task is
	 * launched and set back to null in onPostExecute, so it is non-null only while a combined
	 * registration is in flight.
	 */
	public static AsyncTask<Void, Void, Void> mPushRegTask = null;

	/**
	 * Last auth key obtained by any request method. Each method overwrites it from a background
	 * thread before building its parameters, and getAuthKey()/setAuthKey expose it.
	 */
	private String mAuthKey = ""; 
	
	/**
	 * Task numbers dispatched by pushServiceTask. The casts in the request methods fix what obj
	 * must be for each number: PushServiceInfo for service and user tasks, ReadMessageInfo for
	 * acknowledgements, SendMessageInfo for sending, a String group name for group tasks, and a
	 * JSONObject for badge and alive requests.
	 */
	public final int IS_REGISTERED_SERVICE = 0;
	public final int REGISTER_PUSHSERVICE = 1;
	public final int UPDATE_PUSHSERVICE = 2;
	public final int UNREG_PUSHSERVICE = 3;
	public final int REGISTER_USER = 4;
	public final int UNREGISTER_USER = 5;
	public final int SENT_MSG_ACK = 6;
	public final int READ_MSG_ACK = 7;
	public final int SEND_MESSAGE = 8;
	public final int GET_SERVER_CONFIG = 9;
	public final int REG_GROUP = 10;
	public final int UNREG_GROUP = 11;
	/**
	 * Needs no network call; the task just reports success.
	 */
	public final int REGISTERED_PUSHSERVICE = 12;	// 이미 등록된 상태 알림
	public final int REGISTER_SERVICE_AND_USER = 13;	// 푸시 서비스 및 사용자 등록
	public final int INITBADGENO = 14;
	public final int REQ_APPALIVE = 15;
	public final int GET_RECONNECT_INFO =16;
	
	
	/**
	 * Most recently launched task; each call to pushServiceTask replaces the reference, and
	 * onPostExecute sets it to null.
	 */
	private AsyncTask<Void, Void, Void> mPushServiceTask;
	/**
	 * Static counter shared by all instances, which limits the auth-key retry to one. The re-run
	 * task sees retrycount == 1, skips the retry branch and resets the counter to 0.
	 */
	static int retrycount = 0;
	
	static Executor THREAD_POOL_EXECUTOR;
	
	static {
		// Executor used on API 11 and above. It keeps 5 core threads with a 60-second keep-alive
		// and queues extra tasks in an unbounded LinkedBlockingQueue.
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(5, 50, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// Lets even the core threads expire after 60 idle seconds, so the pool holds no threads
		// while no tasks are pending.
		threadPool.allowCoreThreadTimeOut(true);
		THREAD_POOL_EXECUTOR = threadPool;
	}
	
	/**
	 * Creates and starts one AsyncTask for taskNo. doInBackground runs the matching request
	 * method, may launch a single auth-key re-run, and leaves the outcome in resultMap.
	 * onPostExecute then delivers resultMap to taskCompleted on the main thread, unless a re-run
	 * took over reporting.
	 */
	protected void pushServiceTask(final Context context, final Object obj, final int taskNo) {
		mPushServiceTask  = new AsyncTask<Void, Void, Void>() {
			// Stays "200" when no map was produced, for example after an exception or an unknown
			// task number, so such cases never trigger the auth-key re-run.
			String resultCode = "200";
			String resultMsg = "";
			Map<String, String> resultMap = null;
			// Set when this task launched a re-run. onPostExecute then stays silent so that only
			// the re-run reports a result.
			boolean retried = false;
			
			@Override
			protected Void doInBackground(Void... params) {
				
				try {
					
					// Each branch stores its request method's map in resultMap. An exception
					// thrown here skips the rest of the branch and leaves resultMap as it was,
					// usually null.
					switch (taskNo) {
					case IS_REGISTERED_SERVICE:    // 서버의 등록 정보와 비교 후 필요시 다시 등록
						resultMap = checkOnPushService(context, obj);
						// checkOnPushService always fills ISREGISTER ("Y" by default), so reading
						// it here cannot return null. Both the mapped "200" and a raw "0000" count
						// as success.
						if (resultMap.get("RESULT_CODE").equals("200") || resultMap.get("RESULT_CODE").equals("0000") ) {
							if (resultMap.get("ISREGISTER").equals("N")) { // 서비스 재등록 필요
								Logger.e("is register : N ==> re register push service");
								PushServiceInfo psInfo = (PushServiceInfo)obj;
								// Clearing the CUID makes regPushService register as "GUEST". Its
								// map replaces the check result.
								psInfo.setCuid("");
								// 푸시 서비스 재등록
								resultMap = regPushService(context, psInfo);
							} else if (resultMap.get("ISREGISTER").equals("C")) {
								Logger.w("사용자 재등록 필요 ");
								// Server answered "C". The success code is replaced with "500" so
								// that taskCompleted sees a non-success result even though the
								// request itself succeeded.
								resultMap.put("RESULT_CODE", "500");
							}
						}
						break;
					case REGISTER_PUSHSERVICE: // 푸시 서비스 등록
						Logger.i("REGISTER_PUSHSERVICE");
						resultMap = regPushService(context, obj);
						break;
					case UPDATE_PUSHSERVICE:// 푸시 서비스 갱신
						// The update unregisters with the old PSID and then registers with the new
						// one. It restores the new value on the same object in between. The
						// unregister result is not kept; only the register map is reported.
						PushServiceInfo psInfo = (PushServiceInfo)obj;
						String newPsid = psInfo.getPsid();
						psInfo.setPsid(psInfo.getOldPsid());  // 기존의 psid를 이용하여 delete service
						// 기존 정보 삭제
						unregPushService(context, psInfo);
						//변경된 psid로 service 등록.
						psInfo.setPsid(newPsid);
						resultMap = regPushService(context, psInfo);
						break;
					case UNREG_PUSHSERVICE:// 푸시 서비스 해지
						resultMap = unregPushService(context, obj);
						break;
					case REGISTER_USER:
						resultMap = regPushUser(context, obj);
						break;
					case UNREGISTER_USER:
						resultMap = unregPushUser(context, obj);
						break;
					case SENT_MSG_ACK:
						// 수신확인
						resultMap = sentMsgAck(context, obj);
						break;
					case READ_MSG_ACK:
						// 읽음 확인
						resultMap = readMsgAck(context, obj);
						break;
					case SEND_MESSAGE:
						// 메시지 전송
						resultMap = sendMsg(context, obj);
						
						break;
					case GET_SERVER_CONFIG:
						resultMap = getConfigFromServer(context);
						break;
					case REG_GROUP:
						resultMap = regGroup(context, obj);
						break;
					case UNREG_GROUP:
						resultMap = unregGroup(context, obj);
						break;
					case REGISTERED_PUSHSERVICE:
						// resultMap is still null here, because it is only assigned in the switch,
						// so a fresh map reporting success is built without any request.
						if (resultMap == null) {
							resultMap = new HashMap<String, String>();
						}
						resultMap.put("RESULT_CODE", "200");
						resultMap.put("RESULT_MSG", "SUCCESS");
						break;
					case REGISTER_SERVICE_AND_USER: // 푸시 서비스 및 사용자 등록
						resultMap = regServiceAndUser(context, obj);
						break;
					case INITBADGENO:
						resultMap = initBadgeNo(context, obj);
						break;
					case REQ_APPALIVE:
						resultMap = reqAppAlive(context, obj);
						break;
					case GET_RECONNECT_INFO:
						// reAllocateUpns asks the server for a new UPNS host and port and stores
						// them.
						resultMap = reAllocateUpns(context);
						break;
					default:
						// Unknown task numbers leave resultMap null, and onPostExecute then
						// reports an empty map.
						Logger.e(":::::::::::::"+taskNo);
						break;
					}
				} catch (Exception e) {
					// Failures escaping a request method are logged. When PushUtils.mIsSendLog is
					// on, the stack trace is also sent through LogNetworkManager.
					Logger.e("error : network fail");
					
					if(PushUtils.mIsSendLog){
						LogNetworkManager.getInstance(context).sendErrorLog(Logger.getTraceLog(e));
					}
				}
				
				
				// Without a map, resultCode keeps its "200" default and resultMsg stays empty.
				if (resultMap != null) {
					resultCode = resultMap.get("RESULT_CODE");
		    		resultMsg = resultMap.get("RESULT_MSG");
				}
				
				// 인증키 오류(400, 40100)이면 저장된 인증키를 지우고 한 번만 다시 요청
				if(retrycount < 1){
					// An auth-key error code ("400" from the local key request, or "40100" from
					// the server) leads to one re-run with the same arguments. Beforehand, the
					// cached key is cleared so that getAuthKey fetches a new one.
					if(resultCode != null && (resultCode.equals("400")||resultCode.equals("40100"))){
						//인증 재발급
						try {
							PushServiceInfo pushService = (PushServiceInfo)obj;
							if(pushService.getPnsid() != null){
								// Only the cache for this channel is cleared: pnsid "GCM" maps to
								// GCM_AUTHKEY and anything else to UPNS_AUTHKEY. With no pnsid,
								// both caches are cleared.
								String AUTHKEY_TYPE = pushService.getPnsid().equals("GCM")?"GCM_AUTHKEY":"UPNS_AUTHKEY";
								PushUtils.setVariable(context, AUTHKEY_TYPE, "");
							}else{
								PushUtils.setVariable(context, "GCM_AUTHKEY", "");
		        				PushUtils.setVariable(context, "UPNS_AUTHKEY", "");
							}
							
							// Starts a new task recursively. It runs separately and replaces
							// mPushServiceTask, and, because retrycount is now 1, it will not
							// retry again.
							pushServiceTask(context,obj,taskNo);
							retried = true;
							retrycount++;
						} catch (Exception e) {
							// Reached when obj is not a PushServiceInfo or its getter throws, as
							// with acknowledgement, message, group or badge tasks. Both caches are
							// cleared, and the re-run still happens.
							PushUtils.setVariable(context, "GCM_AUTHKEY", "");
	        				PushUtils.setVariable(context, "UPNS_AUTHKEY", "");
	        				pushServiceTask( context,obj,taskNo);
	        				retried = true;
	        				retrycount++;
	        				
						}
					}
				}else{
					// Reached when a previous re-run raised the counter. Resetting it lets a
					// later, unrelated task retry once again.
					retrycount = 0;
				}
				
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {

				// 인증키 오류인 경우 재요청 중이므로 결과를 리턴하지 않음
				if(retried) {
					// A re-run is reporting for this request, so only the task references are
					// released here.
					mPushServiceTask = null;
					if (taskNo == REGISTER_SERVICE_AND_USER) {
						mPushRegTask = null;
					}
				
				// 결과 리턴	
				} else {
					// Guarantees taskCompleted never receives null. Examples are an unknown task
					// number, an exception before assignment, or getConfigFromServer returning
					// null for an unregistered service.
					if (resultMap == null) {
						resultMap = new HashMap<String, String>();
					}
					taskCompleted(resultMap);
					mPushServiceTask = null;
					if (taskNo == REGISTER_SERVICE_AND_USER) {
						mPushRegTask = null;
					}
				}
				 
			}

			
		};
		
		// Published before execution starts, so the handle is set for the whole life of a combined
		// registration.
		if (taskNo == REGISTER_SERVICE_AND_USER) {
			mPushRegTask = mPushServiceTask;
		}
		
		// executeOnExecutor exists from API 11 (HONEYCOMB); older devices fall back to the
		// platform's default execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 mPushServiceTask.executeOnExecutor(THREAD_POOL_EXECUTOR ,(Void[])null);
	     }else{
	    	 mPushServiceTask.execute((Void[]) null);
	     }
	}
	
	
	/**
	 * 단말에서 사용하는 인증키 요청
	 * @param context
	 * @param cuid
	 * @param psid
	 * @param receiverServerUrl
	 * @return
	 * @throws Exception
	 */
	private String getAuthKey(Context context, String cuid, String psid, String receiverServerUrl, String pnsid) throws Exception {
		
		// Returns the cached auth key for the channel, or requests one from
		// asking_authorization.ctl when the cache is empty. Failures clear the cache and throw.
		String loadurl = receiverServerUrl + "asking_authorization.ctl";

		// An empty PSID sends CUID "TMP0GUEST"; a PSID with a blank CUID sends "GUEST". Otherwise
		// the given CUID is used as is.
		if (TextUtils.isEmpty(psid)) {
			cuid = "TMP0GUEST";
		} else if (cuid == null  || cuid.trim().equals("")) {// cuid 만 있는 경우
			cuid = "GUEST";
		}


		
		String _cuid = cuid;
		if (TextUtils.isEmpty(_cuid)) {
			_cuid = "GUEST";
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("CUID", _cuid); 
		params.put("PSID", psid);
		params.put("APP_ID", PushUtils.getAppId(context));
		

		// Any pnsid other than "GCM" uses the UPNS cache. A null pnsid throws here, outside the
		// try, and callers turn that into their auth-error result.
		String AUTHKEY_TYPE = pnsid.equals("GCM")?"GCM_AUTHKEY":"UPNS_AUTHKEY";
		
		String _authKey = PushUtils.getVariable(context, AUTHKEY_TYPE,"");
		
		try {
			
			// With a non-empty cached key, no request is made and the cached value is returned as
			// stored.
			if(_authKey == null || _authKey.equals("")){ // 단말 값 인증키 값없으면 인증키 요청
			
				PushNetworkManager mNetworkManager = new PushNetworkManager();
				int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
				mNetworkManager.setTimeout(timeout);
				// Post reg 
		        String resStr = mNetworkManager.post(loadurl, params, context);
		        
		        // json 파싱
		        JsonObject jsonRootObj = new JsonParser().parse(resStr).getAsJsonObject();
		        JsonObject jsonHeadObj = jsonRootObj.getAsJsonObject("HEADER");
		        // The key is read from the first element of the BODY array. A missing or empty
		        // array throws and ends in the catch below.
		        JsonObject jsonBodyObj = jsonRootObj.getAsJsonArray("BODY").get(0).getAsJsonObject();
		        // 인증키 요청 실패
		        if(!jsonHeadObj.get("RESULT_CODE").getAsString().equals("0000")) {
		        	PushUtils.setVariable(context, AUTHKEY_TYPE,"");
		        	throw new Exception(jsonHeadObj.get("RESULT_BODY").toString());
		        } else {
		        	// The key is cached as received but returned trimmed, so a cached key with
		        	// spaces is returned untrimmed on later calls.
		        	PushUtils.setVariable(context, AUTHKEY_TYPE,jsonBodyObj.get("AUTHKEY").getAsString());
		        	_authKey = jsonBodyObj.get("AUTHKEY").getAsString().trim();
		        }
			}
		} catch (Exception e) {
			// Every failure, including network errors, is rethrown as a plain Exception carrying
			// only the message. Callers therefore cannot tell I/O failures apart here.
			PushUtils.setVariable(context, AUTHKEY_TYPE,"");
			throw new Exception(e.getMessage());
		}

		return _authKey;
	}    


	
	/**
	 * 단말에서 사용하는 인증키 요청2
	 * regServiceAndUser 적용
	 * @param context
	 * @param cuid
	 * @param psid
	 * @param receiverServerUrl
	 * @return
	 * @throws Exception
	 */
	private String getAuthKey2(Context context, String cuid, String psid, String receiverServerUrl, String pnsid) throws Exception {
		
		// Same flow and cache as getAuthKey. The only difference is the CUID sent when the PSID is
		// empty: regServiceAndUser uses this variant to send the real CUID with a prefix.
		String loadurl = receiverServerUrl + "asking_authorization.ctl";

  		// 미가입자와 비가입자 구별하기
		if (TextUtils.isEmpty(psid)) {
			// Marks an unsubscribed device while keeping its CUID; for example, CUID "user1" with
			// no PSID is sent as "TMP0user1".
			cuid = "TMP0" + cuid;
		} else if (cuid == null  || cuid.trim().equals("")) {// cuid 만 있는 경우
			cuid = "GUEST";
		}
		

		String _cuid = cuid;
		if (TextUtils.isEmpty(_cuid)) {
			_cuid = "GUEST";
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("CUID", _cuid); 
		params.put("PSID", psid);
		params.put("APP_ID", PushUtils.getAppId(context));
		

		String AUTHKEY_TYPE = pnsid.equals("GCM")?"GCM_AUTHKEY":"UPNS_AUTHKEY";
		
		String _authKey = PushUtils.getVariable(context, AUTHKEY_TYPE,"");
		
		try {
			
			if(_authKey == null || _authKey.equals("")){ // 단말 값 인증키 값없으면 인증키 요청
			
				PushNetworkManager mNetworkManager = new PushNetworkManager();
				int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
				mNetworkManager.setTimeout(timeout);
				// Post reg 
		        String resStr = mNetworkManager.post(loadurl, params, context);
		        
		        // json 파싱
		        JsonObject jsonRootObj = new JsonParser().parse(resStr).getAsJsonObject();
		        JsonObject jsonHeadObj = jsonRootObj.getAsJsonObject("HEADER");
		        JsonObject jsonBodyObj = jsonRootObj.getAsJsonArray("BODY").get(0).getAsJsonObject();
		        // 인증키 요청 실패
		        if(!jsonHeadObj.get("RESULT_CODE").getAsString().equals("0000")) {
		        	PushUtils.setVariable(context, AUTHKEY_TYPE,"");
		        	throw new Exception(jsonHeadObj.get("RESULT_BODY").toString());
		        } else {
		        	PushUtils.setVariable(context, AUTHKEY_TYPE,jsonBodyObj.get("AUTHKEY").getAsString());
		        	_authKey = jsonBodyObj.get("AUTHKEY").getAsString().trim();
		        }
			}
		} catch (Exception e) {
			PushUtils.setVariable(context, AUTHKEY_TYPE,"");
			throw new Exception(e.getMessage());
		}

		return _authKey;
	}    
	

	/**
	 * 등록 정보 체크 
	 * @param context 
	 */
	private Map<String, String> checkOnPushService(Context context, Object obj) {
		// Asks rcv_get_service.ctl whether this device is registered. It maps the server's
		// ISREGISTERED to ISREGISTER ("Y", "C" or "N") and syncs the stored PSID and update date
		// to match. The URL comes straight from psInfo, not from the stored receiver URL.
		PushServiceInfo psInfo = (PushServiceInfo)obj;
		String serverUrl = psInfo.getReceivertServerUrl() + "rcv_get_service.ctl";
        	
    	
		// Defaults report success and "Y". Only the server body or an error path changes them.
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
    	resultMap.put("ISREGISTER", "Y");
      
		
		
		try {
			// An auth-key failure returns "400" with ISREGISTER still "Y"; the caller's retry
			// logic keys on the code.
			mAuthKey = getAuthKey(context, psInfo.getCuid(), psInfo.getPsid(), psInfo.getReceivertServerUrl(), psInfo.getPnsid());
		} catch (Exception e) {
			resultMap.put("RESULT_CODE", "400");
       		resultMap.put("RESULT_MSG", "인증키 오류: " + e.getMessage());
			return resultMap;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("AUTHKEY", mAuthKey);
		params.put("PSID", psInfo.getPsid());
		params.put("APP_ID", psInfo.getAppId());
		params.put("CUID", psInfo.getCuid());
		params.put("DEVICE_ID", psInfo.getDeviceId());
		params.put("DEVICE_TYPE", psInfo.getDeviceType());
		params.put("PNSID", psInfo.getPnsid());
		params.put("PHONENUM", psInfo.getPhoneNum());
		try {
			params.put("DEVICE_MD",Build.MODEL);
			params.put("OS_VER",String.valueOf(Build.VERSION.SDK_INT));
			params.put("APP_VER",PushUtils.getApplictionVersion(context));
			// APNS_MODE is always "UNKNOWN" from this client. If anything in this block throws,
			// the device model, OS version and app version are sent as "UNKNOWN", while APNS_MODE
			// may be absent.
			params.put("APNS_MODE","UNKNOWN");
		} catch (Exception e) {
			params.put("DEVICE_MD","UNKNOWN");
			params.put("OS_VER","UNKNOWN");
			params.put("APP_VER","UNKNOWN");
		}

		
		
		try {
			PushNetworkManager mNetworkManager = new PushNetworkManager();
			int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
			mNetworkManager.setTimeout(timeout);
			String returnStr = mNetworkManager.post(serverUrl, params, context);
			
			// Sets RESULT_CODE from the header. The explicit "0000" check below decides the branch
			// and the stored state.
			checkHeader(returnStr, resultMap);
			 
            // json 파싱
	        JsonObject jsonRoot = new JsonParser().parse(returnStr).getAsJsonObject();
	        JsonObject jsonHead = jsonRoot.getAsJsonObject("HEADER");
	        JsonArray jsonBody = jsonRoot.getAsJsonArray("BODY");
      		DateUtils dateUtil = new DateUtils();
	        if(jsonHead.get("RESULT_CODE").getAsString().trim().equals("0000")) {
	        	JsonObject jsonBodyObj = jsonBody.get(0).getAsJsonObject();   
        		String psid = "";
				// "Y": the device is registered. The PSID to store is psInfo's or, if that is
				// empty, the one already stored for this channel, so an externally set PSID wins.
				if(jsonBodyObj.get("ISREGISTERED").getAsString().equals("Y")) {
	        		// 서버에 등록 되어 있는 경우
					psid = psInfo.getPsid();
	        		// 푸시 서비스  ID (APNS 의 경우 : device token, GCM의 경우 : registration_id)
					if (TextUtils.isEmpty(psid)) {
						// 외부에 등록 /서비스 최초 구동 되었을 때 등록한 푸시서비스 ID 있는지 다시 확인
						psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
						// UPNS_PSID is read first and replaced for GCM, so the channel's own
						// stored value is used.
						if (psInfo.getPnsid().equals("GCM")) {
							psid = PushUtils.getStringFromStorage("GCM_PSID", context);
						}
					} 

					// 단말에 PSID 값이 저장.
					if(psInfo.getPnsid().equals("GCM")) {
						// The update date is the first eight characters of
						// DateUtils.getCurrentTime2(), stored per channel.
						PushUtils.setStringToStorage(PushConstants.KEY_GCM_UPDATEDATE,dateUtil.getCurrentTime2().substring(0,8), context); //나중을 위해서 등록 날짜를 저장함
						PushUtils.setStringToStorage("GCM_PSID", psid, context);
					} else {
						PushUtils.setStringToStorage(PushConstants.KEY_UPNS_UPDATEDATE,dateUtil.getCurrentTime2().substring(0,8), context); //나중을 위해서 등록 날짜를 저장함
						PushUtils.setStringToStorage("UPNS_PSID", psid, context);
					}
				}
				else if(jsonBodyObj.get("ISREGISTERED").getAsString().equals("C")) {
					// 사용자 재등록이 필요한 경우에도 PSID 값은 저장한다.
					psid = psInfo.getPsid();
					// "C": the service is registered but the user must be registered again. The
					// PSID and date are stored exactly as for "Y".
					if (TextUtils.isEmpty(psid)) {
						psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
						if (psInfo.getPnsid().equals("GCM")) {
							psid = PushUtils.getStringFromStorage("GCM_PSID", context);
						}
					}
					
					if(psInfo.getPnsid().equals("GCM")) {
						PushUtils.setStringToStorage(PushConstants.KEY_GCM_UPDATEDATE,dateUtil.getCurrentTime2().substring(0,8), context); //나중을 위해서 등록 날짜를 저장함
						PushUtils.setStringToStorage("GCM_PSID", psid, context);
					} else {
						PushUtils.setStringToStorage(PushConstants.KEY_UPNS_UPDATEDATE,dateUtil.getCurrentTime2().substring(0,8), context); //나중을 위해서 등록 날짜를 저장함
						PushUtils.setStringToStorage("UPNS_PSID", psid, context);
					}
					
					// pushServiceTask turns this flag into RESULT_CODE "500".
					resultMap.put("ISREGISTER", "C");
	        	}
				else {
					// 서버에 등록되어 있지 않으면 저장된 PSID를 초기화한다.
					if(psInfo.getPnsid().equals("GCM")) {
						// Any other value means not registered. The channel's PSID is cleared and
						// its date is reset to PushConstants.INITIAL_UPDATEDATE, which leads
						// pushServiceTask to re-register.
						PushUtils.setStringToStorage(PushConstants.KEY_GCM_UPDATEDATE,PushConstants.INITIAL_UPDATEDATE, context);
						PushUtils.setStringToStorage("GCM_PSID", "", context);
					} else {
						PushUtils.setStringToStorage(PushConstants.KEY_UPNS_UPDATEDATE,PushConstants.INITIAL_UPDATEDATE, context);
						PushUtils.setStringToStorage("UPNS_PSID", "", context);
					}
					resultMap.put("ISREGISTER", "N");
				}
			} else {
				// A server error code is copied raw (not mapped) along with RESULT_BODY as JSON
				// text.
				resultMap.put("RESULT_CODE", jsonHead.get("RESULT_CODE").getAsString());
				resultMap.put("RESULT_MSG", jsonHead.get("RESULT_BODY").toString()); 
			}
	
		} catch (IOException e) {
			// I/O failures become "300"; parse and other failures become "600".
			resultMap.put("RESULT_CODE", "300");
			resultMap.put("RESULT_MSG", e.getMessage()); 
		} catch (Exception e) {
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", e.getMessage()); 
		}
		return resultMap;
		
	}

	/**
	 * 푸시 서비스 등록
	 * @param context 
	 */
	private Map<String, String> regPushService(Context context, Object obj) {
		// Registers the push service at rcv_register_service.ctl. The exception is a UPNS PSID
		// supplied from outside: that case reports success and starts the push service without a
		// request. After the request path, the cached auth key is always cleared.
		PushServiceInfo psInfo = (PushServiceInfo)obj;
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
    	PushLog.i(TAG, "registering device (regId = " + psInfo.getPsid() + ")");

    	// A receiver URL stored earlier takes precedence over the one in psInfo.
    	String receiverServerUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL",context,psInfo.getReceivertServerUrl());
		String regServiceUrl = receiverServerUrl +"rcv_register_service.ctl";
    		
    	// cuid 또는 psid가 없으면 GUEST로 등록한다.
		String cuid =  psInfo.getCuid();
		// Registration uses CUID "GUEST" whenever either CUID or PSID is empty.
		if (TextUtils.isEmpty(cuid) || TextUtils.isEmpty(psInfo.getPsid())) {
			cuid = "GUEST";
		}
		
		try {
			// A failure here returns "400" at once, before any registration attempt, so
			// pushServiceTask may re-run it.
			mAuthKey = getAuthKey(context, cuid, psInfo.getPsid(), receiverServerUrl, psInfo.getPnsid());
		} catch (Exception e) {
			resultMap.put("RESULT_CODE", "400");
       		resultMap.put("RESULT_MSG", "인증키 오류: " + e.getMessage());
			return resultMap;
		}
		
		// GCM이거나 외부에서 PSID를 설정하지 않은 경우 서버에 등록
		if ((psInfo.getPnsid().equals("GCM") || psInfo.getPsid() == null || psInfo.getPsid().equals(""))) {
			// The request path is taken for GCM, or when no PSID was supplied so the server must
			// assign one.
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey);
			params.put("APP_ID", psInfo.getAppId());
			params.put("CUID", cuid);
			params.put("DEVICE_ID", psInfo.getDeviceId());
			params.put("DEVICE_TYPE", psInfo.getDeviceType());
			params.put("PNSID", psInfo.getPnsid());
			params.put("PSID", psInfo.getPsid());
			params.put("PHONENUM", psInfo.getPhoneNum());
			params.put("CNAME", psInfo.getCname());
			try {
				params.put("DEVICE_MD",Build.MODEL);
				params.put("OS_VER",String.valueOf(Build.VERSION.SDK_INT));
				params.put("APP_VER",PushUtils.getApplictionVersion(context));
			} catch (Exception e) {
				params.put("DEVICE_MD","UNKNOWN");
				params.put("OS_VER","UNKNOWN");
				params.put("APP_VER","UNKNOWN");
			}
			
			// Only exceptions retry. With DEFAULT_MAX_ATTEMPTS at 2 there is exactly one wait, and
			// the doubled value is never used.
			long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
			for (int i = 1; i <= DEFAULT_MAX_ATTEMPTS; i++) {
        		try {
        			PushLog.d(TAG, "Attempt #" + i + " to register");
        			PushNetworkManager mNetworkManager = new PushNetworkManager();
        			int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
        			mNetworkManager.setTimeout(timeout);
        			String resStr = mNetworkManager.post(regServiceUrl, params, context);
        			PushLog.d(TAG, "#### 푸쉬서비스 등록 요청 응답값:"+resStr);
        			// Throws if the response is not a JSON object with HEADER.RESULT_CODE. That
        			// lands in the catch and counts as a failed attempt.
        			checkHeader(resStr, resultMap);
        			 
  
                	// json 파싱
        	        JsonObject jsonRoot = new JsonParser().parse(resStr).getAsJsonObject();
        	        JsonObject jsonHead = jsonRoot.getAsJsonObject("HEADER");
        	        JsonArray jsonBody = jsonRoot.getAsJsonArray("BODY");
        	        // Only "0000" stores state. Any other header code is reported and ends the
        	        // loop without another attempt.
        	        if(jsonHead.get("RESULT_CODE").getAsString().trim().equals("0000")) {
        	        	JsonObject jsonBodyObj = jsonBody.get(0).getAsJsonObject();  
        	        	String receiverAuthKey = jsonBodyObj.get("AUTHKEY").getAsString();
        	        	String psid = jsonBodyObj.get("PSID").getAsString();
        	        	DateUtils dateUtil = new DateUtils();
    	            	// For GCM the PSID in psInfo is stored, not the PSID in the response body.
    	            	if(psInfo.getPnsid().equals("GCM")) {
    	            		PushUtils.setStringToStorage("GCM_PSID", psInfo.getPsid(), context);
    	            		PushUtils.setStringToStorage(PushConstants.KEY_GCM_UPDATEDATE,dateUtil.getCurrentTime2().substring(0,8), context); //나중을 위해서 등록 날짜를 저장함
    	            		
    	            	} else if (PushUtils.isUpns(psInfo.getPnsid())) {
    						// The previous PSID is read before the new one overwrites it; the
    						// reconnect choice below compares them.
    						String oldPsid = PushUtils.getStringFromStorage("UPNS_PSID", context.getApplicationContext(), null); 
    	            		
    						// 새 PSID 저장
    						PushUtils.setStringToStorage("UPNS_PSID", psid, context.getApplicationContext());
    		            	PushUtils.setStringToStorage(PushConstants.KEY_UPNS_UPDATEDATE,dateUtil.getCurrentTime2().substring(0,8), context); //나중을 위해서 등록 날짜를 저장함
    	            		
    		            	String upns_ip = null;
    		            	String upns_port = null;
    		            	// The server may omit the UPNS address. Without both UPNSIP and PORT,
    		            	// the stored URL is not touched and nothing is started or reconnected.
    		            	if (jsonBodyObj.has("UPNSIP")) {
    		            		upns_ip = jsonBodyObj.get("UPNSIP").getAsString();
    		            	}
    		            	if (jsonBodyObj.has("PORT")) {
    		            		upns_port = jsonBodyObj.get("PORT").getAsString();
    		            	}
    		            	
    		            	String pre_upns_ip = null;
    		            	String pre_upns_port = null;
    		            	if (jsonBodyObj.has("PRE_UPNSIP")) {
    		            		pre_upns_ip = jsonBodyObj.get("PRE_UPNSIP").getAsString();
    		            	}
    		            	if (jsonBodyObj.has("PRE_PORT")) {
    		            		pre_upns_port = jsonBodyObj.get("PRE_PORT").getAsString();
    		            	}
    		            	
    		            	PushLog.i("UPNS IP", "upnServerUrl "+ "tcp://"+ upns_ip + ":" + upns_port);
    		            	PushLog.i("UPNS IP", "preUpnServerUrl "+ "tcp://"+ pre_upns_ip + ":" + pre_upns_port);
    		            	if (upns_ip != null && upns_port != null) {
    		            		upns_ip = upns_ip.replaceAll("tcp://", "");
    		            		upns_ip = upns_ip.replaceAll("tcp//", "");
    		            		String oldUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
    		            		String newUrl = "tcp://" + upns_ip + ":" + upns_port;
        		            	PushUtils.setStringToStorage("UPNS_SERVER_URL", newUrl, context);
        		            	
        		            	// PRE_UPNSIP and PRE_PORT are optional; when absent, concatenation
        		            	// yields the literal text "null" in this URL.
        		            	String prevUpnsUrl = "tcp://" + pre_upns_ip + ":" + pre_upns_port;
        		            	
    		            		// First match wins. With no stored URL, the push service starts.
    		            		// Otherwise, if the previous PSID was set and differs, a reconnect
    		            		// with cause CHANGED_PSID follows. Next, a changed URL reconnects
    		            		// with CHANGED_UPNS_URL. In every other case the reconnect uses
    		            		// RECONNECT_IF_NECESSARY.
    		            		if (TextUtils.isEmpty(oldUrl)) {
    		            			PushLog.e("UPNS IP", "#### call startPushService");
    		            			PushManager.getInstance().startPushService(context);
    		            		} else if (!TextUtils.isEmpty(oldPsid) && !oldPsid.equals(psid)) {
    		            			PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
    		    					UPNSService.actionReconnect(context, "CHANGED_PSID", prevUpnsUrl);
    		    				} else if (!oldUrl.equals(newUrl)) {
    		    					PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
    		    					UPNSService.actionReconnect(context, "CHANGED_UPNS_URL", prevUpnsUrl);
    			            	} else {
    			            		PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
    			            		UPNSService.actionReconnect(context, "RECONNECT_IF_NECESSARY", prevUpnsUrl);
    			            	}
    		            	}
    	            	}
    	            	
    	            	//비가입자 상태로 설정한다.
    	            	PushUtils.setStringToStorage("CUID", "GUEST", context.getApplicationContext());
    	            	
            			// The server's AUTHKEY is passed back to the caller in the result map.
            			resultMap.put("RESULT_CODE", "200");
    		    		resultMap.put("RESULT_MSG", "SUCCESS");
    		    		resultMap.put("AUTHKEY", receiverAuthKey); 
    	            	
        	        } else {
        	        	resultMap.put("RESULT_CODE", jsonHead.get("RESULT_CODE").getAsString());
        	        	resultMap.put("RESULT_MSG", jsonHead.get("RESULT_BODY").toString()); 
        	        }
        	        // Any parsed response, success or server error, ends the retry loop.
        	        break;
        		} catch (Exception e) {
        			// Here we are simplifying and retrying on any error; in a real
        			// application, it should retry only on unrecoverable errors
        			// (like HTTP error code 503).
        			if (i == DEFAULT_MAX_ATTEMPTS) {
        				// The last attempt's exception message becomes the reported "600".
        				resultMap.put("RESULT_CODE", "600");
        	    		resultMap.put("RESULT_MSG", "푸시 등록 오류가 발생: " + e.getMessage());
        	    		break;
        			}
        			try {
        				// An interrupted wait restores the interrupt flag and records "600". The
        				// loop still goes on to the next attempt, which overwrites the map if it
        				// completes.
        				Thread.sleep(backoff);
        			} catch (InterruptedException e1) {
        				Thread.currentThread().interrupt();
        				resultMap.put("RESULT_CODE", "600");
            			resultMap.put("RESULT_MSG", "푸시 등록 오류가 발생");
        			}
        			// increase backoff exponentially
        			backoff *= 2;
        		}
        	}
			
			// Clears the channel's cached key after the request path whatever its outcome, so the
			// next request fetches a fresh one.
			String AUTHKEY_TYPE = psInfo.getPnsid().equals("GCM")?"GCM_AUTHKEY":"UPNS_AUTHKEY";
			PushUtils.setVariable(context, AUTHKEY_TYPE, "");
    	    
		} else {
			// A UPNS PSID was supplied from outside: success is reported with the current auth
			// key, and the push service is started without contacting the registration endpoint.
			resultMap.put("RESULT_CODE", "200");
    		resultMap.put("RESULT_MSG", "SUCCESS");
    		resultMap.put("AUTHKEY", mAuthKey); 
    		
    		//Let's start as GCM or UPNS is Registed by third party
    		PushManager.getInstance().startPushService(context);
		}
	
		return resultMap;
	} 
	
	
	
	/**
	 * Registers the push service and the user in one call to
	 * new_rcv_register_service_and_user.ctl. It retries both the auth-key request and the post
	 * with capped exponential backoff. On success it stores PSID, dates and CUID, and it starts or
	 * reconnects UPNS as regPushService does.
	 */
	private Map<String, String> regServiceAndUser(Context context, Object obj) {
		PushServiceInfo psInfo = (PushServiceInfo)obj;
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
    	
    	String receiverServerUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL",context,psInfo.getReceivertServerUrl());
		String regServiceUrl = receiverServerUrl +"new_rcv_register_service_and_user.ctl";
		
		// The wait before the second attempt lies between 2000 and 2999 ms.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		int maxAttempts = DEFAULT_MAX_ATTEMPTS;
		// retry-count 만큼 등록을 시도한다.
		try {
			// "auto" sets the limit to Integer.MAX_VALUE, so in practice the loop ends only on a
			// parsed response or an IllegalArgumentException. Any other non-numeric value falls
			// back to 2 attempts.
			if ("auto".equals(PushConstants.MAX_ATTEMPTS)) {
				maxAttempts = Integer.MAX_VALUE;
			} else {
				maxAttempts = Integer.parseInt(PushConstants.MAX_ATTEMPTS);
			}
			
		} catch (NumberFormatException e) {
			PushLog.d(TAG, "retry-regist-count check!!");
			maxAttempts = DEFAULT_MAX_ATTEMPTS;
		}
	
		
		for (int i = 1; i <= maxAttempts; i++) {
    		try {
    			PushLog.d(TAG, "Attempt registerServiceAndUser#" + i + " to register");
    		    
    			// The key is obtained inside the loop, so an auth-key failure is retried like a
    			// network failure and is finally reported as "600", not "400".
    			mAuthKey = getAuthKey2(context, psInfo.getCuid(), psInfo.getPsid(), receiverServerUrl, psInfo.getPnsid());
    					
    			Map<String, String> params = new HashMap<String, String>();
    			params.put("AUTHKEY", mAuthKey);
    			params.put("APP_ID", psInfo.getAppId());
    			params.put("DEVICE_ID", psInfo.getDeviceId());
    			params.put("DEVICE_TYPE", psInfo.getDeviceType());
    			params.put("PNSID", psInfo.getPnsid());
    			params.put("PSID", psInfo.getPsid());
    			params.put("PHONENUM", psInfo.getPhoneNum());
    			try {
    				// CNAME and CUID are sent URL-encoded as UTF-8. If encoding throws, for
    				// example on a null value, the raw values are sent instead.
    				params.put("CNAME", URLEncoder.encode(psInfo.getCname(), "utf-8"));
    				params.put("CUID", URLEncoder.encode(psInfo.getCuid(), "utf-8"));
    			} catch (Exception e) {
    				params.put("CNAME", psInfo.getCname());
    				params.put("CUID", psInfo.getCuid());
    			}
    			
    			PushNetworkManager mNetworkManager = new PushNetworkManager();
    			int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
    			mNetworkManager.setTimeout(timeout);
    			String resStr = mNetworkManager.post(regServiceUrl, params, context);
    			// Throws on a malformed response; the catch treats that as a failed attempt.
    			checkHeader(resStr, resultMap);   
    			PushLog.d(TAG, "#### regServiceAndUser: 푸쉬서비스 등록 and 사용자 등록 요청 응답값:"+resStr);
           	
    	        
            	// json 파싱
    	        JsonObject jsonRoot = new JsonParser().parse(resStr).getAsJsonObject();
    	        JsonObject jsonHead = jsonRoot.getAsJsonObject("HEADER");
    	        JsonArray jsonBody = jsonRoot.getAsJsonArray("BODY");
    	        if(jsonHead.get("RESULT_CODE").getAsString().trim().equals("0000")) {
    	        	JsonObject jsonBodyObj = jsonBody.get(0).getAsJsonObject();  
    	        	String receiverAuthKey = jsonBodyObj.get("AUTHKEY").getAsString();
    	        	String psid = jsonBodyObj.get("PSID").getAsString();
    	        	DateUtils dateUtil = new DateUtils();
	            	// The PSID handling mirrors regPushService: GCM stores psInfo's PSID, and UPNS
	            	// stores the server's PSID. For UPNS it also decides whether to start or
	            	// reconnect from the old PSID and URL. The cached auth key is not cleared
	            	// afterwards.
	            	if(psInfo.getPnsid().equals("GCM")) {
	            		PushUtils.setStringToStorage("GCM_PSID", psInfo.getPsid(), context);
	            		PushUtils.setStringToStorage(PushConstants.KEY_GCM_UPDATEDATE,dateUtil.getCurrentTime2().substring(0,8), context); //나중을 위해서 등록 날짜를 저장함
	            	} else if (PushUtils.isUpns(psInfo.getPnsid())) {
						String oldPsid = PushUtils.getStringFromStorage("UPNS_PSID", context.getApplicationContext(), null); 
	            		
						// 새 PSID 저장
						PushUtils.setStringToStorage("UPNS_PSID", psid, context.getApplicationContext());
		            	PushUtils.setStringToStorage(PushConstants.KEY_UPNS_UPDATEDATE,dateUtil.getCurrentTime2().substring(0,8), context); //나중을 위해서 등록 날짜를 저장함
	            		
		            	String upns_ip = null;
		            	String upns_port = null;
		            	if (jsonBodyObj.has("UPNSIP")) {
		            		upns_ip = jsonBodyObj.get("UPNSIP").getAsString();
		            	}
		            	if (jsonBodyObj.has("PORT")) {
		            		upns_port = jsonBodyObj.get("PORT").getAsString();
		            	}
		            	
		            	String pre_upns_ip = null;
		            	String pre_upns_port = null;
		            	if (jsonBodyObj.has("PRE_UPNSIP")) {
		            		pre_upns_ip = jsonBodyObj.get("PRE_UPNSIP").getAsString();
		            	}
		            	if (jsonBodyObj.has("PRE_PORT")) {
		            		pre_upns_port = jsonBodyObj.get("PRE_PORT").getAsString();
		            	}
		            	
		            	PushLog.i("UPNS IP", "upnServerUrl "+ "tcp://"+ upns_ip + ":" + upns_port);
		            	// Unlike regPushService, oldUrl is read before the prefix is stripped. The
		            	// start-or-reconnect order is the same.
		            	if (upns_ip != null && upns_port != null) {
		            		String oldUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
		            		upns_ip = upns_ip.replaceAll("tcp://", "");
		            		upns_ip = upns_ip.replaceAll("tcp//", "");
		            		String newUrl = "tcp://" + upns_ip + ":" + upns_port;
		            		PushUtils.setStringToStorage("UPNS_SERVER_URL", newUrl, context);
		            		
		            		String prevUpnsUrl = "tcp://" + pre_upns_ip + ":" + pre_upns_port;
		            		
		            		if (TextUtils.isEmpty(oldUrl)) {
		            			PushLog.e("UPNS IP", "#### call startPushService");
		            			PushManager.getInstance().startPushService(context);
		            		} else if (!TextUtils.isEmpty(oldPsid) && !oldPsid.equals(psid)) {
		            			PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
		    					UPNSService.actionReconnect(context, "CHANGED_PSID", prevUpnsUrl);
		    				} else if (!oldUrl.equals(newUrl)) {
		    					PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
		    					UPNSService.actionReconnect(context, "CHANGED_UPNS_URL", prevUpnsUrl);
			            	} else {
			            		PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
			            		UPNSService.actionReconnect(context, "RECONNECT_IF_NECESSARY", prevUpnsUrl);
			            	}
		            	}
	            	}
	            	
	            	// 푸시타입이 ALL이면 GCM이 아닌 경우에만 CUID를 저장한다.
	            	if (PushManager.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("ALL")) {
		            	// With push type "ALL", a GCM registration leaves the stored CUID alone,
		            	// so only the UPNS path records it.
		            	if(!psInfo.getPnsid().equals("GCM")) {
		    	            PushUtils.setStringToStorage("CUID", psInfo.getCuid(), context.getApplicationContext());
		    	        }
	            	} else {
	            		// For any other push type, the CUID is stored on every successful
	            		// registration.
	            		PushUtils.setStringToStorage("CUID", psInfo.getCuid(), context.getApplicationContext());
	            	}
            	
	            	PushLog.d(TAG, "#### regServiceAndUser: 정상등록 등록아이디:"+psInfo.getCuid());
	            	
	            	resultMap.put("RESULT_CODE", "200");
		    		resultMap.put("RESULT_MSG", "SUCCESS");
		    		
		    		// The AUTHKEY entry is present only when the server returned a non-empty key.
		    		if (!TextUtils.isEmpty(receiverAuthKey)) {
		    			resultMap.put("AUTHKEY", receiverAuthKey); 
		    		}
	            	
    	        } else {
    	        	PushLog.d(TAG, "#### regServiceAndUser: 등록 실패 등록아이디:"+psInfo.getCuid());
    	        	
    	        	resultMap.put("RESULT_CODE", jsonHead.get("RESULT_CODE").getAsString());
    	        	resultMap.put("RESULT_MSG", jsonHead.get("RESULT_BODY").toString()); 
    	        }
    	        // Ends the loop after any parsed response, as in regPushService.
    	        break;
    		} catch (IllegalArgumentException e) {
                // An IllegalArgumentException ends the loop immediately with "600", without
                // waiting or retrying.
                e.printStackTrace();
                
                resultMap.put("RESULT_CODE", "600");
				resultMap.put("RESULT_MSG", "사용자 등록 내부 오류 발생: " + e.getMessage());
                
                break;
            } catch (Exception e) {
            	e.printStackTrace();
    			// The final attempt reports the exception message as "600".
    			if (i == maxAttempts) {
    				resultMap.put("RESULT_CODE", "600");
    				resultMap.put("RESULT_MSG", "사용자 등록 내부 오류 발생: " + e.getMessage());

    	    		break;
    			}
    			try {
    				Thread.sleep(backoff);
    			} catch (InterruptedException e1) {
    				Thread.currentThread().interrupt();
    				resultMap.put("RESULT_CODE", "600");
    				resultMap.put("RESULT_MSG", "사용자 등록 내부 오류 발생");
    			}
    			
    			// Doubling is capped at 120000 ms. For example, 2500 ms grows to 5000, 10000,
    			// 20000, 40000, 80000 and then 120000 instead of 160000.
    			backoff *= 2;
    			if (backoff >= MAX_BACKOFF_MILLI_SECONDS) {
    				backoff = MAX_BACKOFF_MILLI_SECONDS;
    			}
    		}   
    	}	
		return resultMap;
	}
	
	/**
	 * Parses jsonString and copies the trimmed HEADER.RESULT_CODE into resultMap, mapping "0000"
	 * to "200". RESULT_MSG is never touched. A response that is not a JSON object with that field
	 * throws to the caller.
	 */
	private void checkHeader(String jsonString, Map<String, String> resultMap) {
		
		// json 파싱
        JsonObject jsonRoot = new JsonParser().parse(jsonString).getAsJsonObject();
        JsonObject jsonHead = jsonRoot.getAsJsonObject("HEADER");
        String resultCode = jsonHead.get("RESULT_CODE").getAsString().trim();
		resultMap.put("RESULT_CODE", jsonHead.get("RESULT_CODE").getAsString().trim());
		
		if (resultCode.equals("0000")) {
			resultMap.put("RESULT_CODE", "200");
		}
	}
	
	/**
	 * 푸시 서비스 해제
	 * @param context 
	 */
	private Map<String, String> unregPushService(Context context,  Object obj) {
		// Deletes the service registration at rcv_delete_service.ctl. On success it clears this
		// channel's stored PSID and update date, and also the stored CUID when the other channel
		// has no PSID either.
		PushServiceInfo psInfo = (PushServiceInfo)obj;
		
		String psid = psInfo.getPsid();
		// 외부에서 직접 psid를 설정하지 않은 경우
		if (TextUtils.isEmpty(psid)) {
			// With no PSID supplied, the channel's stored PSID is used: UPNS_PSID, replaced by
			// GCM_PSID for GCM.
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
			if (psInfo.getPnsid().equals("GCM")) {
				psid = PushUtils.getStringFromStorage("GCM_PSID", context);
			}
		}
		
		// A stored receiver URL takes precedence over psInfo's.
		String receiverServerUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL",context,psInfo.getReceivertServerUrl());
		
		String serverUrl = receiverServerUrl +"rcv_delete_service.ctl";
    
    	Map<String, String> resultMap = new HashMap<String, String>();
    	resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		
		try {
			// Auth failure returns "400" before any delete request.
			mAuthKey = getAuthKey(context, psInfo.getCuid(), psid, receiverServerUrl, psInfo.getPnsid());
		} catch (Exception e) {
			resultMap.put("RESULT_CODE", "400");
       		resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return resultMap;
		}

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey);
			params.put("PSID", psid);
			params.put("APP_ID", psInfo.getAppId());
			params.put("CUID", psInfo.getCuid());
			params.put("DEVICE_ID", psInfo.getDeviceId());
			// DEVICE_TYPE is always "A" here, whatever psInfo holds.
			params.put("DEVICE_TYPE", "A");
			params.put("PNSID", psInfo.getPnsid());
			params.put("PHONENUM", psInfo.getPhoneNum());
			
			PushNetworkManager mNetworkManager = new PushNetworkManager();
			int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
			mNetworkManager.setTimeout(timeout);
			String returnStr = mNetworkManager.post(serverUrl, params, context);
			
			checkHeader(returnStr, resultMap);
            
            // json 파싱
	        JsonObject jsonRoot = new JsonParser().parse(returnStr).getAsJsonObject();
	        JsonObject jsonHead = jsonRoot.getAsJsonObject("HEADER");
	        
	        if(jsonHead.get("RESULT_CODE").getAsString().trim().equals("0000")) {
            
            	// Local state is cleared only after the server confirmed "0000"; a server error
            	// leaves the stored PSID in place.
            	if(psInfo.getPnsid().equals("GCM")) {
	                // 초기화 시켜줌
	            	PushUtils.setStringToStorage(PushConstants.KEY_GCM_UPDATEDATE,PushConstants.INITIAL_UPDATEDATE, context);
	            	PushUtils.setStringToStorage("GCM_PSID", "", context);
	            	
	            	// UPNS에 PSID 등록 되어 있지 않다면 cuid 값 삭제한다.
	            	if(PushUtils.getStringFromStorage("UPNS_PSID", context).equals("")) {
	            		// The GCM registration is gone and UPNS has no PSID, so no channel remains
	            		// and the CUID is cleared.
	            		PushUtils.setStringToStorage("CUID", "", context);
	            	}
            	} else {
	            	// 초기화 시켜줌
            		PushUtils.setStringToStorage(PushConstants.KEY_UPNS_UPDATEDATE, PushConstants.INITIAL_UPDATEDATE, context);
            		PushUtils.setStringToStorage("UPNS_PSID", "", context);
	        		// GCM에 PSID 등록 되어 있지 않다면 cuid 값 삭제한다.
	        		if(PushUtils.getStringFromStorage("GCM_PSID", context).equals("")) {
	            		// Mirror of the GCM branch: the CUID is cleared only when GCM also has no
	            		// PSID.
	            		PushUtils.setStringToStorage("CUID", "", context);
	            	}
            	}
	        } else {
	        	resultMap.put("RESULT_CODE", jsonHead.get("RESULT_CODE").getAsString());
	    		resultMap.put("RESULT_MSG", jsonHead.get("RESULT_BODY").toString()); 
	        }
		 
		} catch (IOException e) {
			resultMap.put("RESULT_CODE", "300");
			resultMap.put("RESULT_MSG", e.getMessage()); 
		} catch (Exception e) {
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", e.getMessage()); 
		}
		
		return resultMap;
	} 
	

	
	/**
	 * 사용자 등록  
	 * @param context 
	 */
	private Map<String, String> regPushUser(Context context,  Object obj) {
		// Registers the user (CUID) against the device's PSID at rcv_register_user.ctl. On success
		// it stores the CUID and stamps both channels' update dates; on a server error it resets
		// both dates.
		PushServiceInfo psInfo = (PushServiceInfo)obj;
		
		String psid = psInfo.getPsid();
		// 외부에서 직접 psid를 설정하지 않은 경우
		if (TextUtils.isEmpty(psid)) {
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context.getApplicationContext());
			if (psInfo.getPnsid().equals("GCM")) {
				psid = PushUtils.getStringFromStorage("GCM_PSID", context.getApplicationContext());
			}
		}
		
		String receiverServerUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL",context,psInfo.getReceivertServerUrl());
		String serverUrl = receiverServerUrl +"rcv_register_user.ctl";

    	
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		
		try {
			// The key is requested with the resolved PSID, so a device without any PSID asks as
			// "TMP0GUEST".
			mAuthKey = getAuthKey(context, psInfo.getCuid(), psid, receiverServerUrl, psInfo.getPnsid());
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "400");
			resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return resultMap;
		}
			
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("AUTHKEY", mAuthKey);
		params.put("PSID", psid);
		params.put("APP_ID", psInfo.getAppId());
		params.put("DEVICE_ID", psInfo.getDeviceId());
		params.put("DEVICE_TYPE", psInfo.getDeviceType());
		params.put("PNSID", psInfo.getPnsid());
		params.put("PHONENUM", psInfo.getPhoneNum());
		try {
			// Encoding failures, for example a null name, fall back to the raw values.
			params.put("CNAME", URLEncoder.encode(psInfo.getCname(), "utf-8"));
			params.put("CUID", URLEncoder.encode(psInfo.getCuid(), "utf-8"));
		} catch (Exception e) {
			params.put("CNAME", psInfo.getCname());
			params.put("CUID", psInfo.getCuid());
		}

		try {
			PushNetworkManager mNetworkManager = new PushNetworkManager();
			int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
			mNetworkManager.setTimeout(timeout);
			String receivedValue = mNetworkManager.post(serverUrl, params, context); // 서버와 연동함
			 
			checkHeader(receivedValue, resultMap);
			PushLog.d(TAG, "#### 사용자 등록:"+receivedValue);
            
            // json 파싱
	        JsonObject jsonRoot = new JsonParser().parse(receivedValue).getAsJsonObject();
	        JsonObject jsonHead = jsonRoot.getAsJsonObject("HEADER");
	        if(jsonHead.get("RESULT_CODE").getAsString().trim().equals("0000")) {
            	// 등록 성공하였으면 CUID 저장
	        	DateUtils dateUtil = new DateUtils();
        	
	        	//등록된 푸시타입에 따라 각각의 용도에 맞게 등록한다. Gcm이거나 all이 아닌경우
	            if (PushManager.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("ALL")) {
	            	// With push type "ALL", a GCM user registration does not overwrite the stored
	            	// CUID; for other push types the CUID is always stored.
	            	if(!psInfo.getPnsid().equals("GCM")) {
		                PushUtils.setStringToStorage("CUID", psInfo.getCuid(), context);				        
		            } 
	            } else {
	            	PushUtils.setStringToStorage("CUID", psInfo.getCuid(), context);				        
	            }
	            
	            
				// Both channels' dates are stamped, whichever channel registered the user.
				PushUtils.setStringToStorage(PushConstants.KEY_GCM_UPDATEDATE,dateUtil.getCurrentTime2().substring(0,8), context); //나중을 위해서 등록 날짜를 저장함
            	
            	PushUtils.setStringToStorage(PushConstants.KEY_UPNS_UPDATEDATE,dateUtil.getCurrentTime2().substring(0,8), context); //나중을 위해서 등록 날짜를 저장함
            	
	        } else {
	        	resultMap.put("RESULT_CODE", jsonHead.get("RESULT_CODE").getAsString());
	        	resultMap.put("RESULT_MSG", jsonHead.get("RESULT_BODY").toString()); 
	        	// 등록 날짜 초기화
            	PushUtils.setStringToStorage(PushConstants.KEY_GCM_UPDATEDATE,PushConstants.INITIAL_UPDATEDATE, context);
            	// A failed user registration resets both update dates to
            	// PushConstants.INITIAL_UPDATEDATE.
            	PushUtils.setStringToStorage(PushConstants.KEY_UPNS_UPDATEDATE,PushConstants.INITIAL_UPDATEDATE, context);
	        }
		 
		} catch (IOException e) {
			resultMap.put("RESULT_CODE", "300");
			resultMap.put("RESULT_MSG", e.getMessage()); 
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", e.getMessage()); 
		}
		
		return resultMap;
	} 

	/**
	 * 사용자 등록 해제 
	 * @param context
	 */
	private Map<String, String> unregPushUser(Context context, Object obj) {
		// Unregisters the user by posting to rcv_register_user.ctl with CUID "GUEST" and an empty
		// phone number and group, which re-registers the device as a guest. On success the stored
		// CUID becomes "GUEST".
		PushServiceInfo psInfo = (PushServiceInfo)obj;
		
		String psid = psInfo.getPsid();
		
		// 외부에서 직접 psid를 설정하지 않은 경우
		if (TextUtils.isEmpty(psid)) {
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
			if (psInfo.getPnsid().equals("GCM")) {
				psid = PushUtils.getStringFromStorage("GCM_PSID", context);
			}
		}
		

    	// The URL comes from psInfo directly, not from the stored receiver URL.
    	String serverUrl = psInfo.getReceivertServerUrl() + "rcv_register_user.ctl";
	
    	Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		
		try {
			mAuthKey = getAuthKey(context, psInfo.getCuid(), psid, psInfo.getReceivertServerUrl(), psInfo.getPnsid());
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "400");
			resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return resultMap;
		}
		
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey);
			params.put("PSID", psid);
			params.put("APP_ID", psInfo.getAppId());
			// The real CUID is used only for the auth-key request; the server is told the device
			// now belongs to "GUEST".
			params.put("CUID", "GUEST");
			params.put("DEVICE_ID", psInfo.getDeviceId());
			params.put("DEVICE_TYPE", psInfo.getDeviceType());
			params.put("PNSID", psInfo.getPnsid());
			params.put("PHONENUM", ""); // 미가입 단말 등록을 위하여 "" 넣음
			params.put("GROUPSEQ", "");
			
			PushNetworkManager mNetworkManager = new PushNetworkManager();
			int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
			mNetworkManager.setTimeout(timeout);
			String	receivedValue = mNetworkManager.post(serverUrl, params, context); // 서버와 연동함
 	
			 
			checkHeader(receivedValue, resultMap);
            
            // json 파싱
	        JsonObject jsonRoot = new JsonParser().parse(receivedValue).getAsJsonObject();
	        JsonObject jsonHead = jsonRoot.getAsJsonObject("HEADER");

	        if(jsonHead.get("RESULT_CODE").getAsString().trim().equals("0000")) {
            	// 등록 성공하였으면 CUID 초기화해줌
	        	DateUtils dateUtil = new DateUtils();
        	
            	// Both update dates are stamped, as after a user registration.
            	PushUtils.setStringToStorage("CUID", "GUEST", context);
            	
            	PushUtils.setStringToStorage(PushConstants.KEY_GCM_UPDATEDATE,dateUtil.getCurrentTime2().substring(0,8), context); //나중을 위해서 등록 날짜를 저장함
            	PushUtils.setStringToStorage(PushConstants.KEY_UPNS_UPDATEDATE,dateUtil.getCurrentTime2().substring(0,8), context); //나중을 위해서 등록 날짜를 저장함
            	
	        } else {
	        	resultMap.put("RESULT_CODE", jsonHead.get("RESULT_CODE").getAsString().trim());
	        	resultMap.put("RESULT_MSG", jsonHead.get("RESULT_BODY").toString()); 
	        }
		    PushLog.d(TAG, "########## unreg user success.");
		} catch (IOException e) {
			resultMap.put("RESULT_CODE", "300");
			resultMap.put("RESULT_MSG", e.getMessage()); 
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", e.getMessage()); 
		}
 
		
		return resultMap;
		
	}

	/**
	 * 메시지  수신확인
	 * @param context
	 */
	private Map<String, String> sentMsgAck(Context context, Object obj) {
		// Sends a delivery acknowledgement to rcv_register_sent_ack.ctl without an auth key. Only
		// RESULT_CODE reflects the server header, so RESULT_MSG stays "SUCCESS" unless an
		// exception occurs.
		ReadMessageInfo msgInfo = (ReadMessageInfo)obj;  
		String receiverServerUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL",context,msgInfo.getReceivertServerUrl());
		String serverUrl = receiverServerUrl +"rcv_register_sent_ack.ctl";
    	
			
		
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("SEQNO", msgInfo.getSeqNo());
		params.put("CUID", msgInfo.getCuid());
		params.put("APP_ID", msgInfo.getAppId());
		params.put("PSID", msgInfo.getPsid());
		params.put("PNSID", msgInfo.getPnsid());
		params.put("SENDDATE", msgInfo.getSendDate());
		params.put("SENDERCODE", msgInfo.getSenderCode());
		params.put("STATUS_KIND", msgInfo.getStatus());
		params.put("DB_IN", msgInfo.getDbIn());
		params.put("DEVICE_ID", PushUtils.getDeviceId(context));
		
		try {
			// No timeout is set here, so PushNetworkManager's default applies, unlike the other
			// requests.
			PushNetworkManager mNetworkManager = new PushNetworkManager();
			String returnStr = mNetworkManager.post(serverUrl, params, context);
			checkHeader(returnStr, resultMap);
			
			PushLog.d(TAG, "###수신확인 응답: " + returnStr);

		} catch (IOException e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "300");
			resultMap.put("RESULT_MSG", e.getMessage()); 
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", "수신 확인 오류 발생"); 
		}		
		
		return resultMap;
		
	}
	
	/**
	 * 서버에 읽음  확인 실시 
	 * @param context 
	 */
	private Map<String, String> readMsgAck(Context context, Object obj) {
		// Sends a read acknowledgement, including badge number and push key, to
		// rcv_register_send_result.ctl without an auth key. Only RESULT_CODE follows the server
		// header.
		ReadMessageInfo msgInfo = (ReadMessageInfo)obj;  
		String receiverServerUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL",context,msgInfo.getReceivertServerUrl());
		String serverUrl = receiverServerUrl +"rcv_register_send_result.ctl";
    	
    	Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("SEQNO", msgInfo.getSeqNo());
		params.put("CUID", msgInfo.getCuid());
		params.put("APP_ID", msgInfo.getAppId());
		params.put("PSID", msgInfo.getPsid());
		params.put("PNSID", msgInfo.getPnsid());
		params.put("SENDDATE", msgInfo.getSendDate());
		params.put("SENDERCODE", msgInfo.getSenderCode());
		params.put("MESSAGEUNIQUEKEY", msgInfo.getMsgUniqueKey());
		params.put("STATUS_KIND", msgInfo.getStatus());
		params.put("DB_IN", msgInfo.getDbIn());
		params.put("DEVICE_ID", PushUtils.getDeviceId(context));
		params.put("BADGENO", msgInfo.getBadgeNo());
		params.put("KEY_PUSH_KEY", msgInfo.getPushKey());
		
		try {
			PushNetworkManager mNetworkManager = new PushNetworkManager();
			int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
			mNetworkManager.setTimeout(timeout);
			String returnStr = mNetworkManager.post(serverUrl, params, context);
			
			checkHeader(returnStr, resultMap);
		
		} catch (IOException e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "300");
			resultMap.put("RESULT_MSG", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", "읽음 확인 오류 발생");
		}

		return resultMap;
		
	}

	/**
	 * 메시지 전송
	 * @param context
	 */
	private Map<String, String> sendMsg(Context context, Object obj) {
		// Posts a message for delivery to rcv_register_message.ctl. The sender's PSID falls back
		// to the stored PSID of the sender's channel, and the URL comes from sendMsgInfo.
		SendMessageInfo sendMsgInfo = (SendMessageInfo)obj;
		
		String serverUrl = sendMsgInfo.getReceivertServerUrl() + "rcv_register_message.ctl";
		
		
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		
		String psid = sendMsgInfo.getPsid();
    	// 외부에서 직접 psid를 설정하지 않은 경우
		if (TextUtils.isEmpty(psid)) {
			psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
			if (sendMsgInfo.getPnsid().equals("GCM")) {
				psid = PushUtils.getStringFromStorage("GCM_PSID", context);
			}
		}
		
		


		try {
			mAuthKey = getAuthKey(context, sendMsgInfo.getCuid(), psid, sendMsgInfo.getReceivertServerUrl(), sendMsgInfo.getPnsid());
		} catch (Exception e) {
			e.printStackTrace();
			// An auth-key failure here is reported as "600", not "400", so pushServiceTask does
			// not re-run this task.
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", e.getMessage()); 
			return resultMap;
		}
	    	
		
		try {
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey);
			params.put("CUID", sendMsgInfo.getCuid());
			params.put("PSID", psid);
			params.put("APP_ID", sendMsgInfo.getAppId());
			// The message body is URL-encoded as UTF-8; a null message throws and is reported as
			// "600".
			String encodeMessage = URLEncoder.encode(sendMsgInfo.getMessage(), "UTF-8");
			params.put("MESSAGE", encodeMessage);
			params.put("SOUNDFILE", sendMsgInfo.getSound());
			params.put("BADGENO", sendMsgInfo.getUseBadgeNo());
			params.put("PRIORITY", sendMsgInfo.getPriority());
			params.put("RESERVEDDATE", sendMsgInfo.getSendDate());
			params.put("TYPE", sendMsgInfo.getType());
			params.put("EXT", sendMsgInfo.getExt());
			params.put("SENDERCODE", sendMsgInfo.getSender());
			params.put("ISPUBLICPUSH", sendMsgInfo.getIsPublicPush());
			params.put("SERVICECODE", sendMsgInfo.getServiceCode());
			// Every message is stored server-side (DB_IN "Y") and addressed by CUID.
			params.put("DB_IN", "Y");
			params.put("TARGET", "CUID");
			
		
			PushNetworkManager mNetworkManager = new PushNetworkManager();
			int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
			mNetworkManager.setTimeout(timeout);
			String returnStr = mNetworkManager.post(serverUrl, params, context);
			
			checkHeader(returnStr, resultMap);
			PushLog.d(TAG, "###메세지 보내기: " + returnStr);
		
		} catch (IOException e) {
			resultMap.put("RESULT_CODE", "300");
			resultMap.put("RESULT_MSG", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", e.getMessage());
		}
		
		return resultMap;
		
	}
	
	/**
	 * 서버로 부터 서버 설정 받아옴
	 * @param context
	 */
	private Map<String, String> getConfigFromServer(final Context context) {
		// Fetches runtime settings from rcv_comm_configuration.ctl and applies them. It stores the
		// UPNS address, reconnect interval and keep-alive, and the stop flag and version.
		// Depending on what changed, it reconnects or stops UPNSService.
		String serverUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL",context) + "rcv_comm_configuration.ctl";
		String pushType = PushUtils.getStringFromStorage("API_TYPE",context);
		
		// Returning null makes onPostExecute report an empty map, which is how an unregistered
		// service is signalled.
		if(!PushUtils.isDoneRegisterService(context,pushType)){
			return null;
		}
		
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		
		String cuid = PushUtils.getStringFromStorage("CUID", context);
		
		if (TextUtils.isEmpty(cuid)) {
			cuid = "GUEST";
		}
		
		try{
			// The PSID and pnsid come from storage for the stored API_TYPE. The empty-type default
			// to "UPNS" is applied only after this call.
			mAuthKey = getAuthKey(context, cuid, 
					PushUtils.getStringFromStorage(pushType.equals("GCM")?"GCM_PSID":"UPNS_PSID", context), 
					PushUtils.getStringFromStorage("RECEIVER_SERVER_URL",context),
					pushType);
		} catch(Exception e){
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "400");
			resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return resultMap;
		}
		
		// An empty API_TYPE is sent as "UPNS" and selects UPNS_PSID.
		if (TextUtils.isEmpty(pushType))  pushType = "UPNS";
		Map<String, String> params = new HashMap<String, String>();
		params.put("AUTHKEY", mAuthKey);	
		params.put("PNSID", pushType);
		params.put("PSID", PushUtils.getStringFromStorage(pushType.equals("GCM")?"GCM_PSID":"UPNS_PSID", context));
		params.put("DEVICE_ID", PushUtils.getDeviceId(context));
		params.put("APP_ID", PushUtils.getAppId(context));


		try {
			PushNetworkManager mNetworkManager = new PushNetworkManager();
			int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
			mNetworkManager.setTimeout(timeout);
			String returnStr = mNetworkManager.post(serverUrl, params, context);

			checkHeader(returnStr, resultMap);
			
           
            // json 파싱
	        JsonObject jsonRoot = new JsonParser().parse(returnStr).getAsJsonObject();
	        JsonObject jsonHead = jsonRoot.getAsJsonObject("HEADER");
	        // Here BODY is a JSON object, not the array used by the registration endpoints.
	        JsonObject jsonBody = jsonRoot.getAsJsonObject("BODY");
	        	        
	        if(jsonHead.get("RESULT_CODE").getAsString().trim().equals("0000")) {
	        	
	        	// The app's versionName is the default for VERSION when the server sends none.
	        	PackageInfo ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);  
				String cvsVersion = ver.versionName;
	        	
            	// RECONNECT_PERIOD, KEEPALIVE_PERIOD and SERVICE_STOP are required. If one is
            	// missing, the exception is printed and reported as "600".
            	final long RECONNECT_PERIOD = jsonBody.get("RECONNECT_PERIOD").getAsLong();
            	final long KEEPALIVE_PERIOD = jsonBody.get("KEEPALIVE_PERIOD").getAsLong();
            	final String SERVICE_STOP = jsonBody.get("SERVICE_STOP").getAsString();
            	
            	// A server-supplied VERSION replaces the app version before it is stored.
            	if (jsonBody.has("VERSION")) {
            		cvsVersion = jsonBody.get("VERSION").getAsString();
            	}
            	
            	String upns_ip = null;
            	String upns_port = null;
            	if (jsonBody.has("CONNECT_IP")) {
            		upns_ip = jsonBody.get("CONNECT_IP").getAsString();
            	}
            	if (jsonBody.has("CONNECT_PORT")) {
            		upns_port = jsonBody.get("CONNECT_PORT").getAsString();
            	}
            	
            	PushLog.i("UPNS IP", "tcp://" + upns_ip + ":" + upns_port);
            	// The stored UPNS URL is replaced only when both CONNECT_IP and CONNECT_PORT are
            	// present.
            	if (upns_ip != null && upns_port != null) {
            		PushUtils.setStringToStorage("UPNS_SERVER_URL", "tcp://" + upns_ip + ":" + upns_port, context);
            	}

        		boolean isStart = false;
            	// KEEPALIVE_PERIOD is multiplied by 60 and then capped at 60000. For example, 5
            	// gives 300, and 2000 gives 120000, which is capped to 60000.
            	final long KEEPALIVE_TIME = KEEPALIVE_PERIOD * 60;
            
            	long oldKeepAliveTime = PushUtils.getMqttKeepAliveTime(context);
            	long keepAliveTime;
            	// The reconnect interval is RECONNECT_PERIOD × 60 × 1000; for example, 3 stores
            	// 180000.
            	PushUtils.setLastConnInterval( (RECONNECT_PERIOD*60*1000) ,context);
            	
            	if( KEEPALIVE_TIME > 60000 ) {
        			keepAliveTime = 60000;
            	}else{
            		keepAliveTime = KEEPALIVE_TIME;
            	}
            	
            	
            	// 최초설정 시간이거나 기존 설정시간과 다를 경우 SET (MS)
            	PushUtils.setMqttKeepAliveTime( keepAliveTime ,context);
        		// A changed keep-alive triggers a reconnect. When UPNSService's connect task is
        		// RUNNING, the reconnect is skipped, but isStart is still set.
        		if (keepAliveTime != oldKeepAliveTime) {
        			 
        			//connect 처리 중에 들어왔을 경우 pass
        			if (UPNSService.mConnectTask == null || UPNSService.mConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
        				PushLog.d(TAG, "########## [getConfigFromServer] Reconnect");
        				UPNSService.actionReconnect(context);
        			}
        			
        			isStart = true;
        		}
        		
        		PushUtils.setStringToStorage("VERSION", cvsVersion, context);
        		
        		// Only the exact value "Y" stops the service, and only while no connect task is
        		// RUNNING. Any other value clears the stop flag.
        		if (TextUtils.equals(SERVICE_STOP, "Y")) {
        			PushUtils.setBoolToStorage("UPNS_STOP", true, context);
        			
        			// UPNS 및 SVC 프로세스 종료
        			if (UPNSService.mConnectTask == null || UPNSService.mConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
        				PushLog.d(TAG, "########## [getConfigFromServer] STOP");
        				UPNSService.actionStop(context);
        			}
        			
        		} else {
        			PushUtils.setBoolToStorage("UPNS_STOP", false, context);
        		}
        		
        		// upns remote 설정 정보 수신 후 재시작 인 경우 한번은 경신처리
        		if (!isStart && !PushUtils.getBoolFromStorage("UPNS_CONFIG", context)) {
        			//connect 처리 중에 들어왔을 경우 pass
        			if (UPNSService.mConnectTask == null || UPNSService.mConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
        				// The one-off refresh happens only when UPNS_CONFIG was not yet set and
        				// the keep-alive branch did not already reconnect.
        				PushLog.d(TAG, "########## [getConfigFromServer] Reconnect");
        				UPNSService.actionReconnect(context);
        			}
        		}
        		// Once set, later config fetches reconnect only on a keep-alive change for as long
        		// as this flag stays true.
        		PushUtils.setBoolToStorage("UPNS_CONFIG", true, context);
            	
	        } else {
	        	resultMap.put("RESULT_CODE", jsonHead.get("RESULT_CODE").getAsString().trim());
	        	resultMap.put("RESULT_MSG", jsonHead.get("RESULT_BODY").toString()); 
	        }
	        
	        PushLog.d(TAG, "########## get server config!");
			
		} catch ( Exception e ) {
			
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", e.getMessage());
		}		
		
		return resultMap;
	}
	


	/**
	 * UPNS 서버 재할당을 요청하여 host 정보를 갱신함. 
	 * @param context
	 */
	private Map<String, String> reAllocateUpns(final Context context) {
		
		// Asks reAllocateUpns.ctl for a UPNS host and port, sending the currently stored ones, and
		// saves the answer when both are non-empty. Any failure after the auth key, including I/O,
		// is reported as "600" with a fixed message.
		String serverUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL",context) + "reAllocateUpns.ctl";
		String pushType = PushUtils.getStringFromStorage("API_TYPE",context);
		
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		
		String cuid = PushUtils.getStringFromStorage("CUID", context);
		
		if (TextUtils.isEmpty(cuid)) {
			cuid = "GUEST";
		}
		
		// The default is applied before the key request, so an empty API_TYPE is treated as UPNS
		// throughout.
		if (TextUtils.isEmpty(pushType)) {
			pushType = "UPNS";
		}
		
		try {
			mAuthKey = getAuthKey(context, cuid, 
					PushUtils.getStringFromStorage((pushType.equals("GCM")?"GCM_PSID":"UPNS_PSID"), context), 
					PushUtils.getStringFromStorage(("RECEIVER_SERVER_URL"),context), 
					pushType);
		} catch (Exception e) {
			e.printStackTrace();
			
			resultMap.put("RESULT_CODE", "400");
       		resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return resultMap;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("AUTHKEY", mAuthKey);
		params.put("APP_ID", PushUtils.getAppId(context));
		params.put("DEVICE_ID", PushUtils.getDeviceId(context));
		params.put("PNSID", pushType);
		
		// 저장된 UPNS 서버 주소가 예상과 다른 형식이어도 요청이 가능하도록 예외를 처리한다.
		params.put("UPNSIP", "");
		// Empty UPNSIP and PORT are sent when no URL is stored or it cannot be split.
		params.put("PORT", "");
		try {
			String upnsServerUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context);
			if (!TextUtils.isEmpty(upnsServerUrl)) {
				upnsServerUrl = upnsServerUrl.replaceAll("tcp://", "");
				upnsServerUrl = upnsServerUrl.replaceAll("tcp//", "");
				String infos[] = upnsServerUrl.split(":");
				
				params.put("UPNSIP", infos[0]);
				if (infos.length > 1)
					params.put("PORT", infos[1]);
			} 
		} catch (Exception e) {
			PushLog.e(TAG, e.getMessage());
			params.put("UPNSIP", "");
			params.put("PORT", "");
		}
		
		try {
			PushNetworkManager mNetworkManager = new PushNetworkManager();
			int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
			mNetworkManager.setTimeout(timeout);
			String returnStr = mNetworkManager.post(serverUrl, params, context);

			checkHeader(returnStr, resultMap);
			
            
            // json 파싱
	        JsonObject jsonRoot = new JsonParser().parse(returnStr).getAsJsonObject();
	        JsonObject jsonHead = jsonRoot.getAsJsonObject("HEADER");
	        JsonObject jsonBody = jsonRoot.getAsJsonObject("BODY");
	        	        
	        if(jsonHead.get("RESULT_CODE").getAsString().trim().equals("0000")) {
            	String upns_ip = null;
            	String upns_port = null;
            	if (jsonBody.has("UPNSIP")) {
            		upns_ip = jsonBody.get("UPNSIP").getAsString();
            	}
            	if (jsonBody.has("PORT")) {
            		upns_port = jsonBody.get("PORT").getAsString();
            	}
            	
            	PushLog.i("UPNS IP", "tcp://" + upns_ip + ":" + upns_port);
            	// A response missing either value keeps the old stored URL while still reporting
            	// success.
            	if (!TextUtils.isEmpty(upns_ip) && !TextUtils.isEmpty(upns_port)) {
            		PushUtils.setStringToStorage("UPNS_SERVER_URL", "tcp://" + upns_ip + ":" + upns_port, context);
            	}

	        } else {
	        	resultMap.put("RESULT_CODE", jsonHead.get("RESULT_CODE").getAsString().trim());
	        	resultMap.put("RESULT_MSG", jsonHead.get("RESULT_BODY").toString()); 
	        }
	        
	        
			
		} catch ( Exception e ) {
			
			e.printStackTrace();
			
			resultMap.put("RESULT_CODE", "600");
       		resultMap.put("RESULT_MSG", "서버 재할당 요청 오류");
		}		
		
		return resultMap;
	}
	
	/**
	 * 그룹 메시지  등록 
	 * @param context 
	 */
	private Map<String, String> regGroup(Context context, Object obj) {

		// Adds the stored user to the group named by obj at rcv_register_usergroup_user.ctl. Only
		// RESULT_CODE follows the server header. CUID, PSID and pnsid all come from storage.
		String groupName = (String)obj;
		String receiverServerUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL",context,"");
		String serverUrl = receiverServerUrl +"rcv_register_usergroup_user.ctl";
    	
    	Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		
		String pnsid = PushUtils.getStringFromStorage("API_TYPE",context);
		// The pnsid comes from the stored API_TYPE and selects the matching stored PSID.
		String psid = PushUtils.getStringFromStorage(pnsid.equals("GCM")?"GCM_PSID":"UPNS_PSID",context);
		String cuid = PushUtils.getStringFromStorage("CUID",context);
		
		try {
			mAuthKey = getAuthKey(context, cuid, psid, receiverServerUrl, pnsid);
		} catch (Exception e) {
			resultMap.put("RESULT_CODE", "400");
       		resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return resultMap;
		}
		

		try {
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey);
			params.put("CUID", cuid);
			params.put("PSID", psid);
			// The group name passed as obj is sent as GROUPSEQ.
			params.put("GROUPSEQ", groupName);

			PushNetworkManager mNetworkManager = new PushNetworkManager();
			int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
			mNetworkManager.setTimeout(timeout);
			String returnStr = mNetworkManager.post(serverUrl, params, context);

			checkHeader(returnStr, resultMap);
		} catch (IOException e) {
			resultMap.put("RESULT_CODE", "300");
			resultMap.put("RESULT_MSG", e.getMessage()); 
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", "그룹 등록 오류가 발생"); 
		}
		
		return resultMap;
	} 
	
	/**
	 * 사용자 그룹 메시지 제거 
	 * @param context 
	 */
	private Map<String, String> unregGroup(Context context, Object obj) {

		// Removes the stored user from the group named by obj at rcv_delete_usergroup_user.ctl. It
		// resolves CUID, PSID and auth key as regGroup does.
		String groupName = (String)obj;
		String receiverServerUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL",context,"");
		String serverUrl = receiverServerUrl +"rcv_delete_usergroup_user.ctl";
    	
    	Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		
		String pnsid = PushUtils.getStringFromStorage("API_TYPE",context);
		String psid = PushUtils.getStringFromStorage(pnsid.equals("GCM")?"GCM_PSID":"UPNS_PSID",context);
		String cuid = PushUtils.getStringFromStorage("CUID",context);
		
		try {
			mAuthKey = getAuthKey(context, cuid, psid, receiverServerUrl, pnsid);
		} catch (Exception e) {
			resultMap.put("RESULT_CODE", "400");
       		resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
			return resultMap;
		}
		
		
		try {
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey);
			params.put("CUID", cuid);
			params.put("PSID", psid);
			params.put("GROUPSEQ", groupName);

			PushNetworkManager mNetworkManager = new PushNetworkManager();
			
			int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
			mNetworkManager.setTimeout(timeout);
			String returnStr = mNetworkManager.post(serverUrl, params, context);
			
			checkHeader(returnStr, resultMap);
		} catch (IOException e) {
			resultMap.put("RESULT_CODE", "300");
			resultMap.put("RESULT_MSG", e.getMessage()); 
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", "사용자 그룹 해제 오류 발생"); 
		}
		
		return resultMap;
		
		
	}
	

	/**
	 * Returns the key from the most recent request method that obtained one; it may be empty
	 * before any request.
	 */
	public String getAuthKey() {
		return this.mAuthKey;
	}
	
	public void setAuthKey(String mAuthKey) {
		this.mAuthKey = mAuthKey;
	}
	
	
	//뱃지번호 초기화
	private Map<String, String> initBadgeNo(Context context, Object obj){
		// Resets the server-side badge count via rcv_init_badgeNo.ctl. PNSID and BADGENO come from
		// the JSONObject in obj, defaulting to "" and "0" when absent. Any failure is reported as
		// "600".
		JSONObject bodyObj = (JSONObject)obj;
		
		String deviceID = PushUtils.getDeviceId(context);
		
		String pnsid = "";
		String badgeNo = "";
		try {
			// A JSONException leaves pnsid "" and badgeNo "", not the "0" default, because the
			// defaults apply only to absent keys.
			if(bodyObj.has("PNSID")) pnsid = bodyObj.getString("PNSID");
			else pnsid = "";
			
			if(bodyObj.has("BADGENO")) badgeNo = bodyObj.getString("BADGENO");
			else badgeNo = "0";
		
		} catch (JSONException e1) {
			
			e1.printStackTrace();
		}
		
		String receiverServerUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL",context,"");
		// An empty pnsid selects UPNS_PSID.
		String psid = PushUtils.getStringFromStorage(pnsid.equals("GCM")?"GCM_PSID":"UPNS_PSID",context);
		String cuid = PushUtils.getStringFromStorage("CUID",context);
		
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		
		try {
			mAuthKey = getAuthKey(context, cuid, psid, receiverServerUrl, pnsid);
		} catch (Exception e) {
			e.printStackTrace();
			// An auth-key failure is reported as "600", so no re-run follows.
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", e.getMessage()); 
			return resultMap;
		}
		
		
		try {
			String serverUrl = receiverServerUrl +"rcv_init_badgeNo.ctl";
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey);
			params.put("DEVICE_ID", deviceID);
			params.put("PNSID", pnsid);
			params.put("APP_ID", PushUtils.getAppId(context));
			params.put("BADGENO", badgeNo);
			params.put("PSID", psid);
			params.put("CUID", cuid);

			PushNetworkManager mNetworkManager = new PushNetworkManager();
			int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
			mNetworkManager.setTimeout(timeout);
			String returnStr = mNetworkManager.post(serverUrl, params, context);

			checkHeader(returnStr, resultMap);
			PushLog.d(TAG, "###badge count 초기화 : " + returnStr);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", e.getMessage()); 
		}
		return resultMap;
	}
	
	//app alive 요청
	private Map<String, String> reqAppAlive(Context context, Object obj){
		// Tells rcv_appAlive.ctl the app is alive, using PNSID from obj to choose the stored PSID;
		// any non-GCM value uses UPNS_PSID. Failures are reported as "600".
		JSONObject bodyObj = (JSONObject)obj;
		
		String deviceID = PushUtils.getDeviceId(context);
		
		String pnsid = "";
		try {
			if(bodyObj.has("PNSID")) pnsid = bodyObj.getString("PNSID");
			else pnsid = "";
		
		} catch (JSONException e1) {
			
			e1.printStackTrace();
		}
		
		String receiverServerUrl = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL",context,"");
		String cuid = PushUtils.getStringFromStorage("CUID",context);
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("RESULT_CODE", "200");
		resultMap.put("RESULT_MSG", "SUCCESS");
		
		String psid = "";
		if(pnsid.equals("GCM")){
			psid = PushUtils.getStringFromStorage("GCM_PSID",context);
		}else{
			psid = PushUtils.getStringFromStorage("UPNS_PSID",context);
		}
		
		try {
			mAuthKey = getAuthKey(context, cuid, psid, receiverServerUrl, pnsid);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", e.getMessage()); 
			return resultMap;
		}
		
		
		try {
			String serverUrl = receiverServerUrl +"rcv_appAlive.ctl";
			Map<String, String> params = new HashMap<String, String>();
			params.put("AUTHKEY", mAuthKey);
			params.put("APP_ID", PushUtils.getAppId(context));
			params.put("PSID", psid);
			params.put("CUID", cuid);
			params.put("DEVICE_ID", deviceID);
			params.put("PNSID", pnsid);
			
			PushNetworkManager mNetworkManager = new PushNetworkManager();
			
			int timeout = PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", context, 10000);
			mNetworkManager.setTimeout(timeout);
			
			String returnStr = mNetworkManager.post(serverUrl, params, context);

			checkHeader(returnStr, resultMap);
			PushLog.d(TAG, "### appalive result : " + returnStr);
		
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("RESULT_CODE", "600");
			resultMap.put("RESULT_MSG", e.getMessage()); 
		}
		return resultMap;
		
	}
	
	/**
	 * Public operations that concrete subclasses provide; each takes the kind of object the
	 * matching task case expects.
	 */
	public abstract void checkOnService(Context context, PushServiceInfo psInfo);
	public abstract void registService(Context context, PushServiceInfo psInfo);
	public abstract void registServiceAndUser(Context context, PushServiceInfo psInfo);
	public abstract void updatePushServiceDate(final Context context, PushServiceInfo psInfo);
	public abstract void unRegistService(Context context);
	public abstract void registPushUser(Context context, PushServiceInfo psInfo);
	public abstract void unregistPushUser(Context context, PushServiceInfo psInfo);
	public abstract void sendSentAck(Context context, ReadMessageInfo msgInfo);
	public abstract void sendReadAck(Context context, ReadMessageInfo msgInfo);
	public abstract void sendMessage(Context context, SendMessageInfo sendMsgInfo);
	public abstract void getServerConfig(Context context);
	public abstract void regGroup(Context context, String groupName);
	public abstract void unregGroup(Context context, String groupName);
	public abstract void initBadgeNo(Context context, JSONObject BadgeNoInfo);
	public abstract void reqAppAvlie(Context context, JSONObject aliveInfo);
	/**
	 * Receives each finished task's result map on the main thread. The map has RESULT_CODE and
	 * RESULT_MSG, plus AUTHKEY or ISREGISTER for some tasks, or is empty when no request produced
	 * a map.
	 */
	public abstract void taskCompleted(Map<String, String> resultMap);
	public abstract void getReconnectInfo(Context context);
}
