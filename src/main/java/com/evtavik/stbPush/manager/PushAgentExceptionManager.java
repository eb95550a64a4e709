/*
 * Runs deferred checks for push-handling failures on a background task. Callers set the state and
 * the data on the shared instance, then call actionState, which starts a CheckAsynTask for the
 * binding-empty and invalid-format states. For invalid format, the task parses the first data
 * string as gift push JSON in the background. Back on the main thread, it posts the parsed message
 * text to PushAgentHandleManager, whose handler reports it to its listener with
 * PASError.PAS_ERROR_INVALID_FORMAT.
 */
package com.evtavik.stbPush.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.evtavik.stbPush.constant.Constant;
import com.evtavik.stbPush.data.GiftPushData;
import com.evtavik.stbPush.data.IPASLog;
import com.evtavik.stbPush.utils.JsonUtil;

public class PushAgentExceptionManager implements IPASLog
{
	private static final String			TAG	= "PushAgentExceptionManager";
	// singleton object
	private static PushAgentExceptionManager	mInstance	= null;
	private CheckAsynTask 						mAsyncTask = null;

	/**
	 * Arguments for the next task; the array is handed to execute when the task starts.
	 */
	private String[] mData;

	// 에러 준비 상태
	public static enum PAS_EXCEPTION_CHECK_TYPE
	{
		EXCEPTION_CHECK_TYPE_BINDING_EMPTY,
		EXCEPTION_CHECK_TYPE_INVALID_FORMAT,
		EXCEPTION_CHECK_TYPE_NO_RES_ACK
	}
	
	/**
	 * The task reads this when it runs rather than copying it at launch, so a state set afterwards
	 * governs a task that has not yet run.
	 */
	private PAS_EXCEPTION_CHECK_TYPE mState;

	private boolean	bBindingError		= false;
	private boolean	bInvalidFormat		= false;
	private boolean	bNoResAck			= false;

	// single ton define
	public static PushAgentExceptionManager getInstance()
	{
		if (mInstance == null)
			mInstance = new PushAgentExceptionManager();

		return mInstance;
	}
	
	/**
	 * A task that is still running is left to finish; the new check runs in a fresh task queued
	 * after it.
	 */
	private void runTask()
	{
		if(mAsyncTask == null)
		{
			mAsyncTask = new CheckAsynTask();
			mAsyncTask.execute(mData);
		}
		else
		{
			if(mAsyncTask.getStatus() == AsyncTask.Status.RUNNING || mAsyncTask.getStatus() == AsyncTask.Status.FINISHED)
			{
				// An AsyncTask can execute only once, so a running or finished task is replaced
				// with a fresh instance.
				mAsyncTask = new CheckAsynTask();
				mAsyncTask.execute(mData);
			}
			else
			{
				mAsyncTask.execute(mData);
			}
		}
	}
	
	/**
	 * Drops the shared instance; the next getInstance builds one with no state, data or task.
	 */
	public static void release()
	{
		mInstance = null;
	}
	
	/**
	 * Returns this so calls chain, e.g.
	 * getInstance().setCheckState(EXCEPTION_CHECK_TYPE_INVALID_FORMAT).setCheckData(json).actionState().
	 */
	public PushAgentExceptionManager setCheckState(PAS_EXCEPTION_CHECK_TYPE state)
	{
		this.mState = state;
		return this;
	}
	
	public PushAgentExceptionManager setCheckData(String ... args)
	{
		this.mData = args;
		return this;
	}
	
	public PAS_EXCEPTION_CHECK_TYPE getPASCheckState()
	{
		return mState;
	}
	
	public void actionState()
	{
		PASDebugLog(TAG, "actionState() - " + mState);

		// Only the binding-empty and invalid-format states start a task;
		// EXCEPTION_CHECK_TYPE_NO_RES_ACK falls to default and does nothing.
		switch (mState)
		{
			case EXCEPTION_CHECK_TYPE_BINDING_EMPTY:
				runTask();
				break;
			case EXCEPTION_CHECK_TYPE_INVALID_FORMAT:
				runTask();
				break;
			default:
				break;
		}
	}
	
	/**
	 * True only when all three error flags are false.
	 */
	public boolean isNoError()
	{
		return bBindingError == false && bInvalidFormat == false && bNoResAck == false;
	}
	
	@Override
	public void PASDebugLog(String _tag, String msg)
	{
		// Unlike the other managers, this checks only the global block flag.
		if(!Constant.ALL_DEBUG_MSG_BLOCK)
		{
			Log.d(_tag, msg);
		}
	}
	
	private class CheckAsynTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Result of the background parse, passed from doInBackground to onPostExecute on the main
		 * thread.
		 */
		GiftPushData parseData = null;

		@Override
		protected Void doInBackground(String... data)
		{
			// Only the invalid-format check does any work; for binding-empty the task finishes
			// without parsing.
			if(mState == PAS_EXCEPTION_CHECK_TYPE.EXCEPTION_CHECK_TYPE_INVALID_FORMAT)
			{
				// data[0] is the first string given to setCheckData.
				parseData = JsonUtil.parseGiftPushData(data[0]);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			if(mState == PAS_EXCEPTION_CHECK_TYPE.EXCEPTION_CHECK_TYPE_INVALID_FORMAT)
			{
				// Posted with zero delay; PASSendMessage first drops any pending message of the
				// same code.
				PushAgentHandleManager.getInstance().PASSendMessage(PushAgentHandleManager.PAS_MSG_CHCECK_INVALID_FORMAT, parseData.message, 0);
			}
		}
	}
}
