/*
 * Fixed result codes and texts for the push agent. Zero means an acknowledged delivery and
 * negative integers name failures. Each English error string pairs with a display message that has
 * the same name plus a MESSAGE suffix.
 */
package com.evtavik.stbPush.constant;

public class PASError
{
	public static final int PAS_ACK_SUCCESS			     			= 0;
	
	/**
	 * The handler's ack check stores this in log items that got no client ack within the wait.
	 */
	public static final int PAS_ERROR_CODE_ACK_TIMEOUT 			= -1;
	public static final int PAS_ERROR_EMPTY_BINDING 				= -2;
	/**
	 * The handler passes this to its invalid-format listener together with the parsed message
	 * text.
	 */
	public static final int PAS_ERROR_INVALID_FORMAT				= -3;
	
	public static final String PAS_ERROR_CERTIFICATED			= "Certificated error";
	public static final String PAS_ERROR_PARAMETER				= "paremeter error";
	public static final String PAS_ERROR_UPNS_SERVICE			= "upns service error";
	
	
	public static final String PAS_ERROR_CERTIFICATED_MESSAGE	= "인증 되지 않은 셋탑입니다.";
	public static final String PAS_ERROR_PARAMETER_MESSAGE		= "파라미터를 체크하세요!";
	public static final String PAS_ERROR_UPNS_SERVICE_MESSAGE	= "upns service 시작되지 않았습니다.";

}
