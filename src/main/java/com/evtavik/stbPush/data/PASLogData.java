/*
 * Per-message delivery record: the times of server receipt, hand-off to clients and client ack,
 * plus an error code and a completion flag.
 */
package com.evtavik.stbPush.data;

public class PASLogData
{
	public String		mMsgId;
	public String		mServerToAgentReceiveTime;
	public String		mAgentToClientTransferTime;
	public String		mAgentFromClientAckTime;
	public boolean		mSetLogComplete;
	
	public int			errorCode;
	
	/**
	 * Starts cleared, so errorCode is 0, which equals PASError.PAS_ACK_SUCCESS.
	 */
	public PASLogData()
	{
		clear();
	}
	
	public void clear()
	{
		this.mServerToAgentReceiveTime 		= null;
		this.mAgentToClientTransferTime 	= null;
		this.mAgentFromClientAckTime 		= null;
		this.mMsgId 						= null;
		this.errorCode						= 0;
		this.mSetLogComplete				= false;
	}
}
