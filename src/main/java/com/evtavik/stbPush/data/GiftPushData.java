package com.evtavik.stbPush.data;

public class GiftPushData 
{
	public String seqno; // 일련번호
	public String cuid; // 서비스계약번호
	public String message; // 푸쉬 메시지
	public String senddate; // 푸쉬 발송 시간 (pass)
	
	public String mPublic;
	public String appid; // 푸쉬 발송 어플 아이디
	public String ext; // 확장필드
	public String sendercode; // 푸쉬를 보낸 서버 코드
	public String psid; // push service id
	public String messageid; // push message id
	
	/**
	 * Resets every field, mPublic included, so a reused instance keeps nothing from the previous
	 * push.
	 */
	public void init()
	{
		this.seqno 		= null;
		this.cuid 		= null;
		this.message 	= null;
		this.senddate 	= null;
		this.mPublic 	= null;
		this.appid 		= null;
		this.ext 		= null;
		this.sendercode = null;
		this.psid 		= null;
		this.messageid  = null;
	}
}
