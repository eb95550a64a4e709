/*
 * Runs a sticky background service that lets client apps register and unregister for push
 * delivery, report certificate status, query registration state and acknowledge messages through a
 * binder interface. Most binder calls check the static certificate flag in DeviceUtil and whether
 * the library's UPNSService appears among running services before calling PushManager. onCreate
 * loads the certificate state, registers a receiver for the reconnection action, schedules a
 * one-minute restart alarm aimed at PASMainServiceReceiver and queues the delayed UPNS start. A
 * daily reconnection alarm starts when the first app registers or certification succeeds, and is
 * cancelled when the last app leaves, on decertification or on destroy.
 */
package com.evtavik.stbPush;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evtavik.stbPush.constant.Constant;
import com.evtavik.stbPush.data.IPASLog;
import com.evtavik.stbPush.manager.PushAgentActionManager;
import com.evtavik.stbPush.manager.PushAgentHandleManager;
import com.evtavik.stbPush.manager.PushAgentLogRegisterManager;
import com.evtavik.stbPush.manager.PushAgentRegistManager;
import com.evtavik.stbPush.manager.PushAgentStaticData;
import com.evtavik.stbPush.utils.DateUtil;
import com.evtavik.stbPush.utils.DeviceUtil;
import com.evtavik.stbPush.utils.FileUtil;
import com.evtavik.stbPush.utils.JsonUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import m.client.push.library.PushManager;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushLog;
import m.client.push.library.service.UPNSService;
import m.client.push.library.utils.PushUtils;

import org.json.JSONObject;

public class PASMainService extends Service implements IPASLog{
	private static final String TAG = PASMainService.class.getSimpleName();
	/**
	 * Set in onCreate; the alarm start methods use it without a null check, so they must not run
	 * before then.
	 */
	private AlarmManager am = null;
	/**
	 * Kept so the daily reconnection alarm can be cancelled; null when this instance has none
	 * scheduled.
	 */
	private PendingIntent mReconnPendingIntent = null;
	private PASBroadCastReceiver mPASReceiver = null;
    /**
     * Previous default handler, saved so the crash handler can pass the exception on after writing
     * its log.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    /**
     * Counts failed polls in retryAction; the timer thread reads and changes it and resets it at
     * 10.
     */
    private int retryCount = 0;
    /**
     * At most one retry timer is live, because retryAction cancels any earlier one before creating
     * a new one.
     */
    Timer timer;
    
	/**
	 * Remote calls arrive here; failures are reported back to client apps through sendActionToUI
	 * rather than thrown.
	 */
	private IUIAppToPushAgentService.Stub mBinder = new IUIAppToPushAgentService.Stub() {
		@Override
		public void registerPASCallback(IPushAgentServiceToUIApp action) throws RemoteException {
			if(action != null){
				PASDebugLog(TAG, "registerPASCallback");
				PushAgentActionManager.getInstance().getClientCallbackList().register(action);
			}else{
				PASDebugLog(TAG, "registerPASCallback - null");
			}	
		}

		@Override
		public void unregisterPASCallback(IPushAgentServiceToUIApp action) throws RemoteException {
			if(action != null){
				PASDebugLog(TAG, "unregisterPASCallback - null");
				PushAgentActionManager.getInstance().getClientCallbackList().unregister(action);
			}	
		}
		
		@Override
		public void registerPUSHService(String szAppPackageName, String szSTBID) throws RemoteException{
			boolean libServiceStatus = isServiceRunning();
			FileUtil.recordPASLog("libCallLog", "- szAppPackageName:"+szAppPackageName, "szSTBID:", szSTBID);
			FileUtil.recordPASLog("libCallLog", "registerPUSHService", "Certificate Status : "+DeviceUtil.isCertificated,"");
			// Registration goes ahead only when the device is certified and the library service is
			// running; otherwise the UI gets an error naming the failed check.
			if(DeviceUtil.isCertificated && libServiceStatus){
				if (szAppPackageName != null && !"".equals(szAppPackageName) && szSTBID != null && !"".equals(szSTBID)) {
					PASDebugLog(TAG,"registerPUSHService() - reg size : "+PushAgentRegistManager.getInstance().getAppRegSize());
					// The package is recorded before the server list is set up for this STB ID and
					// the register request is sent.
					PushAgentRegistManager.getInstance().addAppRegisterService(szAppPackageName);			
					PushManager.getInstance().initPushServer(getApplicationContext(), FileUtil.getPushServerList(szSTBID));
					JSONObject obj = JsonUtil.setRegisterPushServiceAUser(PASMainService.this, szSTBID);
					PASDebugLog(TAG,"###AGENT registerPUSHService - JSON Param : "+obj.toString());
					FileUtil.recordPASLog("libCallLog","registerServiceAndUser", "ContextId", obj.toString());
					PushManager.getInstance().registerServiceAndUser(PASMainService.this, obj);
					// A size of 1 after adding means the first registered app, so the daily alarm
					// starts then; a second app raising the size to 2 does not reschedule it.
					if(PushAgentRegistManager.getInstance().getAppRegSize() == 1){
						startReconnectAlarmService();
					}
					FileUtil.recordPASLog("libCallLog","registerPUSHService", szSTBID,"  success !!");
				} else {
					PASDebugLog(TAG,"registerPUSHService() - parameter error");
					PushAgentActionManager.getInstance().sendActionToUI("registerPUSHService","paremeter error", "파라미터를 체크하세요!");
				}
			}else{
				PASDebugLog(TAG,"registerPUSHService - certificated false");
				// Certification is tested first, so when both checks fail the error names the
				// certificate.
				if(DeviceUtil.isCertificated){
					PushAgentActionManager.getInstance().sendActionToUI("registerPUSHService","upns service error", "upns service 시작되지 않았습니다.");
				}else{
					PushAgentActionManager.getInstance().sendActionToUI("registerPUSHService","Certificated error","인증 되지 않은 셋탑입니다.");
				}
			}
		}

		@Override
		public void unregisterPUSHService(String szAppPackageName, String szSTBID) throws RemoteException{
			FileUtil.recordPASLog("libCallLog", "- szAppPackageName:"+szAppPackageName, "szSTBID:", szSTBID);
			FileUtil.recordPASLog("libCallLog", "unregisterPUSHService","Certificate Status : "+DeviceUtil.isCertificated,"");
			if(DeviceUtil.isCertificated){
				if (szAppPackageName != null && !"".equals(szAppPackageName) && szSTBID != null && !"".equals(szSTBID)) {
					PushAgentRegistManager.getInstance().removeAppRegisterService(szAppPackageName);
					// The daily alarm is cancelled only once no registered app remains, so
					// reconnection keeps running for the others.
					if(PushAgentRegistManager.getInstance().getAppRegSize() == 0){
						stopReconnectAlarmService();
					}
					// Success is reported to the UI without asking the push library to unregister.
					PushAgentActionManager.getInstance().sendActionToUI(".UNREG_PUSHSERVICE","{RESULT_MGS=SUCCESS, RESULT_CODE=200}","SUCCESS");
					FileUtil.recordPASLog("libCallLog","unregisterPUSHService", szSTBID,"  success");
				} else {
					PASDebugLog(TAG,"unregisterPUSHService() - parameter error");
					PushAgentActionManager.getInstance().sendActionToUI("unregisterPUSHService","paremeter error", "파라미터를 체크하세요!");
				}
			}else{
				PASDebugLog(TAG,"unregisterPUSHService - certificated false");
				if(DeviceUtil.isCertificated){
					PushAgentActionManager.getInstance().sendActionToUI("registerPUSHService","upns service error", "upns service 시작되지 않았습니다.");
				}else{
					PushAgentActionManager.getInstance().sendActionToUI("unregisterPUSHService","Certificated error","인증 되지 않은 셋탑입니다.");
				}
			}	
		}
		
		@Override
		public int getPASState() throws RemoteException {
			// Returns 1 when the device is not certified or the library service is not running;
			// otherwise the library's registration status.
			int status = 1;
			boolean libServiceStatus = isServiceRunning();
			FileUtil.recordPASLog("libCallLog", "getPASState", "Certificate Status : "+DeviceUtil.isCertificated,"isServiceRunning : "+libServiceStatus);
			if(DeviceUtil.isCertificated && libServiceStatus){
				status = PushManager.getInstance().getPushRegStatus(PASMainService.this);
				PASDebugLog(TAG,"getPASState() - status : "+status);	
			}
			return status;
		}
		
		@Override
		public int sendSTBCertificateStatus(int state) throws RemoteException{
			// ret stays 0 when the certificate file call returns a code not handled below, and
			// that 0 is returned at once, skipping the end log.
			int ret = 0;
			boolean libServiceStatus = isServiceRunning();
			PASDebugLog("libCallLog", "sendSTBCertificateStatus() - status : "+state);
			FileUtil.recordPASLog("libCallLog", "sendSTBCertificateStatus_current:"+DeviceUtil.isCertificated,"request: "+state,"");
			// A state of 1 asks to certify; any other value decertifies.
			if(state == 1){
				int result = FileUtil.saveCertificate();
				// Result 3 sets the flag and registers at once, or through retryAction if the
				// library service is down; result 1 only sets the flag.
				if(result == 3){
					DeviceUtil.isCertificated = true;
					if(libServiceStatus){
						try {
							// The STB ID comes from the library's storage rather than from a
							// caller, so the saved value decides which user is registered.
							String stbid = PushUtils.getStringFromStorage("STB_ID", PASMainService.this);
							JSONObject obj;
							obj = JsonUtil.setRegisterPushServiceAUser(PASMainService.this, stbid);
							FileUtil.recordPASLog("libCallLog","sendSTBCertificateStatus registerServiceAndUser", "ContextId", obj.toString());
							PushManager.getInstance().registerServiceAndUser(PASMainService.this, obj);						
							startReconnectAlarmService();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						// The library service is down, so retryAction starts it and registers once
						// it shows up.
						retryAction(true);
					}
					ret = 1;
				 } else if (result == 1){
					 DeviceUtil.isCertificated = true;
					 ret =  1;
				 } else {
					 return ret;
				 }
			}else{
				int result = FileUtil.changeCertificate();
				// Mirrors the certify branch: result 3 unregisters now or through retryAction, and
				// result 0 only clears the flag.
				if(result == 3){
					DeviceUtil.isCertificated = false;
					if(libServiceStatus){
						try {
							String stbid = PushUtils.getStringFromStorage("STB_ID", PASMainService.this);
							JSONObject obj;
							obj = JsonUtil.setRegisterPushServiceAUser(PASMainService.this, stbid);
							FileUtil.recordPASLog("libCallLog","sendSTBCertificateStatus unregisterPushService", "ContextId", obj.toString());
							PushManager.getInstance().unregisterPushService(PASMainService.this, obj);
							stopReconnectAlarmService();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						retryAction(false);
					}
					ret = 1;
				 } else if (result == 0){
					 DeviceUtil.isCertificated = false;
					 ret =  1;
				 } else {
					 return ret;
				 }
			}
			FileUtil.recordPASLog("libCallLog", "sendSTBCertificateStatus_end", "Certificate Status : "+DeviceUtil.isCertificated,"");
			return ret;	
		}
		
		/*****
		 * 개발 flag 동작  Action
		 */
		@Override
		public void developAction(String key, String value, String em)
				throws RemoteException {
			PASDebugLog(TAG,"developAction() - msgid : "+value);			
			// The value is logged even when the action is ignored because develop mode is off.
			if(Constant.DEVELOP_MODE){
				PushAgentStaticData.developStaticAction(key, value, em);
			}		
		}
		
		@Override
		public void receiveMessageAck(String msgId) throws RemoteException {
			// The ack is logged and its pending item removed only if the manager accepts the ack
			// time for this message id; a rejected id leaves no log entry.
			if(PushAgentLogRegisterManager.getInstance().insertPASFromClientAckTime(msgId)){
				PASDebugLog(TAG,"*********** receiveMessageAck() - msgid : "+msgId);
				String logString = PushAgentLogRegisterManager.getInstance().getPASLogFormatString(msgId);
				PASDebugLog(TAG,"receiveMessageAck() - a logString : "+logString);
				FileUtil.recordPASLog("pasLog","","",logString);
				PASDebugLog(TAG,"receiveMessageAck() - 2");
				PushAgentLogRegisterManager.getInstance().removePASLogItem(msgId);
				PASDebugLog(TAG,"receiveMessageAck() - 3");
			}

		}

	};
	
	@Override
	public IBinder onBind(Intent intent) {
		PASDebugLog(TAG, "onBind()");
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PASDebugLog(TAG, "onStartCommand()");
		// START_STICKY asks the system to recreate the service after it is killed; the one-minute
		// restart alarm also starts it again.
		return Service.START_STICKY;
	}

	@Override
	public void onCreate() {
		PASDebugLog(TAG, "onCreate()");
		// Folders are created first because the crash handler writes into the log folder.
		initAppFolder();
		runningCrashLogHandler();
		PushAgentActionManager.getInstance().initClientCallBackInstance();
		// Initialised with no STB ID; registerPUSHService calls it again with the caller's ID.
		PushManager.getInstance().initPushServer(this, FileUtil.getPushServerList(null));
		FileUtil.recordPASLog("libCallLog","initPushServer", "ContextId", "");
		FileUtil.recordPASLog("libCallLog","apk version: "+DeviceUtil.getStbPushVersion(this), "", "");
		// 개발용 sdk 로그 전부 남아준다.
		PASDebugLog(TAG, "YSDBG");
		PushLog.setDebugOn(true);
		PushLog.setLevel = PushLog.ALL;
		PushLog.setUseFileLogging(getApplicationContext(), "Y", true);
		Logger.USE_LOG = true;
		
		// Code 2 triggers a save and certifies only if that save returns 1; code 0 uncertifies;
		// any other code certifies.
		int result = FileUtil.readCertificate();
		if(result  == 2){
			result = FileUtil.saveCertificate();
			if(result  == 1){
				DeviceUtil.isCertificated = true;
			}
		}else if(result  == 0){
			DeviceUtil.isCertificated = false;
		}else{
			DeviceUtil.isCertificated = true;
		}
		registerPASReceiver();
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		startRestartAlarmService();
		// The binding flag is cleared before the delayed UPNS start is queued.
		PushAgentRegistManager.getInstance().setBindingComplete(false);
		startUPNSStart(this);
		FileUtil.recordPASLog("libCallLog", "Certificate Status : "+DeviceUtil.isCertificated,"","");
	}

	@Override
	public void onDestroy() {
		// Only the receiver and the daily alarm are dropped; the one-minute restart alarm stays
		// set, so PASMainServiceReceiver starts the service again.
		unregisterPASReceiver();
		stopReconnectAlarmService();
		PASDebugLog(TAG, "onDestroy()");
		super.onDestroy();
	}
	
	private void registerPASReceiver(){
		// Drops any receiver this instance already holds, so only one is registered.
		unregisterPASReceiver();
		mPASReceiver = new PASBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evtavik.stbPush.action.pas.reconnection");
		registerReceiver(mPASReceiver, filter);
	}
	private void unregisterPASReceiver(){
		if(mPASReceiver != null){
			unregisterReceiver(mPASReceiver);
		}
		mPASReceiver = null;
	}
	
	/**
	 * 24시간마다 UPNS Connection 시작
	 */
	private void startReconnectAlarmService(){
		Intent intent = new Intent("com.evtavik.stbPush.action.pas.reconnection");
		// An equal PendingIntent makes AlarmManager cancel any earlier alarm for it, so calling
		// this again moves the first fire to one day from now instead of adding a second alarm.
		mReconnPendingIntent = PendingIntent.getBroadcast(this,0, intent, 0);
		am.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, mReconnPendingIntent);
		FileUtil.recordPASLog("libCallLog","startReconnectAlarmService", "", "");
	}
	private void startRestartAlarmService(){
		Intent pasRestartIntent = new Intent();
        // Explicit target so the broadcast reaches PASMainServiceReceiver, which starts this
        // service again.
        pasRestartIntent.setClass(PASMainService.this, PASMainServiceReceiver.class);
        pasRestartIntent.setAction("com.evtavik.stbPush.pasrestart");
        PendingIntent pIntent = PendingIntent.getBroadcast(PASMainService.this, 0x00, pasRestartIntent, 0x00);
        // Rescheduled on each onCreate; the equal PendingIntent makes AlarmManager replace the
        // earlier alarm instead of adding one.
        am.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 60 * 1000, 60 * 1000, pIntent);   // 1분마다
	}
	private void stopReconnectAlarmService(){
		// Nulling the intent afterwards makes a second call, such as from onDestroy after the last
		// unregister, do nothing.
		if(am != null && mReconnPendingIntent != null){
			am.cancel(mReconnPendingIntent);
		}
		mReconnPendingIntent = null;
	}

	/**
	 * UPNS Connection 시작
	 */
	private void startUPNSStart(Context context){
		//////// 20000 UPNS 시작 Delay Time
		PushAgentHandleManager.getInstance().PASSendMessage(PushAgentHandleManager.PAS_MSG_UPNS_START, context, Constant.UPNS_START_TIME_STAMP);
	}

	public void initAppFolder(){
		File path = getApplicationContext().getFilesDir();	
		if ((null == path) || (path.exists() == false)) {
			path = new File(path + "/");
			path.mkdirs();
		}
		
		// mkdir creates only the last folder level, so these fixed paths rely on their parent
		// folder already existing.
		path = new File("/data/data/com.evtavik.stbPush/log/");
		if(!path.exists()){
			path.mkdir();
		}
		
		path = new File("/data/data/com.evtavik.stbPush/certificate/");	
		if(!path.exists()){
			path.mkdir();
		}
		FileUtil.loadRegisterApp();
	}
	
	
	/*************************************************
     * Uncaught Exception Handler 초기화 함수
     */
    private void runningCrashLogHandler() {
        // Saves the current default so the crash handler can chain to it.
        uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new PASUncaughtExceptionHandler());
    }
    /**
     * Uncaught Exception Handler 
     * - 앱 Crash 발생 시 해당 디바이스 Log 를 기록한다.
     *
     */
    class PASUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Writes a timestamped stack trace to the log file, then hands the throwable to the saved
         * default handler and exits with status 1.
         */
        public void uncaughtException(Thread thread, Throwable throwable) {
        	String CrashLog = getTrackStack(throwable);
        	final String CrashPath = "/data/data/com.evtavik.stbPush/log/PASException.log";
        	PASDebugLog(TAG,"uncaughtException - CrashPath : "+CrashPath);
        	FileUtil.writeCrashLog(CrashPath, CrashLog);
        	uncaughtExceptionHandler.uncaughtException(thread, throwable);
            System.exit(1);
        }
        
        private String getTrackStack(Throwable throwable) {
    		StringWriter result = new StringWriter();
    		PrintWriter printWriter = new PrintWriter(result);

    		if (throwable != null) {
    			throwable.printStackTrace(printWriter);
    		}

    		// The header line carries the current time and the printed trace follows; a null
    		// throwable yields only the header.
    		String stackTraceString = "================= [["
    				+ DateUtil.getCurrentTimeYMDHms_sss() + "]]====================\n";
    		stackTraceString += result.toString();

    		printWriter.close();
    		return stackTraceString;
    	}
    }
    
    private class PASBroadCastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PASDebugLog(TAG, "action : "+action);
			// Only the reconnection action is handled, matching the single action in the
			// receiver's filter.
			if(action.equals("com.evtavik.stbPush.action.pas.reconnection")){
				reconnectPushServer();
			}
		}

	}
    
    /**************************************************
	 * Push Server 에 Push Service 를 재등록요청하기 위한 함수 (24시간)
	 */
	private void reconnectPushServer(){
		PASDebugLog(TAG, "########################################################");
		PASDebugLog(TAG, "################# reconnectPushServer() #################");
		// Without certification it only logs; otherwise it sends the register request again with
		// the STB ID saved in storage.
		if(!DeviceUtil.isCertificated ){
			FileUtil.recordPASLog("libCallLog", "reconnectPushServer", "Certificate Status : "+DeviceUtil.isCertificated,"");
		}else{
			String stbid = PushUtils.getStringFromStorage("STB_ID", PASMainService.this);	
			JSONObject registerParameter = JsonUtil.setRegisterPushServiceAUser(this, stbid);
			PASDebugLog(TAG,"###AGENT reconnectPushServer() - registerPUSHService - JSON Param : "+registerParameter.toString());
			PushManager.getInstance().registerServiceAndUser(PASMainService.this, registerParameter);
			FileUtil.recordPASLog("libCallLog","registerServiceAndUser", "ContextId", registerParameter.toString());
			PASDebugLog(TAG, "########################################################");
		}
	}

	@Override
	public void PASDebugLog(String tag, String str) {
		// Either block flag turns off this service's debug output.
		if(Constant.ALL_DEBUG_MSG_BLOCK || Constant.MAIN_SERVICE_DEBUG_MSG_BLOCK){
			return;
		}	
		Log.d(tag, "[PAS]::"+str);
	}
	
	/**
	 * Scans every running service for the library's UPNSService class name and returns false when
	 * it is absent.
	 */
	public boolean isServiceRunning() {
		boolean isrunning = false;
		String libServiceName = "m.client.push.library.service.UPNSService";
		ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> lsi = am.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; i < lsi.size(); i++){
		    if (libServiceName.equals(lsi.get(i).service.getClassName()) == true) {
		    	isrunning = true;
		            break;
		    }
		}
		return isrunning;
	}
	
	/**
	 * Starts the library service if needed, then polls at once and every 3000 ms after. The first
	 * poll that finds it running stops the timer and sends a register or unregister request,
	 * chosen by isregister. Each failed poll adds one to retryCount, and at 10 the timer stops,
	 * about 27 seconds after the start.
	 */
	public void retryAction(final boolean isregister){
		boolean libStatus = isServiceRunning();
		FileUtil.recordPASLog("libCallLog", "retryAction", "libStatus:" +libStatus, "");
		if(!libStatus){
			Intent intent = new Intent();
			UPNSService.actionStart(this, intent);
		}
		retryCount = 0;
		TimerTask task = new TimerTask(){
			public void run(){
			    boolean libServiceStatus = isServiceRunning();
			    FileUtil.recordPASLog("libCallLog", "retryAction", "retryCount:"+retryCount, "isServiceRunning:"+libServiceStatus);
			    if(libServiceStatus){
			    	timer.cancel();
			    	if(isregister){
						try {					
							String stbid = PushUtils.getStringFromStorage("STB_ID", PASMainService.this);				
							JSONObject obj  = JsonUtil.setRegisterPushServiceAUser(PASMainService.this, stbid);						
							FileUtil.recordPASLog("libCallLog","retryAction - registerServiceAndUser", "ContextId", obj.toString());
							PushManager.getInstance().registerServiceAndUser(PASMainService.this, obj);	
						
						} catch (Exception e) {
							FileUtil.recordPASLog("libCallLog","retryAction - registerServiceAndUser exception", "ContextId","");
							e.printStackTrace();
						}
			    	}else{
						try {			
							String stbid = PushUtils.getStringFromStorage("STB_ID", PASMainService.this);				
							JSONObject obj  = JsonUtil.setRegisterPushServiceAUser(PASMainService.this, stbid);
							FileUtil.recordPASLog("libCallLog","retryAction unregisterPushService", "ContextId", obj.toString());
							PushManager.getInstance().unregisterPushService(PASMainService.this, obj);	
						
						} catch (Exception e) {
							FileUtil.recordPASLog("libCallLog","retryAction - unregisterPushService exception", "ContextId","");
							e.printStackTrace();
						}
			    	}
			    }else{
			    	retryCount ++;
			    }
				if(retryCount == 10){
					timer.cancel();
					retryCount = 0;
				}
			}
		};
		// Cancelling the earlier timer keeps a second call from running two pollers against the
		// shared retryCount.
		if(timer != null){
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(task, 0, 3000);
	}
}
