/*
 * Process-wide hub that sends pushes and action results to UI clients registered over IPC.
 * initClientCallBackInstance must run before either send method, because both broadcast through
 * the RemoteCallbackList it creates. sendMessageToUI delivers a push to each registered client and
 * records a client-transfer time in PushAgentLogRegisterManager for each one. sendActionToUI
 * delivers action results and records nothing.
 */
package com.evtavik.stbPush.manager;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.evtavik.stbPush.IPushAgentServiceToUIApp;
import com.evtavik.stbPush.constant.Constant;
import com.evtavik.stbPush.data.IPASLog;

public class PushAgentActionManager implements IPASLog
{
	private static final String				TAG	= PushAgentActionManager.class.getSimpleName();

	// singleton object
	private static PushAgentActionManager	mInstance	= null;
	// IPC callback list
	private RemoteCallbackList<IPushAgentServiceToUIApp>	clientCallback;

	// single ton define
	public static PushAgentActionManager getInstance()
	{
		if (mInstance == null)
			mInstance = new PushAgentActionManager();

		return mInstance;
	}

	private PushAgentActionManager()
	{

	}
	
	@Override
	public void PASDebugLog(String _tag, String msg)
	{
		// Prints only when both the global block and the etc block are off.
		if(!Constant.ALL_DEBUG_MSG_BLOCK)
		{
			if (!Constant.ETC_DEBUG_MSG_BLOCK)
			{
				Log.d(_tag, msg);
			}
		}
	}

	/**
	 * Replaces any existing list, so callbacks registered on the old list are no longer reached.
	 */
	public void initClientCallBackInstance()
	{
		clientCallback = new RemoteCallbackList<IPushAgentServiceToUIApp>();
	}

	public RemoteCallbackList<IPushAgentServiceToUIApp> getClientCallbackList()
	{
		return clientCallback;
	}
	
	public void sendMessageToUI(final String msgid, final String szMessage, final String psid)
	{
		PASDebugLog(TAG, "sendMessageToUI() - msgid : " + msgid + " , msg : " + szMessage + " , psid : " + psid);

		Thread thSendMessage = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// Broadcast to all clients the new value.
				final int count = clientCallback.beginBroadcast();
				// count is the snapshot taken by beginBroadcast; callbacks registered during the
				// loop are not included.
				for (int i = 0; i < count; i++)
				{
					try
					{
						// A RemoteException from one client is caught, so the remaining clients
						// still get the push, and the transfer time is still recorded for this
						// client.
						clientCallback.getBroadcastItem(i).onPASReceive(msgid, szMessage, psid);
					}
					catch (RemoteException e)
					{
						// The RemoteCallbackList will take care of removing the
						// dead object for us.
						e.printStackTrace();
					}

					// log set for client user OK ack
					PushAgentLogRegisterManager.getInstance().insertPASToClientTransTime(msgid);
				}

				// Must pair with beginBroadcast; the list cannot start another broadcast until
				// this runs.
				clientCallback.finishBroadcast();
			}
		});

		thSendMessage.run();
	}
	
	public void sendActionToUI(final String action, final String resultCode, final String resultMsg)
	{
		PASDebugLog(TAG, "sendActionToUI() - action : " + action + " , resultCode : " + resultCode + " , resultMsg : " + resultMsg);

		Thread thActionSend = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// Broadcast to all clients the new value.
				final int count = clientCallback.beginBroadcast();
				
				for (int i = 0; i < count; i++)
				{
					try
					{				
						// resultCode is passed as a string, not as one of the int codes in
						// PASError.
						clientCallback.getBroadcastItem(i).onPASPushActionReceive(action, resultCode, resultMsg);
					}
					catch (RemoteException e)
					{
						// The RemoteCallbackList will take care of removing the
						// dead object for us.
						e.printStackTrace();
					}
				}

				// Ends the broadcast so the next send can call beginBroadcast again.
				clientCallback.finishBroadcast();
			}
		});

		thActionSend.run();
	}
}
