package com.evtavik.stbPush;

import com.evtavik.stbPush.IPushAgentServiceToUIApp;

interface IUIAppToPushAgentService {
	void registerPASCallback(IPushAgentServiceToUIApp action);
	void unregisterPASCallback(IPushAgentServiceToUIApp action);
	void registerPUSHService(String szAppPackageName, String szSTBID);
	void unregisterPUSHService(String szAppPackageName, String szSTBID);
	int getPASState();
	int sendSTBCertificateStatus(int state);
	void developAction(String key, String value, String em);
	void receiveMessageAck(String msgId);
}
