/*
 * Maps a method name and outcome to a UI notification through PushAgentActionManager. The code is
 * "200" on SUCCESS and "300" otherwise. For registration and unregistration an empty message
 * becomes a fixed success or failure text before it is sent. An unrecognized method sends nothing.
 */
package com.evtavik.stbPush.manager;

public class PushAgentStaticData {
	
	public static void developStaticAction(String method, String action, String e){
		
		String sendCode = "300";
		// A null e stays null, because "".equals(null) is false, so no default text replaces it.
		String sendMessage = e;
		
		if( "SUCCESS".equals(action))
			sendCode = "200";
		
		
		if( "registerPUSHService".equals(method)){
			
			if( "SUCCESS".equals(action)){
				if( "".equals(sendMessage) )
					sendMessage = "success~~~";
			}
			else {
				if( "".equals(sendMessage) )
					sendMessage = "failed~~~";
			}
			
			PushAgentActionManager.getInstance().sendActionToUI(".REG_SERVICE_AND_USER", sendCode, sendMessage);
			
		}else if( "unregisterPUSHService".equals(method)){
			
			if( "SUCCESS".equals(action)){
				if( "".equals(sendMessage) )
					sendMessage = "success~~~";
			}
			else {
				if( "".equals(sendMessage) )
					sendMessage = "failed~~~";
			}
			
			PushAgentActionManager.getInstance().sendActionToUI(".UNREG_PUSHSERVICE", sendCode, sendMessage);
			
		}else if( "messageArrived".equals(method) ){
			
			// The message id and bgid are fixed literals passed straight to sendMessageToUI.
			String psMsgID = "a012021";
			
			if( "".equals(sendMessage))
				sendMessage = "test test test testtestklalfkak";
			
			String bgid = "psid_12345";
			
			PushAgentActionManager.getInstance().sendMessageToUI(psMsgID, sendMessage, bgid);
		}
		
		
		
	}
}
