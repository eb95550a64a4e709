/*
 * Serves as the app-facing entry point of the push library. It is a lazily created singleton that
 * checks simple preconditions (network, init flag, stbId), saves parameters through PushUtils
 * storage and forwards each request to the PushHandler singleton. The mIsInitialised flag is
 * shared by every method: most entry points run initPushConfigInfo while it is false, which sets
 * it true, and each unregisterPushService overload clears it so the next call loads the config
 * again. initPushServer is the fuller setup path: it applies custom server URLs on every call, but
 * logs the library banner and loads manifest and extra parameters only on its first pass. The
 * receive and read confirmations parse notification JSON into a ReadMessageInfo, taking fields
 * either from top-level UPNS keys or from a nested "mps" object.
 */
package m.client.push.library;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import m.client.push.library.common.CheckUpPushAgent;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushFileLog;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.service.ReceiverService;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸시 서비스 초기화/등록/해제 관련 동작
 */
public class PushManager {
    private static final String TAG = PushManager.class.getSimpleName();
    /**
     * Shared instance, created on the first getInstance call; no method in this class resets it to
     * null.
     */
    private static PushManager mPushInstance = null;
    /**
     * True once initPushConfigInfo has completed; each unregisterPushService overload sets it back
     * to false. It decides whether initPushServer takes its one-time branch and whether the other
     * entry points load the config lazily.
     */
    private boolean mIsInitialised = false;

    public static PushManager getInstance() {
        // The first call creates the instance and every later call returns that same object, so
        // the init flag persists across callers.
        if (mPushInstance == null) {
            mPushInstance = new PushManager();
        }
        return mPushInstance;
    }

    @Override
    protected void finalize() throws Throwable {
        // When this instance is finalized, the config held by PushHandler is removed as well.
        PushHandler.getInstance().removePushConfigInfo();
        super.finalize();
    }

    /**
     * 푸시 서버 연동 부분 초기화
     * @param context
     */
    public void initPushServer(Context context) {
        // Passes null parameters, so setCustomParams skips its override step and
        // loadManifestSettings and setEtcParamSettings both receive null.
        initPushServer(context, null);
    }

    /**
     * 푸시 서버 연동 부분 초기화
     * @param context
     * @param IpInfo
     * @param stbId
     */
    @Deprecated
    public void initPushServer(Context context, JSONObject IpInfo, String stbId) {
        // A null or empty stbId is only logged: the stored STB_ID stays as it was and
        // initialization still continues.
        if(!TextUtils.isEmpty(stbId)){
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        }else{
            PushLog.e(TAG, "[initPushServer] stbId is null.");
        }

        initPushServer(context, IpInfo);
    }

    /**
     * 푸시 서버 연동 부분 초기화
     * @param context
     * @param IpInfo
     */
    public void initPushServer(Context context, JSONObject IpInfo) {
        // In debug mode file logging is switched on first, so the parameter logging in
        // setCustomParams below can use it.
        if (PushUtils.isDebug) {
            PushFileLog.initialize( context, false );
            PushLog.useFileLog = true;
        }

        // Custom URLs are applied on every call, even when the config is already loaded, so a
        // later initPushServer call can still change the receiver URL.
        setCustomParams(context, IpInfo);

        // The else branch runs only when the config has not been loaded since startup or since the
        // last unregister.
        if (mIsInitialised) {
            PushLog.d(TAG, "[initPushServer] Already Registered.");
        } else {
            PushLog.i( TAG, "============================ Push Library Info ============================");
            PushLog.i( TAG, "Push Library Release Version : 5.0.0.6" );
            PushLog.i( TAG, "Push Library Release Date : 2022.11.23" );
            PushLog.i( TAG, "Push Library Release TYPE  : FCM" );
            PushLog.i( TAG, "===========================================================================");

            // The file log is initialized here whatever the debug setting, before the banner lines
            // are written to it.
            PushFileLog.initialize( context, false);
            PushFileLog.write( "%s \t %s", TAG, "============================ Push Library Info ============================");
            PushFileLog.write( "%s \t %s", TAG, "Push Library Release Version : 5.0.0.6" );
            PushFileLog.write( "%s \t %s", TAG, "Push Library Release Date : 2022.11.23" );
            PushFileLog.write( "%s \t %s", TAG, "Push Library Release TYPE  : FCM" );
            PushFileLog.write( "%s \t %s", TAG, "===========================================================================");

            // ServerInfo 저장
            getInstance().getPushConfigInfo(context);

            // getPushConfigInfo just above finds mIsInitialised false, so it runs
            // initPushConfigInfo and sets the flag; later initPushServer calls therefore take the
            // "Already Registered" path. The shared info is encrypted after that load and before
            // the manifest and extra parameters are applied.
            PushUtils.encryptSharedInfo(context);
            // This is a second load through PushHandler's two-argument initPushConfigInfo, this
            // time with IpInfo, in addition to the one-argument load triggered above.
            loadManifestSettings(context, IpInfo);

            //컨텍스트, 부가 파라메터 설정 값 할당
            PushUtils.setEtcParamSettings(context , IpInfo);
        }
    }

    /**
     * Reads the optional CUSTOM_RECEIVER_SERVER_URL and CUSTOM_UPNS_SERVER_URL values, saves them,
     * and puts a non-empty receiver URL into PushHandler's live config. When IpInfo is null, only
     * the debug logging at the end runs.
     */
    private void setCustomParams(Context context, JSONObject IpInfo) {
        if (IpInfo != null) {
            try {
                PushLog.i("SERVER_INFO [PARAMS]", IpInfo.toString(1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                //CUSTOM_RECEIVER_SERVER_URL
                String receiverServer = "";
                if( IpInfo.has("CUSTOM_RECEIVER_SERVER_URL") ) {
                    receiverServer = IpInfo.getString("CUSTOM_RECEIVER_SERVER_URL");
                }

                //CUSTOM_UPNS_SERVER_URL
                String upnsServer = "";
                if( IpInfo.has("CUSTOM_UPNS_SERVER_URL") ) {
                    upnsServer = IpInfo.getString("CUSTOM_UPNS_SERVER_URL");
                }

                // Both keys are written even when IpInfo lacks them, so a call without them
                // overwrites any earlier stored custom URL with an empty string.
                PushUtils.setStringToStorage("CUSTOM_RECEIVER_SERVER_URL", receiverServer, context);
                PushUtils.setStringToStorage("CUSTOM_UPNS_SERVER_URL", upnsServer, context);

                // Example: "abc" becomes "abc/", while an absent URL "" becomes "/", which the
                // check below treats as no override.
                if(!receiverServer.endsWith("/")) receiverServer += "/";

                PushConfigInfo mPushConfigInfo = PushHandler.getInstance().getPushConfigInfo(context);
                // The receiver URL override reaches the config and storage only when PushHandler
                // returns a config and a custom URL was given. Otherwise only the CUSTOM_ keys
                // above are saved.
                if (mPushConfigInfo != null && !receiverServer.equals("/")) {
                    PushLog.i("SERVER_INFO", "UPMC SET ["+ receiverServer +"]");

                    mPushConfigInfo.setReceiverServerUrl(receiverServer);
                    PushUtils.setStringToStorage("RECEIVER_SERVER_URL", receiverServer, context);
                }
            } catch (JSONException e) {
                // Steps finished before the exception are kept, and the remaining ones are
                // skipped.
                PushLog.e("PushHandler", "[initPushConfigInfo] Check user settings.");
            }
        }

        // Debug output of the raw parameters, written whether or not IpInfo is null.
        if(PushUtils.isDebug){
            try {
                if (IpInfo != null) PushLog.i("custom setting info", IpInfo.toString(2));
                else PushLog.i("custom setting info", "null");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 푸시 서버 연동 설정 값 불러오기
     * @param context
     * @return
     */
    public PushConfigInfo getPushConfigInfo( Context context ) {
        // The first call, or the first call after an unregister, loads the config through
        // PushHandler. The method then returns PushHandler's config object; this class keeps no
        // copy of its own.
        if(!mIsInitialised) {
            initPushConfigInfo(context);
        }

        return PushHandler.getInstance().getPushConfigInfo(context);
    }

    /**
     * The flag is set only after PushHandler's load returns; if that load throws, the flag stays
     * false and the next entry point tries again.
     */
    private void initPushConfigInfo(Context context) {
        PushHandler.getInstance().initPushConfigInfo(context);
        mIsInitialised = true;
    }

    /**
     * Unlike initPushConfigInfo this leaves mIsInitialised unchanged; it is called only from the
     * first-time branch of initPushServer.
     */
    private void loadManifestSettings(Context context, JSONObject etcParams) {
        PushHandler.getInstance().initPushConfigInfo(context, etcParams);
    }

    public void changePushService(Context context, JSONObject IpInfo) {

        try {
            // IpInfo is dereferenced here, so it must be non-null. A missing EDIT_PUSH_TYPE key
            // only prints a stack trace, and the change is still passed to PushHandler.
            PushLog.e(TAG, "[changePushService] " + IpInfo.getString("EDIT_PUSH_TYPE"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PushHandler.getInstance().changePushService(context, IpInfo);
    }

    /**
     * 푸시 서비스 시작
     * @param context
     */
    public void startPushService(Context context) {
        // Start and stop delegate directly, without the lazy config load that most other entry
        // points run.
        PushHandler.getInstance().startPushService(context);
    }

    /**
     * 푸시 서비스 종료
     * @param context
     */
    public void stopPushService(Context context) {
        PushHandler.getInstance().stopPushService(context);
    }


    /**
     * Used when a registration is already recorded: it queries the registration service state and
     * sends an app-alive request instead of registering again.
     */
    private void checkOnService(Context context) {
        PushHandler.getInstance().getResigterService(context);
        PushHandler.getInstance().reqAppAlive(context);
    }

    /**
     * 푸시서비스 등록
     * @param context
     */
    public void registerPushService(Context context) {
        // Without a network the call returns before the config load, so mIsInitialised is left
        // unchanged.
        if (!PushUtils.checkNetwork(context)) {
            PushLog.e(TAG, "[registerPushService] network is not connected.");
            return;
        }

        if ( !mIsInitialised ) {
            initPushConfigInfo(context);
        }

        // The stored registration state chooses between a full registration and the lighter
        // check-in done by checkOnService.
        if (PushUtils.isDoneRegisterService(context) == false) {
            PushHandler.getInstance().registerPushService(context);
        } else {
            PushManager.getInstance().checkOnService(context);
        }
    }

    /**
     * 푸시 서비스 등록
     * @param context
     * @param stbId
     * @Deprecated
     */
    @Deprecated
    public void registerPushService(Context context, String stbId) {
        if (!PushUtils.checkNetwork(context)) {
            PushLog.e(TAG, "[registerPushService] network is not connected.");
            return;
        }

        if ( !mIsInitialised ) {
            initPushConfigInfo(context);
        }

        // The stbId is stored before delegating; a null or empty value is only logged.
        if(!TextUtils.isEmpty(stbId)) {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        }else {
            PushLog.e(TAG, "[registerPushService] stbId is null.");
        }

        // The single-argument overload checks the network and the flag again, then either
        // registers or checks in.
        registerPushService(context);
    }

    /**
     * 푸시 서비스 등록
     * @param context
     * @param stbId
     * @param cname
     * @Deprecated
     */
    @Deprecated
    public void registerPushService(Context context, String stbId, String cname) {
        if (!PushUtils.checkNetwork(context)) {
            PushLog.e(TAG, "[registerPushService] network is not connected.");
            return;
        }

        if ( !mIsInitialised ) {
            initPushConfigInfo(context);
        }

        if(!TextUtils.isEmpty(stbId)) {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        }else {
            PushLog.e(TAG, "[registerPushService] stbId is null.");
        }

        // This routes through the single-argument overload, so an existing registration leads to
        // checkOnService rather than a new registration.
        this.registerPushService(context);
    }

    /**
     * 파라메터 설정시 사용되는 푸시 등록
     * @param context
     * @param etcParams
     */
    public void registerPushService(Context context, JSONObject etcParams) {
        if (!PushUtils.checkNetwork(context)) {
            PushLog.e(TAG, "[registerPushService] network is not connected.");
            return;
        }

        if ( !mIsInitialised ) {
            initPushConfigInfo(context);
        }

        // The extra parameters are saved before the request so that PushHandler sees them during
        // registration.
        PushUtils.setEtcParamSettings(context , etcParams);

        // Unlike the single-argument overload, there is no isDoneRegisterService check, so a
        // registration request is sent even when one is already recorded.
        PushHandler.getInstance().registerPushService(context);
    }

    /**
     * 푸시 서비스 등록 해제
     * @param context
     */
    public void unregisterPushService(Context context) {
        if ( !mIsInitialised ) {
            initPushConfigInfo(context);
        }

        PushHandler.getInstance().unregisterPushService(context);
        // Clearing the flag after the request makes the next entry point reload the config through
        // initPushConfigInfo.
        mIsInitialised = false;
    }

    /**
     * stbId를 지정하여 푸시 서비스 등록 해제
     * @param context
     * @param stbId
     * @Deprecated
     */
    @Deprecated
    public void unregisterPushService(Context context, String stbId) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        // The stbId is stored before the unregister request is sent; a null or empty value is only
        // logged.
        if(!TextUtils.isEmpty(stbId)) {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        }else {
            PushLog.e(TAG, "[unregisterPushService] stbId is null.");
        }

        PushHandler.getInstance().unregisterPushService(context);
        mIsInitialised = false;
    }

    /**
     * 파라메터 설정시 사용되는 푸시 등록 해제
     * @param context
     * @param etcParams
     */
    public void unregisterPushService(Context context, JSONObject etcParams) {
        if ( !mIsInitialised ) {
            initPushConfigInfo(context);
        }

        // The extra parameters are saved before the unregister request, as in the matching
        // register overload.
        PushUtils.setEtcParamSettings(context , etcParams);

        PushHandler.getInstance().unregisterPushService(context);
        mIsInitialised = false;
    }

    /**
     * 푸시 사용자 등록
     * @param context
     * @param userId
     * @param cname
     * @Deprecated
     */
    @Deprecated
    public void registerPushUser(Context context, String userId, String cname) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        // The raw userId and cname go straight to PushHandler, with no network check.
        PushHandler.getInstance().registPushUser(context, userId, cname);
    }

    /**
     * 푸시 사용자 등록
     * @param context
     * @param etcParams
     */
    public void registerPushUser(Context context, JSONObject etcParams) {
        if(!mIsInitialised) {
            initPushConfigInfo(context);
        }

        try {
            // etcParams is expected to be non-null, because has() is called on it right after it
            // is saved. A missing CUID or CNAME is sent as an empty string.
            PushUtils.setEtcParamSettings(context, etcParams);

            String userId = "";
            if( etcParams.has("CUID") ) {
                userId = etcParams.getString("CUID");
            }

            String cname = "";
            if( etcParams.has("CNAME") ) {
                cname = etcParams.getString("CNAME");
            }

            PushHandler.getInstance().registPushUser(context, userId, cname);

        } catch(JSONException jsone) {
            jsone.printStackTrace();
        }
    }

    /**
     * 푸시 사용자 등록 해제
     * @param context
     * @param userId
     * @param cname
     */
    public void unregisterPushUser(Context context, String userId, String cname) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        PushHandler.getInstance().unregistPushUser(context, userId, cname);
    }

    /**
     * 푸시 사용자 등록 해제
     * @param context
     * @param etcParams
     */
    public void unregisterPushUser(Context context, JSONObject etcParams) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        // Unlike registerPushUser, etcParams is not saved through setEtcParamSettings here; only
        // CUID and CNAME are read from it, each defaulting to an empty string.
        try {

            String userId = "";
            if( etcParams.has("CUID") ) {
                userId = etcParams.getString("CUID");
            }

            String cname = "";
            if( etcParams.has("CNAME") ) {
                cname = etcParams.getString("CNAME");
            }

            PushHandler.getInstance().unregistPushUser(context, userId, cname);

        } catch(JSONException jsone) {
            jsone.printStackTrace();
        }
    }

    /**
     * 서비스와 사용자를 함께 등록
     * @param context
     * @param userId
     * @param cname
     */
    public void registerServiceAndUser (Context context, String userId, String cname) {
        // A network check comes before the config load, as in registerPushService; PushHandler
        // handles the service and the user in one call.
        if (!PushUtils.checkNetwork(context)) {
            PushLog.e(TAG, "[registerServiceAndUser] network is not connected.");
            return;
        }

        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        PushHandler.getInstance().registerServiceAndUser(context, userId, cname);
    }

    /**
     * 서비스와 사용자를 함께 등록
     * @param context
     */
    public void registerServiceAndUser( Context context, JSONObject etcParams) {

        if (!PushUtils.checkNetwork(context)) {
            PushLog.e(TAG, "[registerServiceAndUser] network is not connected.");
            return;
        }

        // In debug mode a non-null etcParams also switches PushLog to file logging before it is
        // printed.
        if(PushUtils.isDebug){
            try {
                if (etcParams != null){
                    PushLog.useFileLog = true;
                    PushLog.i("custom setting info", etcParams.toString(2));
                }
                else PushLog.i("custom setting info", "null");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        try {

            // The parameters are saved first; CUID and CNAME are then read from them, defaulting
            // to empty strings, and passed with the combined registration.
            PushUtils.setEtcParamSettings(context, etcParams);

            String userId = "";
            if( etcParams.has("CUID") ) {
                userId = etcParams.getString("CUID");
            }

            String cname = "";
            if( etcParams.has("CNAME") ) {
                cname = etcParams.getString("CNAME");
            }

            PushHandler.getInstance().registerServiceAndUser(context, userId, cname);
        } catch(JSONException jsone) {
            jsone.printStackTrace();
        }
    }

    /**
     * 서비스와 사용자를 함께 등록
     * @param context
     * @param userId
     * @param cname
     * @param stbId
     * @Deprecated
     */
    @Deprecated
    public void registerServiceAndUser (Context context, String userId, String cname, String stbId) {
        if (!PushUtils.checkNetwork(context)) {
            PushLog.e(TAG, "[registerServiceAndUser] network is not connected.");
            return;
        }

        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        // The stbId is stored first; the three-argument form then repeats the network and flag
        // checks before delegating.
        if(!TextUtils.isEmpty(stbId)) {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        }else {
            PushLog.e(TAG, "[registerServiceAndUser] stbId is null.");
        }

        this.registerServiceAndUser(context, userId, cname);
    }

    /**
     * 푸시 메세지 전송
     * @param context
     * @param message
     * @param ext
     * @param cuid
     * @param serviceCode
     */
    public void sendPushMessage(Context context, String message, String ext, String cuid, String serviceCode) {
        // sendDate is the current local time formatted as yyyy/MM/dd HH:mm:ss. The other fixed
        // fields are the package name as appId, sound alert.aif, type E, sender device-android,
        // priority 3 and public flag N.
        Date date = new Date();
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String sendDate = sdformat.format(date);

        // A null or empty cuid falls back to the CUID saved in storage.
        if(TextUtils.isEmpty(cuid)){
            cuid = PushUtils.getStringFromStorage("CUID", context);
        }

        PushHandler.getInstance().sendPushMessage(context, cuid, context.getPackageName(), message, "alert.aif", sendDate, "E", "device-android", ext, "3", "N", serviceCode);
    }

    /**
     * 푸시 메세지 전송 (serviceCode는 0002로 고정)
     * @param context
     * @param message
     * @param ext
     * @param cuid
     * @Deprecated
     */
    @Deprecated
    public void sendPushMessage(Context context, String message, String ext, String cuid) {
        Date date = new Date();
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String sendDate = sdformat.format(date);

        if(TextUtils.isEmpty(cuid)){
            cuid = PushUtils.getStringFromStorage("CUID", context);
        }
        // Same fixed fields as the five-argument form, with the service code set to "0002".
        PushHandler.getInstance().sendPushMessage(context, cuid, context.getPackageName(), message, "alert.aif", sendDate, "E", "device-android", ext, "3", "N", "0002");
    }

    /**
     * 푸시 메세지 전송
     * @param context
     * @param cuid
     * @param appId
     * @param message
     * @param sound
     * @param sendDate
     * @param type
     * @param senderCode
     * @param ext
     * @param priority
     * @param isPublicPush
     * @param serviceCode
     */
    public void sendPushMessage(Context context, String cuid, String appId, String message, String sound, String sendDate, String type,
                                String senderCode, String ext, String priority, String isPublicPush, String serviceCode) {

        // Only cuid gets a default value; every other argument is passed to PushHandler unchanged.
        if(TextUtils.isEmpty(cuid)){
            cuid = PushUtils.getStringFromStorage("CUID", context);
        }
        PushHandler.getInstance().sendPushMessage(context, cuid, appId, message, sound, sendDate, type, senderCode, ext, priority, isPublicPush, serviceCode);
    }

    /**
     * 푸시 메세지 전송
     * @param context
     * @param cuid
     * @param appId
     * @param message
     * @param sound
     * @param sendDate
     * @param type
     * @param senderCode
     * @param ext
     * @param priority
     * @param isPublicPush
     * @param serviceCode
     * @param badge
     */
    public void sendPushMessage(Context context, String cuid, String appId, String message, String sound, String sendDate,
                                String type, String senderCode, String ext, String priority, String isPublicPush, String serviceCode, String badge) {

        if(TextUtils.isEmpty(cuid)){
            cuid = PushUtils.getStringFromStorage("CUID", context);
        }
        // Same as the twelve-argument form, with a badge value added.
        PushHandler.getInstance().sendPushMessage(context, cuid, appId, message, sound, sendDate, type, senderCode, ext, priority, isPublicPush, serviceCode, badge);
    }

    /**
     * UPNS 메시지 수신 확인 전송
     * @param context
     * @param msgId
     */
    public void upnsMessageReceiveConfirm(Context context, String msgId) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        // The config must be present here. A manual receive confirmation is sent only when
        // receiveConfirmType is set and is not "auto"; an empty value or "auto" returns without
        // sending anything.
        String receiveConfirmType = getPushConfigInfo(context).getReceiveConfirmType();
        if(TextUtils.isEmpty(receiveConfirmType) || "auto".equals(receiveConfirmType)){
            PushLog.d(TAG, "[upnsMessageReceiveConfirm] Not Supported type.");
            return;
        }

        // This path sets status "1" and only the message key and PNSID. pushMessageReceiveConfirm
        // uses "2" and pushMessageReadConfirm uses "3", each with fuller fields.
        ReadMessageInfo msgInfo = new ReadMessageInfo();
        msgInfo.setStatus("1");
        msgInfo.setMsgUniqueKey(msgId);
        msgInfo.setPnsid("UPNS");    // PNSID

        // The action is scoped to the app's package name, and the BUNDLE extra names the UPNS
        // operation; PushUtils.sendBroadcast sends the intent.
        Intent _intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
        _intent.putExtra("BUNDLE", ".UPNS_RECEIVE_CONFIRM");
        _intent.putExtra("receive_msg_info", msgInfo);

        PushUtils.sendBroadcast(context, _intent);
    }

    /**
     * subscribe 요청
     * @param context
     */
    public void upnsSubscribe(Context context) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        // Uses the same broadcast action as the UPNS receive confirmation, with BUNDLE naming the
        // subscribe operation and no message info attached.
        Intent _intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
        _intent.putExtra("BUNDLE", ".UPNS_SUBSCRIBE");

        PushUtils.sendBroadcast(context, _intent);
    }

    /**
     * 푸시 메시지 수신 완료 전송
     * @param context
     * @param notificationdata
     */
    public void pushMessageReceiveConfirm(Context context, String notificationdata) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        // Every failure, including malformed JSON, a missing "mps" object or a null config, is
        // caught and only printed, so the caller gets no signal.
        try {
            JSONObject data = new JSONObject(notificationdata);
            String cuid="", psid="", seqno="", sendername="", senddate="", db_in="";
            String messageuniquekey = "";

            ReadMessageInfo msgInfo = new ReadMessageInfo();
            // A payload without "mps" is read as UPNS from upper-case top-level keys. Otherwise
            // the fields come from the nested "mps" object with lower-case keys, and PSID and CUID
            // come from storage (GCM_PSID and CUID).
            if(!data.has("mps")) {	// UPNS
                cuid = PushUtils.getStringJson(data, "CUID");
                psid = PushUtils.getStringJson(data, "PSID");
                messageuniquekey = PushUtils.getStringJson(data, "MESSAGEID");
                seqno = PushUtils.getStringJson(data, "SEQNO");
                sendername = PushUtils.getStringJson(data, "SENDERCODE");
                senddate = PushUtils.getStringJson(data, "SENDDATE");
                db_in = PushUtils.getStringJson(data, "DB_IN", "");

                msgInfo.setPnsid("UPNS");
            } else {
                JSONObject mps = data.getJSONObject("mps");

                psid = PushUtils.getStringFromStorage("GCM_PSID", context);
                cuid = PushUtils.getStringFromStorage("CUID", context);
                messageuniquekey = PushUtils.getStringJson(mps, "messageuniquekey");
                seqno = PushUtils.getStringJson(mps, "seqno");
                sendername = PushUtils.getStringJson(mps, "sender");
                senddate = PushUtils.getStringJson(mps, "senddate");
                db_in = PushUtils.getStringJson(mps, "db_in");

                msgInfo.setPnsid("GCM");
            }

            // The fields shared by both branches are filled after the branch. The status is "2",
            // and the version comes from PushHandler's current config just before the confirmation
            // is handed on.
            String appId = PushUtils.getAppId(context);
            msgInfo.setAppId(appId);
            msgInfo.setStatus("2");
            msgInfo.setSeqNo(seqno);
            msgInfo.setSenderCode(sendername);
            msgInfo.setSendDate(senddate);
            msgInfo.setMsgUniqueKey(messageuniquekey);
            msgInfo.setPsid(psid);
            msgInfo.setCuid(cuid);

            //등록된 버전정보를 가져와서 등록한다.
            msgInfo.setVersion(PushHandler.getInstance().getPushConfigInfo(context).getVersion());

            PushHandler.getInstance().pushMessageReceiveConfirm(context, msgInfo);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void pushMessageReadConfirm(Context context, String nofiticationdata) {
        // With the default "-1" the badge value sent is "-1" itself, because the badge lookup runs
        // only when viewType is "1".
        pushMessageReadConfirm(context, nofiticationdata, "-1");
    }

    /**
     * 푸시 메세지 읽음 전송
     * @param context
     * @param notificationdata
     * @param viewType
     */
    public void pushMessageReadConfirm(Context context, String notificationdata, String viewType) {

        // Here the lazy path is initPushServer with no parameters rather than initPushConfigInfo,
        // so the banner, the manifest settings and the extra-parameter setup run as well.
        if (!mIsInitialised) {
            PushManager.getInstance().initPushServer(context);
        }

        String notiOrPopup = viewType;

        ReadMessageInfo msgInfo = new ReadMessageInfo();

        try {
            JSONObject data = new JSONObject(notificationdata);

            String cuid="", psid="", seqno="", sendername="", senddate="", db_in="";
            String messageuniquekey = "";
            // badgeNo starts as viewType and is replaced only when viewType is "1", by the
            // payload's badge number or "0" if there is none. Example: viewType "2" sends "2", and
            // viewType "1" with a badge number of 5 sends "5".
            String badgeNo = notiOrPopup;
            String pushKey = "";

            if(!data.has("mps")) {	// UPNS
                cuid = PushUtils.getStringJson(data, "CUID");
                psid = PushUtils.getStringJson(data, "PSID");
                messageuniquekey = PushUtils.getStringJson(data, "MESSAGEID");
                seqno = PushUtils.getStringJson(data, "SEQNO");
                sendername = PushUtils.getStringJson(data, "SENDERCODE");
                senddate = PushUtils.getStringJson(data, "SENDDATE");
                db_in = PushUtils.getStringJson(data, "DB_IN");
                if(notiOrPopup.equals("1")){
                    badgeNo = PushUtils.getStringJson(data, "BADGENO", "0");
                }

                msgInfo.setPnsid("UPNS");
            } else {
                JSONObject mps = data.getJSONObject("mps");

                psid = PushUtils.getStringFromStorage("GCM_PSID", context);
                cuid = PushUtils.getStringFromStorage("CUID", context);
                messageuniquekey = PushUtils.getStringJson(mps, "messageuniquekey");
                seqno = PushUtils.getStringJson(mps, "seqno");
                sendername = PushUtils.getStringJson(mps, "sender");
                senddate = PushUtils.getStringJson(mps, "senddate");
                db_in = PushUtils.getStringJson(mps, "db_in");
                // Only the "mps" branch reads a push key; UPNS payloads leave it unset on msgInfo.
                pushKey = PushUtils.getStringJson(mps, "pushkey");

                msgInfo.setPushKey(pushKey);

                if(notiOrPopup.equals("1")){
                    badgeNo = PushUtils.getStringJson(mps, "badgeno", "0");
                }

                msgInfo.setPnsid("GCM");
            }

            msgInfo.setCuid(cuid);
            msgInfo.setPsid(psid);
            msgInfo.setSeqNo(seqno);
            String appId = PushUtils.getAppId(context);
            msgInfo.setAppId(appId);
            msgInfo.setSenderCode(sendername);
            msgInfo.setSendDate(senddate);
            msgInfo.setDbIn(db_in);
            msgInfo.setStatus("3");
            msgInfo.setCurrentBadgeNo(badgeNo);

            msgInfo.setMsgUniqueKey(messageuniquekey);

            // The receiver URL, UPNS URL and restart interval are copied from the live config into
            // the message, so the read confirmation carries the current server settings.
            msgInfo.setReceivertServerUrl(PushHandler.getInstance().getPushConfigInfo(context).getReceiverServerUrl());
            msgInfo.setUpnsServerUrl(PushHandler.getInstance().getPushConfigInfo(context).getUpnsServerUrl());
            msgInfo.setUpnsRestartInterval(PushHandler.getInstance().getPushConfigInfo(context).getUpnsRestartInterval());
            PushHandler.getInstance().pushMessageReadConfirm(context, msgInfo);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * keepalive 주기 변경
     * @param context
     * @param interval
     */
    public void setKeepAliveInterval(Context context, long interval) {
        // Passes the interval through without checking it and without the lazy config load.
        PushHandler.getInstance().setKeepAliveInterval(context, interval);
    }

    /**
     * MQTT keepalive 주기 변경
     * @param context
     * @param interval
     */
    public void setMqttKeepAliveInterval(Context context, long interval) {
        PushHandler.getInstance().setMqttKeepAliveInterval(context, interval);
    }


    /**
     * 푸시 에이전트 플러그인 설치 여부 확인
     * @param context
     * @return
     */
    public boolean isInstalledPushAgent(Context context) {
        CheckUpPushAgent checkUpPushAgent = new CheckUpPushAgent(context);
        // There is no lazy config load here; the agent package name is read straight from
        // PushHandler's config.
        String packageName = PushHandler.getInstance().getPushConfigInfo(context).getAgentPackageName();
        return checkUpPushAgent.isInstalledPushAgent(packageName);
    }

    /**
     * 푸시 에이전트 플러그인 설치
     * @param context
     */
    public void installPushAgent(Context context) {
        CheckUpPushAgent checkUpPushAgent = new CheckUpPushAgent(context);
        // The APK name for the agent comes from the config, and CheckUpPushAgent performs the
        // install.
        String apkName = PushHandler.getInstance().getPushConfigInfo(context).getAgentApkName();
        checkUpPushAgent.installPushAgent(apkName);
    }

    public void runPushAgent(Context context) {
        // Agent start and stop load the config first, unlike isInstalledPushAgent and
        // installPushAgent.
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }
        PushHandler.getInstance().runPushAgent(context);
    }

    public void stopPushAgent(Context context) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }
        PushHandler.getInstance().stopPushAgent(context);
    }

    /**
     * PSID 가져오기
     * @param context
     * @return
     */
    public String getPushPsid(Context context) {
        if(!mIsInitialised) {
            // When the config is not loaded, the full initPushServer path runs with no parameters
            // before the PSID is read.
            PushManager.getInstance().initPushServer(context);
        }
        return PushHandler.getInstance().getPushPsid(context);
    }
    /**
     * CUID 가져오기
     * @param context
     * @return
     */
    public String getPushCuid(Context context) {
        if(!mIsInitialised) {
            // Same lazy initPushServer path as getPushPsid, then the CUID is read from
            // PushHandler.
            PushManager.getInstance().initPushServer(context);
        }
        return PushHandler.getInstance().getPushCuid(context);
    }

    public void setCurrentCallback(Context context, String callback) {
        // The callback value is stored through PushHandler, and getCurrentCallback reads it back
        // the same way.
        PushHandler.getInstance().setCurrentCallback(context, callback);
    }

    public String getCurrentCallback(Context context) {
        return PushHandler.getInstance().getCurrentCallback(context);
    }

    /**
     * The user info methods delegate to PushHandler without loading the config.
     */
    public void setUserInfo(Context context, String cuid, String name, String phonenumber) {
        PushHandler.getInstance().setUserInfo(context, cuid, name, phonenumber);
    }

    public JSONObject getUserInfo(Context context) {
        return PushHandler.getInstance().getUserInfo( context );
    }

    public void removeUserInfo(Context context) {
        PushHandler.getInstance().removeUserInfo( context );
    }

    /**
     * The push JSON data accessors delegate to PushHandler without loading the config;
     * hasPushJsonData returns a String rather than a boolean.
     */
    public String getPushJsonData(Context context) {
        return PushHandler.getInstance().getPushJsonData(context);
    }

    public void setPushJsonData(Context context, String jsonData) {
        PushHandler.getInstance().setPushJsonData(context, jsonData);
    }

    public void removePushJsonData(Context context) {
        PushHandler.getInstance().removePushJsonData(context);
    }

    public String hasPushJsonData(Context context) {
        return PushHandler.getInstance().hasPushJsonData(context);
    }

    public void setPushDebugOn(boolean on) {
        PushLog.setDebugOn( on );
    }

    public void registerUserGroup(Context context, String userGroupSeq) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        // The group sequence is passed as given once the config is loaded; unregisterUserGroup
        // below follows the same order.
        PushHandler.getInstance().registerUserGroup(context, userGroupSeq);
    }

    public void unregisterUserGroup(Context context, String userGroupSeq) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        PushHandler.getInstance().unregisterUserGroup(context, userGroupSeq);
    }

    public void isGCMTokenChanged(Context context, Handler getTokenResultHandler){
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        // The result comes back through the supplied Handler rather than as a return value.
        PushHandler.getInstance().isGCMTokenChanged(context, getTokenResultHandler);
    }

    public void initBadgeNo(Context context, String badgeNo) {
        if (!mIsInitialised) {
            initPushConfigInfo(context);
        }

        try{
            // The badge count is clamped: a value below 0 becomes "0" and a value above 999
            // becomes "1000". Example: "-3" sends "0", "1500" sends "1000" and "42" sends "42". A
            // non-numeric string fails the parse, only prints a stack trace and is passed on
            // unchanged.
            int badgeNoInt = Integer.valueOf(badgeNo);

        	if(badgeNoInt<0) badgeNo = "0";
            if(badgeNoInt>999) badgeNo = "1000";
        }catch(Exception e){
            e.printStackTrace();
        }

        PushHandler.getInstance().initBadgeNo(context, badgeNo);
    }

    /**
     * 디바이스의 사용자 배지 변경하기 위한 함수
     * @param context
     * @param badgeNo
     */
    public void setDeviceBadgeCount(Context context, String badgeNo) {
        // Sends the package name, the launcher class and the count in one broadcast. Unlike
        // initBadgeNo there is no clamping, and a non-numeric badgeNo makes Integer.parseInt throw
        // NumberFormatException to the caller.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", PushUtils.getLauncherClassName(context));
        intent.putExtra("badge_count", Integer.parseInt(badgeNo));
        context.sendBroadcast(intent);
    }

    /**
     * 푸시 등록 0 : 정상 등록, 1 : 등록중, 2: 등록되지 않음.
     * @param context
     * @return
     */
    public int getPushRegStatus(Context context) {
        int status;

        String upnsPSID = PushUtils.getStringFromStorage("UPNS_PSID", context);

        // Checks run in this order, so a running registration task reports 1 even when a UPNS PSID
        // is already stored. Only the UPNS PSID is checked, not the FCM one. Example: no running
        // task and an empty UPNS_PSID gives 2.
        if(ReceiverService.mPushRegTask != null && ReceiverService.mPushRegTask.getStatus() == AsyncTask.Status.RUNNING) {
            status = 1;
        }else if (!TextUtils.isEmpty(upnsPSID)) {
            status = 0;
        } else {
            status = 2;
        }

        return status;
    }

    //UPNS, FCM PSID가 모두 저장되어 있는지 확인하는 함수
    private boolean isRegStatus(Context context) {
        String upnsPSID = PushUtils.getStringFromStorage("UPNS_PSID", context);
        String gcmPSID = PushUtils.getStringFromStorage("GCM_PSID", context);

        return (!TextUtils.isEmpty(upnsPSID) && !TextUtils.isEmpty(gcmPSID));
    }
}
