package m.client.push.library.service;

import android.content.Context;

import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.utils.DateUtils;
import m.client.push.library.utils.PushUtils;

import org.json.JSONObject;

public abstract class GCMReceiverService extends ReceiverService {


    private static final String TAG = GCMReceiverService.class.getSimpleName();




    /**
     * 처음 대몬이 기동 될 때 리시버를 실행하여 UMC에 서비스를 최초 등록한다.
     */
    @Override
    public void registService(Context context, PushServiceInfo pushServiceInfo) {

        String localPsid = PushUtils.getStringFromStorage("GCM_PSID", context);


        if (localPsid.equals("")) {
            pushServiceTask(context, pushServiceInfo, REGISTER_PUSHSERVICE);
            PushLog.d(TAG, "[registService] REGISTER_PUSHSERVICE 1");
        } else if( !localPsid.equals(pushServiceInfo.getPsid()) ) { // psid 가 변경 된 경우
            pushServiceInfo.setOldPsid(localPsid);
            pushServiceInfo.setPsid(pushServiceInfo.getPsid());
            pushServiceTask(context, pushServiceInfo, UPDATE_PUSHSERVICE);
            PushLog.d(TAG, "[registService] UPDATE_PUSHSERVICE 2");

        } else {

            DateUtils dateUtil = new DateUtils();
            int chkIntervalDay = PushUtils.getIntFromStorage(PushConstants.KEY_PSID_UPDATE_INTERVALDAY, context, PushConstants.INITIAL_INTERVAL_UPDATEDAY);
            String localUpdateDate = PushUtils.getStringFromStorage(PushConstants.KEY_GCM_UPDATEDATE, context, PushConstants.INITIAL_UPDATEDATE);

            // local에 등록 날자.
            Integer.parseInt(localUpdateDate);
            int chkDate = Integer.parseInt(dateUtil.getDate(chkIntervalDay * -1, ""));

            PushLog.d(TAG, "[registService] localUpdateDate:" + localUpdateDate + ", chkDate:" + chkDate);




            pushServiceTask(context, pushServiceInfo, REGISTERED_PUSHSERVICE);
            PushLog.d(TAG, "[registService] REGISTER_PUSHSERVICE 6");

        }
    }

    /**
     * unregist service
     */
    @Override
    public void unRegistService(Context context) {

        PushServiceInfo pushServiceInfo = new PushServiceInfo();
        pushServiceInfo.setAppId(PushUtils.getAppId(context));
        pushServiceInfo.setDeviceId(PushUtils.getStringFromStorage("DEVICE_ID", context));
        pushServiceInfo.setPnsid("GCM");
        pushServiceInfo.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
        pushServiceInfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));

        pushServiceTask(context, pushServiceInfo, UNREG_PUSHSERVICE);
    }

    /**
     * 대몬 온라인 인 상태를 체크하기 위한 메소드 이다.
     * local 키 인터벌 시간 상태 체크 후 서버에 등록 날자 업데이트 요청
     */
    @Override
    public void checkOnService(Context context, PushServiceInfo pushServiceInfo) {


        int chkIntervalDay = PushUtils.getIntFromStorage(PushConstants.KEY_PSID_UPDATE_INTERVALTWODAY, context, PushConstants.INITIAL_INTERVAL_UPDATETWODAY);
        String localUpdateDate = PushUtils.getStringFromStorage(PushConstants.KEY_GCM_UPDATEDATE, context, PushConstants.INITIAL_UPDATEDATE);
        DateUtils dateUtil = new DateUtils();

        // local에 등록 날자.
        int chkLocalUpdateDate = Integer.parseInt(localUpdateDate);
        int chkDate = Integer.parseInt(dateUtil.getDate(chkIntervalDay * -1, ""));


        if (PushConstants.INITIAL_UPDATEDATE.equals(localUpdateDate) || chkLocalUpdateDate < chkDate) {
            PushLog.d(TAG, "#### registService ~~! CHECK_ON_PUSHSERVICE");
        }

        pushServiceTask(context, pushServiceInfo, IS_REGISTERED_SERVICE);
    }



    /**
     * AppId 및 DeviceId를 입력하여 psid 및 userInfo를 셋팅하면 디바이스 레지 후 사용자 등록 한다.
     */
    @Override
    public void registServiceAndUser(Context context, PushServiceInfo pushServiceInfo) {
        pushServiceTask(context, pushServiceInfo, REGISTER_SERVICE_AND_USER);
    }




    /**
     * Push 서비스에 등록을 완료한 후 해당 사용자를 등록 할수 있는 메소드이다.
     */
    @Override
    public void registPushUser(Context context, PushServiceInfo pushServiceInfo) {
        pushServiceTask(context, pushServiceInfo, REGISTER_USER);
    }



    /**
     * Push 서비스에서 사용자 등록을 해지한다.
     */
    @Override
    public void unregistPushUser(Context context, PushServiceInfo pushServiceInfo) {
        pushServiceTask(context, pushServiceInfo, UNREGISTER_USER);
    }

    /**
     * 로컬 등록 날짜와 갱신 주기를 비교하여 서비스 등록 또는 체크온 요청을 보낸다.
     */
    @Override
    public void updatePushServiceDate(Context context, PushServiceInfo pushServiceInfo) {

        PushLog.d(TAG, "##### upPushServiceDate call");

        DateUtils dateUtil = new DateUtils();
        int chkIntervalDay = PushUtils.getIntFromStorage(PushConstants.KEY_PSID_UPDATE_INTERVALDAY, context, PushConstants.INITIAL_INTERVAL_UPDATEDAY);
        String strLocalUpdateDate = PushUtils.getStringFromStorage(PushConstants.KEY_GCM_UPDATEDATE, context, PushConstants.INITIAL_UPDATEDATE);
        int checkLocalUpdateDate = Integer.parseInt(strLocalUpdateDate);
        int checkDate = Integer.parseInt(dateUtil.getDate(chkIntervalDay * -1, ""));

        PushLog.d(TAG, "######### checkLocalUpdateDate:" + strLocalUpdateDate + " ::: checkDate:" + checkDate);

        if (!PushConstants.INITIAL_UPDATEDATE.equals(strLocalUpdateDate) && (checkLocalUpdateDate >= checkDate)) { //push header date and checkLocalUpdateDate 비교 ->pushservice update

            pushServiceTask(context, pushServiceInfo, REGISTER_PUSHSERVICE);
        } else {
            pushServiceTask(context, pushServiceInfo, IS_REGISTERED_SERVICE);
        }

    }

    /**
     * 수신된 push 에 대하여 수신 성공을 응답하기 위한 메소드.
     */
    @Override
    public void sendSentAck(Context context, ReadMessageInfo readMsgInfo) {
        pushServiceTask(context, readMsgInfo, SENT_MSG_ACK);
    }


    /**
     * 수신된 push에 대하여 읽음을 응답하기 위한 메소드.
     */
    @Override
    public void sendReadAck(Context context, ReadMessageInfo readMsgInfo) {
        pushServiceTask(context, readMsgInfo, READ_MSG_ACK);
    }


    /**
     * 디바이스에서 메세지를 발송하기 위한 메소드.
     */
    @Override
    public void sendMessage(Context context, SendMessageInfo sendMsgInfo) {
        pushServiceTask(context, sendMsgInfo, SEND_MESSAGE);
    }


    /**
     * GCM 에서는 아무 동작도 하지 않는다.
     */
    @Override
    public void getServerConfig(Context context) {}


    /**
     * 앱에서 푸시 그룹에 등록하는 메소드
     */
    @Override
    public void regGroup(Context context, String groupName) {
        pushServiceTask(context, groupName, REG_GROUP);
    }

    /**
     * 앱에서 푸시 그룹에 등록 해제하는 메쏘드
     */
    @Override
    public void unregGroup(Context context, String groupName) {
        pushServiceTask(context, groupName, UNREG_GROUP);
    }

    /**
     * 앱에서 초기 badge 기본값을 reset 하기
     */
    @Override
    public void initBadgeNo(Context context, JSONObject jsonObj) {
        pushServiceTask(context, jsonObj, INITBADGENO);
    }

    @Override
    public void reqAppAvlie(Context context, JSONObject jsonObj) {
        pushServiceTask(context, jsonObj, REQ_APPALIVE);
    }


    /**
     * GCM 에서는 아무 동작도 하지 않는다.
     */
    @Override
    public void getReconnectInfo(Context context) {}
}
