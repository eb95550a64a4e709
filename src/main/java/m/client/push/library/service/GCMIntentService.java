/*
 * Receives FCM messages, takes the "message" data field and, on the main thread, treats it either
 * as a doze wake-up dummy or as a JSON push payload. On the doze path, a high-priority dummy
 * notification is shown and a wake lock acquired. After 100 ms the notification is cancelled, the
 * lock released, and UPNSService reconnected unless its connect task is running. On the payload
 * path, "alert" and "ext" may be SEED-decrypted according to the "enc" field. The rebuilt JSON,
 * PSID and original payload are then broadcast as "<package>.GCM_MESSAGE_ARRIVED" while the wake
 * lock is held. A static wake lock is shared by these paths, created lazily and discarded after
 * each release. New tokens are handed to PushUtils.newToken.
 */
package m.client.push.library.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import m.client.push.library.common.Logger;
import m.client.push.library.common.PushLog;
import m.client.push.library.seed.SEED;
import m.client.push.library.utils.PushAESUtil;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCM 으로 부터 메세지를 최초 수신하여 처리하게 되는 클래스 이다.
 * FirebaseMessagingService 상속 부분 구현
 */

public class GCMIntentService extends FirebaseMessagingService {

    public GCMIntentService() {
    }

    public static final String TAG = "GCMIntentService";
    /**
     * Shared across calls and instances; setScreenLock nulls it after every release, so the next
     * acquire builds a fresh lock.
     */
    static PowerManager.WakeLock wakeLock = null;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage != null) {
            // Logging is isolated in its own try so a failing getter only logs an error and does
            // not stop message handling.
            try{
                PushLog.i("onMessageReceived", "data : " + remoteMessage.getData().toString());
                PushLog.i("onMessageReceived", "collapsekey : "+ remoteMessage.getCollapseKey());
                PushLog.i("onMessageReceived", "from : " + remoteMessage.getFrom());
                PushLog.i("onMessageReceived", "messageid : " + remoteMessage.getMessageId());
                PushLog.i("onMessageReceived", "msg type : " + remoteMessage.getMessageType());
                PushLog.i("onMessageReceived", "getTo : " + remoteMessage.getTo());
                PushLog.i("onMessageReceived", "sentTime : " + remoteMessage.getSentTime());
                PushLog.i("onMessageReceived", " Ttl : " + remoteMessage.getTtl());
            }catch(Exception e){
                Logger.e("messsge is null");
            }
            String data = null;
            // Only the "message" key of the data map is processed; other keys are ignored.
            data = remoteMessage.getData().get("message");

            String JsonString = "";

            try{

                // A missing or empty message is turned into the doze dummy. For example, a data
                // map without "message" gives data = "DOZ_DUMMY", and generateNotification then
                // takes the doze branch.
                if(TextUtils.isEmpty(data) || data.contains("DOZ_DUMMY")) {
                    if(TextUtils.isEmpty(data))
                        data = "DOZ_DUMMY";
                    else
                        PushLog.i("onMessageReceived", data);
                } else {
                    JSONObject object = new JSONObject(data);
                    // The indented form is used only for logging; the raw data string is what gets
                    // passed on.
                    JsonString = object.toString(1);
                    PushLog.i("onMessageReceived", JsonString);
                }
            }catch(JSONException e){
                // A non-JSON message is still forwarded; generateNotification will fail to parse
                // it and stop without broadcasting.
                if(!TextUtils.isEmpty(data))
                    PushLog.i("onMessageReceived", data);
                else {
                    PushLog.i("onMessageReceived", "data is null");
                }
            }

            if(!TextUtils.isEmpty(data))
                generateNotification(data);
        }
    }

    public void onMessageSent(String msgId) {
        PushLog.i(TAG,	"Upstream message sent. Id=" + msgId);
    }

    /**
     * GCM 에서 수신된 json 형태의 메시지를 파싱하여 브로드캐스트로 전달한다.
     */
    private void generateNotification(final String JsonString) {
        PushLog.i("notificatoin", JsonString);
        // Posting to the main looper moves all notification and broadcast work off the FCM
        // callback thread onto the UI thread.
        Handler h = new Handler(Looper.getMainLooper());
        h.post( new Runnable() {

            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(JsonString)) {
                        PushLog.d(TAG, "JsonString::: " + JsonString);
                    } else if (JsonString.contains("DOZ_DUMMY")) {
                        PushLog.d("GCM IntentService", "[IntentService] DOZ_DUMMY received.");
                        try {
                            // A failure to post the dummy notification is only printed; the
                            // delayed cancel and reconnect still run.
                            createGcmNotification(getApplicationContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The no-argument Handler binds to the current thread's looper, which is
                        // the main looper inside this runnable; 100 ms is how long the dummy
                        // notification and wake lock stay up.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PushLog.i("GCM IntentService", "[IntentService] doze.");
                                NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                // Tag and ID match those used in createGcmNotification, so only
                                // the dummy notification is removed.
                                notificationManager.cancel(".DOZE_DUMMY_STRING", 0xFFFFFF);
                                // Releases the wake lock acquired at the end of
                                // createGcmNotification.
                                setScreenLock(false, getBaseContext());
                                PushLog.d("GCM IntentService","[IntentService] DOZE NOTIFICATION CANCEL");
                                PushLog.d("GCM IntentService", "[IntentService]"+JsonString);
                                // Reconnect only when no connect task exists or it is not RUNNING,
                                // so a connection attempt in progress is not duplicated.
                                if(UPNSService.mConnectTask == null || UPNSService.mConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
                                    PushLog.d("GCM IntentService", "[IntentService] DOZE MODE GCM Received :: [UPNSCallback] connectionLost:: UPNSService Reconnect");
                                    UPNSService.actionReconnect(GCMIntentService.this);
                                }
                            }
                        }, 100);
                    } else {

                        JSONObject rootJsonObj = new JSONObject(JsonString);
                        JSONObject apsJsonObj = rootJsonObj.optJSONObject("aps");
                        JSONObject mpsJsonObj = rootJsonObj.optJSONObject("mps");

                        PushUtils.getJsonString(mpsJsonObj, "appid", "");
                        String resultData  = "";
                        String eventAction = "";




                        // The action is prefixed with the package name, so broadcasts from
                        // different apps using this library do not collide.
                        eventAction = getApplicationContext().getPackageName() + ".GCM_MESSAGE_ARRIVED";
                        Intent intent = new Intent(eventAction);
                        // "enc" chooses the key source: "PBK" uses the stored key decrypted by
                        // PushAESUtil, "PVK" uses the stored GCM_PSID, and any other value leaves
                        // alert and ext untouched.
                        String encType = PushUtils.getJsonString(mpsJsonObj, "enc", "");

                        if (encType.equals("PBK")) {
                            String strAlert = PushUtils.getJsonString(apsJsonObj, "alert", "");
                            String strExt = PushUtils.getJsonString(mpsJsonObj, "ext", "");
                            String strPBK = "";

                            try {

                                PushAESUtil pushAESUtil = PushAESUtil.getInstance(GCMIntentService.this.getApplicationContext());
                                strPBK = pushAESUtil.decrypt(pushAESUtil.getkey());

                                // A 16-character key is repeated to make 32 characters before it
                                // is used with SEED.
                                if(strPBK.length() == 16) {
                                    strPBK=strPBK+strPBK;
                                }
                            } catch (Exception e) {

                            }


                            try {
                                // On success, aps is written back into the root as a JSON string
                                // rather than an object, so receivers see an escaped string. On
                                // failure, aps stays the original object with the encrypted alert.
                                String strRaw = new String(SEED.decryptFromBase64(strAlert, strPBK));
                                apsJsonObj.put("alert", strRaw);
                                rootJsonObj.put("aps", apsJsonObj.toString());
                                Logger.w(strRaw);
                            } catch(Exception e) {
                                Logger.e("[IntentService] alert decrypt error");
                            }


                            try {
                                String strRaw = new String(SEED.decryptFromBase64(strExt, strPBK));
                                mpsJsonObj.put("ext", strRaw);
                                rootJsonObj.put("mps", mpsJsonObj.toString());
                                Logger.w(strRaw);
                            } catch(Exception e) {
                                Logger.e("[IntentService] ext decrypt error");
                            }

                        } else if(encType.equals("PVK")) {
                            String strAlert = PushUtils.getJsonString(apsJsonObj, "alert", "");
                            String strExt = PushUtils.getJsonString(mpsJsonObj, "ext", "");
                            // In this mode the stored registration PSID itself serves as the
                            // decryption key.
                            String strPVK = PushUtils.getStringFromStorage("GCM_PSID", getApplicationContext());

                            try {
                                String strRaw = new String(SEED.decryptFromBase64(strAlert, strPVK));
                                apsJsonObj.put("alert", strRaw);
                                rootJsonObj.put("aps", apsJsonObj.toString());
                                Logger.w(strRaw);
                            } catch(Exception e) {
                                Logger.e("[IntentService] alert decrypt error");
                            }


                            try {
                                String strRaw = new String(SEED.decryptFromBase64(strExt, strPVK));
                                mpsJsonObj.put("ext", strRaw);
                                rootJsonObj.put("mps", mpsJsonObj.toString());
                                Logger.w(strRaw);
                            } catch(Exception e) {
                                Logger.e("[IntentService] ext decrypt error");
                            }
                        }


                        // Carries any decrypted fields; ORIGINAL_PAYLOAD_STRING keeps the
                        // untouched input for receivers that need it.
                        resultData = rootJsonObj.toString();
                        intent.putExtra("JSON", resultData);
                        intent.putExtra("PSID", PushUtils.getStringFromStorage("GCM_PSID", getApplicationContext()));
                        intent.putExtra("ORIGINAL_PAYLOAD_STRING", JsonString);
                        // String.getBytes uses the platform default charset, which is UTF-8 on
                        // Android.
                        intent.putExtra("ORIGINAL_PAYLOAD_BYTES", JsonString.getBytes());
                        // The wake lock is held only for the duration of sendBroadcast; the false
                        // call releases it and clears the shared field.
                        setScreenLock(true, getApplicationContext());
                        PushUtils.sendBroadcast(getApplicationContext(), intent);
                        setScreenLock(false, getApplicationContext());
                        // The same intent also goes to the PushUtils helper with the action
                        // suffix.
                        PushUtils.registerAndBroadCastForAndroidManifest(getApplicationContext(), ".GCM_MESSAGE_ARRIVED", intent);

                    }
                } catch (JSONException e) {
                    // A malformed payload ends processing here, with no broadcast sent.
                    e.printStackTrace();
                    return;
                }
            }
        });


    }

    /**
     * on=true acquires the shared lock; on=false releases it if held and drops it. Because the
     * lock is not reference-counted, one release undoes any number of acquires.
     */
    private void setScreenLock(boolean on, Context context) {
        if(wakeLock == null) {
            // lazy loading: first call, create wakeLock via PowerManager.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired;
            // ON_AFTER_RELEASE keeps it lit briefly after release.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "POWER");
            wakeLock.setReferenceCounted(false);
        }
        if(on){
            wakeLock.acquire();
        }else{
            if(wakeLock.isHeld()){
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    @SuppressLint("InlinedApi")
    private void createGcmNotification(Context context) throws Exception {
        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(context,0,notificationIntent, 0x20000000);
        // The small icon is looked up by the name "doze" in the app's drawables; the result is 0
        // if no such drawable exists.
        int resID = getResources().getIdentifier("doze", "drawable", getPackageName());
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification must name a channel, so the channel is created before
        // notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            String name = "test";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            Notification notification  = new Notification.Builder(context).setAutoCancel(true).setSmallIcon(resID).setChannelId(CHANNEL_ID).build();
            notificationManager.createNotificationChannel(mChannel);
            // The fixed tag and ID pair lets the delayed runnable in generateNotification cancel
            // this exact notification.
            notificationManager.notify(".DOZE_DUMMY_STRING", 0xFFFFFF, notification);
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext());
            mBuilder.setSmallIcon(resID).setAutoCancel(true).setContentIntent(contentIntent).setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setTicker("").setContentTitle("").setContentText("");
            notificationManager.notify(".DOZE_DUMMY_STRING", 0xFFFFFF, mBuilder.build());

        }
        // The lock is deliberately left held; the runnable scheduled 100 ms later in
        // generateNotification releases it.
        setScreenLock(true, context);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Token handling is delegated entirely to PushUtils.newToken after the superclass call.
        PushUtils.newToken(getApplicationContext());
    }
}
