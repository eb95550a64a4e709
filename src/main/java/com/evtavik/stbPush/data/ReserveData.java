/*
 * Holds a received push until it can be processed. The handler's binding step copies its id and
 * receive time into a new log item and then clears it.
 */
package com.evtavik.stbPush.data;

public class ReserveData
{
	public String		mMsgId;
	public String		mPsid;
	public String		mServerToAgentReceiveTime;
	public String		mMessage;
	
	public void clear()
	{
		this.mMsgId 						= null;
		this.mPsid 							= null;
		this.mServerToAgentReceiveTime 		= null;
		this.mMessage 						= null;
	}
}
