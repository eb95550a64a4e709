package com.evtavik.stbPush;

interface IPushAgentServiceToUIApp {
	void onPASReceive(String msgid, String message, String psid);
	void onPASPushActionReceive(String action, String resultCode, String resultMsg);
}
