/*
 * Runs push-agent work on one Android Handler, keyed by message codes. PASSendMessage posts a
 * code, optionally with an object and a delay, after cancelling any pending message with that
 * code. A binding step opens a delivery log item from a ReserveData and schedules the ack check
 * after CLIENT_ACKK_TIMEOUT. The ack check marks timeouts, writes the pending log items to file
 * and empties the store. Other codes start the UPNS service or pass an invalid-format result to
 * the listener set by setHandlerListener.
 */
package com.evtavik.stbPush.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evtavik.stbPush.constant.Constant;
import com.evtavik.stbPush.constant.PASError;
import com.evtavik.stbPush.data.IPASLog;
import com.evtavik.stbPush.data.ReserveData;
import com.evtavik.stbPush.utils.FileUtil;

import java.util.Timer;

import m.client.push.library.service.UPNSService;

public class PushAgentHandleManager implements IPASLog
{
	private static final String				TAG	= PushAgentHandleManager.class.getSimpleName();
	// singleton object
	private static PushAgentHandleManager	mInstance	= null;

	public static final int					PAS_MSG_ACK_CHECK							= 1;
	public static final int					PAS_BINDING_AFTER_ACTION					= 2;
	public static final int					PAS_MSG_CHCECK_INVALID_FORMAT				= 3;
	public static final int					PAS_MSG_UPNS_START							= 4;
	
	/**
	 * Handler() binds to the looper of the thread that first calls getInstance, so handleMessage
	 * runs on that thread.
	 */
	private PASHandler						mHandler	= new PASHandler();
	
	Timer									 timer;
	int										 retryCount = 0;
	
	public interface IPushAgentHandleManager
	{	
		void resultInvalidFormat(int result, String msg);
	}
	
	/**
	 * Holds one listener; setHandlerListener replaces any earlier one, and null turns off the
	 * invalid-format callback.
	 */
	private IPushAgentHandleManager 		mListener;

	// single ton define
	public static PushAgentHandleManager getInstance()
	{
		if (mInstance == null)
			mInstance = new PushAgentHandleManager();

		return mInstance;
	}

	private PushAgentHandleManager()
	{

	}
	
	private class PASHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{			
			PASDebugLog(TAG, "msg - what : " + msg.what);

			switch (msg.what)
			{
				// File Log Write
				case PAS_MSG_ACK_CHECK:
					// 에러인 데이터 등록
					// err code : -1 == ack time out
					PushAgentLogRegisterManager.getInstance().insertPASLogItemError(null, PASError.PAS_ERROR_CODE_ACK_TIMEOUT);
			
					PASDebugLog(TAG, "before - PAS_MSG_ACK_CHECK - size : "+ PushAgentLogRegisterManager.getInstance().getPASLogItemSize());
					
					// Empties the store: each pass takes one msgid, writes its formatted log line
					// and removes it, and the loop repeats until the size reaches zero.
					do
					{
						String msgid = PushAgentLogRegisterManager.getInstance().getPASLogItemMsgId();
						
						PASDebugLog(TAG, "PAS_MSG_ACK_CHECK - msgid : "+ msgid);
						
						String log = PushAgentLogRegisterManager.getInstance().getPASLogFormatString(msgid);
						PASDebugLog(TAG, "PAS_MSG_ACK_CHECK - log : "+ log);
						
						// Only the fourth argument carries the log text; the two middle arguments
						// are empty.
						FileUtil.recordPASLog("pasLog"
											, ""
											, ""
											, log);
						
						PushAgentLogRegisterManager.getInstance().removePASLogItem(msgid);
	
					} while (PushAgentLogRegisterManager.getInstance().getPASLogItemSize() > 0);

					PASDebugLog(TAG, "after - PAS_MSG_ACK_CHECK - size : "+ PushAgentLogRegisterManager.getInstance().getPASLogItemSize());
					break;
					
				case PAS_BINDING_AFTER_ACTION:
				{
					// msg.obj must be a ReserveData; it is cleared once its id and receive time
					// have been copied into the new log item.
					ReserveData reserveData = (ReserveData)msg.obj;
					
					// PASSendMessage cancels a pending ack check before posting, so each binding
					// restarts the 6000 ms wait. For example, bindings at 0 s and 4 s lead to one
					// check at 10 s that covers both items.
					PASDebugLog(TAG, "PAS_BINDING_AFTER_ACTION - msgid : "+ reserveData.mMsgId);
					
					//  새로운 로그 정보를 생성
					PushAgentLogRegisterManager.getInstance().createNewPASLogItem(reserveData.mMsgId);
					// 새로운 로그 정보에 서버 리시브 시간을 등록
					PushAgentLogRegisterManager.getInstance().insertServToPASReceiveTime(reserveData.mMsgId, reserveData.mServerToAgentReceiveTime);
	
					// 예약 데이터 초기화
					reserveData.clear();
					
					//  ack 대기  
					PushAgentHandleManager.getInstance().PASSendMessage(PushAgentHandleManager.PAS_MSG_ACK_CHECK, Constant.CLIENT_ACKK_TIMEOUT);
					break;
				}
			
				case PAS_MSG_UPNS_START:
				{
					PASDebugLog(TAG, "########################################################");
					PASDebugLog(TAG, "################# PAS_MSG_UPNS_START #################");

					// msg.obj must be the Context used to start the UPNS service; the call is
					// written to the file log before it is made.
					Context context = (Context)msg.obj;

					FileUtil.recordPASLog("libCallLog"
							, "UPNSService.actionStart"
							, ""
							, "");
					
					UPNSService.actionStart(context, new Intent());
					
					break;
				}

				case PAS_MSG_CHCECK_INVALID_FORMAT:
					// msg.obj is the parsed message text, or null when there was none.
					if(mListener != null)
					{
						mListener.resultInvalidFormat(PASError.PAS_ERROR_INVALID_FORMAT, (String)msg.obj);
					}
					break;

				default:
					break;
			}
		}
	};
	
	public void PASSendMessage(int what, long delay)
	{
		PASSendMessage(what, null, delay);
	}
	
	public void PASSendMessage(int what, Object data, long delay)
	{
		PASDebugLog(TAG, "PASSendMessage 1 - what : " + what);
		
		// Cancelling first keeps at most one pending message per code, so a repeated call restarts
		// the delay rather than queuing a second run.
		if(mHandler.hasMessages(what))
		{
			PASDebugLog(TAG, "PASSendMessage 2 - what : " + what);
			
			mHandler.removeMessages(what);
		}
		
		// Null data posts an empty message, so handleMessage sees msg.obj as null.
		if(data == null)
		{
			PASDebugLog(TAG, "PASSendMessage 3 - what : " + what);
			
			mHandler.sendEmptyMessageDelayed(what, delay);
		}
		else
		{
			PASDebugLog(TAG, "PASSendMessage 4 - what : " + what);
			
			// obtainMessage takes a Message from the pool instead of allocating a new one.
			Message msg = mHandler.obtainMessage();
			msg.what = what;
			msg.obj = data;

			mHandler.sendMessageDelayed(msg, delay);
		}
	}
	
	/**
	 * Cancels pending messages with this code; does nothing when none is queued.
	 */
	public void PASRemoveMessage(int what)
	{
		if(mHandler.hasMessages(what))
		{
			mHandler.removeMessages(what);
		}
	}
	
	public void setHandlerListener(IPushAgentHandleManager listener)
	{
		this.mListener = listener;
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
}
