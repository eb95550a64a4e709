package m.client.push.library.common;

/**
 * PHSH 서버 수준 특질값
 *
 */
public interface PushDefine
{
	/** OpenSSL 서버 접속 호스트명 */
	public final static String KEY_OPENSSL_HOSTNAME 				= "KEY_OPENSSL_HOSTNAME";

	/** Library 내부에서 자체 종료한 경우 구분 용도 */
	public final static String KEY_IS_LIB_SELF_STOP 			    = "KEY_IS_LIB_SELF_STOP";

	/** Foreground Service 구동 시간 */
	public final static String KEY_FOREGROUND_SERVICE_RUN_TIME 	    = "KEY_FOREGROUND_SERVICE_RUN_TIME";

	/** PUSH Message 수신 BroadCastReceiver */
	public final static String KEY_RECEIVER_MESSAGE_ARRIVED		= "message-receiver-path";
	
	/** 로컬 푸시용 Broadcast Receiver */
	public final static String KEY_RECEIVER_LOCALBROADCAST		= "localbroadcast-path";
	
	/** Service Handler Receiver */
	public final static String KEY_RECEIVER_SERVICE_HANDLER		= "service-handler-path";
	
	/** FCM Action수신 BroadCastReceiver */
	public final static String KEY_RECEIVER_FCM_ACTION			= "fcm-action-receiver-path";
	
	/** UPNS Action수신 BroadCastReceiver */
	public final static String KEY_RECEIVER_UPNS_ACTION			= "upns-action-receiver-path";
}
