/*
 * When Firebase reports a token refresh, fetches a new FCM token on a background AsyncTask and
 * re-registers it with the push server, but only if a PSID was stored earlier. It builds a
 * PushServiceInfo from stored user values, device values and the new token. It then hands that
 * info to an anonymous GCMReceiverService: registService when PushHandler.sGcmRegType is
 * REG_SERVICE_ONLY, registServiceAndUser otherwise. Each subclass's taskCompleted broadcasts
 * "<package>.ACTION_COMPLETED" with the result. Failures are printed, and sent through
 * LogNetworkManager only when PushUtils.mIsSendLog is set.
 */
package m.client.push.library.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.Map;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.utils.PushUtils;

/**
 * FCM 의 경우 token 처리에 대한 CallBack메소드는 FirebaseInstanceIdService 를 상속 받아서 처리.
 */
public class GCMInstanceIDListenerService extends FirebaseInstanceIdService {
    @SuppressLint({"WrongThread", "StaticFieldLeak"})
    @Override
    public void onTokenRefresh() {
        // The work runs in doInBackground because FirebaseInstanceId.getToken with a sender ID is
        // a blocking call that must not run on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    Context context = getApplicationContext();
                    // Without a sender ID there is nothing to fetch, so the task ends without
                    // registering or broadcasting.
                    if(TextUtils.isEmpty(PushConstants.GCM_SENDER_ID))
                        return null;

                    // Initialising the default FirebaseApp first lets
                    // FirebaseInstanceId.getInstance() find it.
                    FirebaseApp.initializeApp(context);
                    String regId = FirebaseInstanceId.getInstance().getToken(PushConstants.GCM_SENDER_ID,"FCM");

                    if(TextUtils.isEmpty(regId)) {
                        if(PushUtils.mIsSendLog) {
                            LogNetworkManager.getInstance(context).sendErrorLog(Logger.getLog("gcm goken is null"));
                        }
                        return null;
                    } else if(TextUtils.isEmpty(PushUtils.getStringFromStorage("GCM_PSID", context))) {
                        // 저장된 psid 가 없으면 등록하지 않는다.
                        Logger.i("old psid : "+PushUtils.getStringFromStorage("GCM_PSID", context));
                        return null;
                    }

                    final PushServiceInfo pushServiceInfo = new PushServiceInfo();
                    // CUID and CNAME fall back to "GUEST" when nothing is stored, so the request
                    // always carries a user value.
                    pushServiceInfo.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
                    pushServiceInfo.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
                    pushServiceInfo.setAppId(PushUtils.getAppId(context));
                    pushServiceInfo.setDeviceId(PushUtils.getDeviceId(context));
                    pushServiceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
                    pushServiceInfo.setPnsid("GCM");
                    // The fresh token becomes the psid. A stored GCM_PSID exists here, so
                    // registService either sends UPDATE_PUSHSERVICE with the stored value as the
                    // old psid when the two differ, or REGISTERED_PUSHSERVICE when they match.
                    pushServiceInfo.setPsid(regId);

                    if (PushHandler.sGcmRegType == PushHandler.REG_SERVICE_ONLY) {

                        // The anonymous subclass supplies only the completion callback and
                        // inherits the request logic; it captures the context from doInBackground.
                        ReceiverService receiverService = new GCMReceiverService() {

                            @Override
                            public void taskCompleted(Map<String, String> result) {
                                PushLog.d("GCMInstanceIDListenerService", ("[GCMInstanceIDListenerService] task Completed! taskNo : " + result.toString()));
                                Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                                intent.putExtra("API_TYPE", "GCM");
                                // BUNDLE tells broadcast receivers which registration mode
                                // produced the RESULT.
                                intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                                intent.putExtra("RESULT", result.toString());
                                PushUtils.sendBroadcast(context, intent);
                            }
                        };

                        receiverService.registService(context, pushServiceInfo);
                    } else {

                        ReceiverService receiverService = new GCMReceiverService() {

                            @Override
                            public void taskCompleted(Map<String, String> result) {
                                Logger.i("GCMInstanceIDListenerService[GCMInstanceIDListenerService] task Completed! taskNo : " + result.toString());
                                Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                                intent.putExtra("API_TYPE", "GCM");
                                intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                                intent.putExtra("RESULT", result.toString());
                                PushUtils.sendBroadcast(context, intent);
                            }
                        };
                        // Unlike registService, this sends REGISTER_SERVICE_AND_USER without
                        // comparing against the stored psid.
                        receiverService.registServiceAndUser(context, pushServiceInfo);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Remote error reporting is opt-in via the mIsSendLog flag; otherwise the
                    // stack trace is only printed.
                    if(PushUtils.mIsSendLog) {
                        LogNetworkManager.getInstance(getApplicationContext()).sendErrorLog(Logger.getTraceLog(e));
                    }
                }
                return null;
            }
        }.execute(null, null, null);
    }

}
