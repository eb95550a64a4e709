/*
 * Keeps an in-memory list of per-message delivery log records keyed by message id, shared through
 * one lazily created instance and guarded by a single lock. A record is added with
 * createNewPASLogItem and then stamped in stages: server-to-agent receive time, agent-to-client
 * transfer time, and either the client ack time or an error code. The ack call and all three error
 * calls mark the record complete, and getPASLogFormatString renders only completed records as one
 * text line. removePASLogItem drops a record, and every per-id lookup goes through getMsgIdToItem.
 * Debug output passes through PASDebugLog, which two Constant flags can silence.
 */
package com.evtavik.stbPush.manager;

import android.util.Log;

import com.evtavik.stbPush.constant.Constant;
import com.evtavik.stbPush.constant.PASError;
import com.evtavik.stbPush.data.IPASLog;
import com.evtavik.stbPush.data.PASLogData;
import com.evtavik.stbPush.utils.DateUtil;

import java.util.ArrayList;

public class PushAgentLogRegisterManager implements IPASLog {
    private static final String TAG = PushAgentLogRegisterManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static PushAgentLogRegisterManager mInstance = null;

    /**
     * Every list access synchronizes on this object. Java monitors are reentrant, so public
     * methods can call checkPASLogListEmpty and getMsgIdToItem from inside their own synchronized
     * blocks without deadlocking.
     */
    private final Object lock = new Object();
    /**
     * Records in insertion order, holding at most one record per distinct id because
     * createNewPASLogItem skips ids already present.
     */
    private ArrayList<PASLogData> mPASLogManagerList = new ArrayList<PASLogData>();


    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private PushAgentLogRegisterManager()
    {
    }

    public static PushAgentLogRegisterManager getInstance()
    {
        if(null == mInstance) {
            mInstance = new PushAgentLogRegisterManager();
        }

        // Puts an empty list back if the field is null, so the methods below can use the list
        // without checking for null.
        if( null == mInstance.mPASLogManagerList) {
            mInstance.mPASLogManagerList = new ArrayList<PASLogData>();
        }

        return mInstance;
    }

    /**
     * Appends a record holding only msgid, unless a record with an equal id already exists; a
     * duplicate is ignored silently.
     */
    public void createNewPASLogItem(String msgid)
    {
        PASDebugLog(TAG,"createNewPASLogItem() - msgid : " + msgid);

        PASLogData PASLog = null;

        synchronized(lock) {

            if (mPASLogManagerList.size() == 0)
            {
                PASLog = new PASLogData();
                PASLog.mMsgId = msgid;

                mPASLogManagerList.add(PASLog);
            }
            else
            {
                boolean isMsgExist = false;
                // Linear scan: with ids [A, B], msgid B finds a match and adds nothing, while
                // msgid C appends a record, giving [A, B, C].
                for(int i=0; i<mPASLogManagerList.size(); i++)
                {
                    if(mPASLogManagerList.get(i).mMsgId.equals( msgid ))
                    {
                        isMsgExist = true;
                        break;
                    }
                }

                if(!isMsgExist)
                {
                    PASLog = new PASLogData();
                    PASLog.mMsgId = msgid;

                    mPASLogManagerList.add(PASLog);
                }
            }

        }

    }

    /**
     * Passes the sentinel "not", which the two-argument version reads as "stamp the current time".
     */
    public boolean insertServToPASReceiveTime(String msgid)
    {
        return insertServToPASReceiveTime(msgid, "not");
    }

    /**
     * Returns false when the list is empty or holds no matching record. The receive time is
     * stamped now when receiveTime is "not" and is otherwise stored as given, so receiveTime must
     * be non-null because equals is called on it.
     */
    public boolean insertServToPASReceiveTime(String msgid, String receiveTime)
    {
        synchronized(lock) {
            if (checkPASLogListEmpty()) {
                return false;
            }

            PASLogData insertData = getMsgIdToItem(msgid);
            if (insertData != null) {

                if (receiveTime.equals("not"))
                    insertData.mServerToAgentReceiveTime = DateUtil.getCurrentTimeYMDHms_sss();
                else
                    insertData.mServerToAgentReceiveTime = receiveTime;


                PASDebugLog(TAG, "insertStoPASReceiverTime() - mServerToAgentReceiveTime : " + insertData.mServerToAgentReceiveTime);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Stamps the current time as the transfer time but leaves the record incomplete, so the
     * formatted string is still unavailable after this call.
     */
    public boolean insertPASToClientTransTime(String msgid)
    {
        synchronized(lock) {
            if (checkPASLogListEmpty()) {
                return false;
            }

            PASLogData insertData = getMsgIdToItem(msgid);
            if (insertData != null) {
                insertData.mAgentToClientTransferTime = DateUtil.getCurrentTimeYMDHms_sss();

                PASDebugLog(TAG, "insertPASToClientTransTime() - mAgentToClientTransferTime : " + insertData.mAgentToClientTransferTime);
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Success path: sets the ack time, PAS_ACK_SUCCESS and the complete flag, after which
     * getPASLogFormatString returns text for this id.
     */
    public boolean insertPASFromClientAckTime(String msgid)
    {
        synchronized(lock) {
            if (checkPASLogListEmpty()) {
                return false;
            }

            PASLogData insertData = getMsgIdToItem(msgid);
            if (insertData != null) {
                insertData.mAgentFromClientAckTime = DateUtil.getCurrentTimeYMDHms_sss();
                insertData.errorCode = PASError.PAS_ACK_SUCCESS;
                insertData.mSetLogComplete = true;

                PASDebugLog(TAG, "insertPASFromClientAckTime() - mAgentFromClientAckTime : " + insertData.mAgentFromClientAckTime);
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Records errorcode and completes the record, using a single space as the ack time. It returns
     * false when the list is empty or a non-null msgid has no match.
     */
    public boolean insertPASLogItemError(String msgid, int errorcode)
    {
        synchronized(lock) {
            if (checkPASLogListEmpty()) {
                return false;
            }

            if (null == msgid) // no msgid: mark every pending item with the error
            {
                for (int i = 0; i < mPASLogManagerList.size(); i++) {
                    mPASLogManagerList.get(i).mAgentFromClientAckTime = " ";
                    mPASLogManagerList.get(i).errorCode = errorcode;
                    mPASLogManagerList.get(i).mSetLogComplete = true;
                }
                return true;
            }

            PASLogData insertData = getMsgIdToItem(msgid);
            if (insertData != null) {
                insertData.mAgentFromClientAckTime = " ";
                insertData.errorCode               = errorcode;
                insertData.mSetLogComplete         = true;

                PASDebugLog(TAG, "insertPASFromClientAckTime() - mAgentFromClientAckTime : " + insertData.mAgentFromClientAckTime);
            } else {
                return false;
            }

            return true;
        }

    }


    /**
     * Unlike insertPASLogItemError there is no separate empty check; getMsgIdToItem returns null
     * on an empty list, so the method returns false. Both times become "" and the record is marked
     * complete.
     */
    public boolean insertPASInvalidFormatError(String msgid)
    {
        synchronized(lock) {
            PASDebugLog(TAG, "insertPASInvalidFormatError() - msgid : " + msgid);


            PASLogData insertData = getMsgIdToItem(msgid);
            if (insertData != null) {
                insertData.mAgentToClientTransferTime = "";
                insertData.mAgentFromClientAckTime = "";

                insertData.errorCode = PASError.PAS_ERROR_INVALID_FORMAT;
                insertData.mSetLogComplete = true;

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Same steps as insertPASInvalidFormatError, but stores PAS_ERROR_EMPTY_BINDING.
     */
    public boolean insertPASEmptyBindingError(String msgid)
    {
        synchronized(lock) {
            PASDebugLog(TAG, "insertPASEmptyBindingError() - msgid : " + msgid);

            PASLogData insertData = getMsgIdToItem(msgid);
            if (insertData != null) {
                insertData.mAgentToClientTransferTime = "";
                insertData.mAgentFromClientAckTime = "";

                insertData.errorCode = PASError.PAS_ERROR_EMPTY_BINDING;
                insertData.mSetLogComplete = true;

                return true;
            } else {
                return false;
            }
        }
    }


    public void removePASLogItem(String msgid)
    {
        synchronized(lock) {
            // Removes only the first equal id; the break stops the loop right after the removal
            // has shifted the indices. An absent id leaves the list unchanged.
            for (int i = 0; i < mPASLogManagerList.size(); i++) {
                if (mPASLogManagerList.get(i).mMsgId.equals(msgid)) {
                    mPASLogManagerList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns null for an unknown or incomplete record. After insertPASInvalidFormatError("m1")
     * the text contains "AgentToClientTransferTime : , AgentFromClientAckTime : , MsgId : m1".
     */
    public String getPASLogFormatString(String msgid)
    {
        synchronized(lock) {
            PASLogData insertData = getMsgIdToItem(msgid);

            if (insertData == null || insertData.mSetLogComplete == false)
                return null;


            String msg = "ServerToAgentReceiveTime : "   + insertData.mServerToAgentReceiveTime +
                    ", "                        + "AgentToClientTransferTime : " + insertData.mAgentToClientTransferTime +
                    ", "                        + "AgentFromClientAckTime : "    + insertData.mAgentFromClientAckTime +
                    ", "                        + "MsgId : "                     + insertData.mMsgId +
                    ", "                        + "ErrorCode : "                 + String.valueOf(insertData.errorCode);

            PASDebugLog(TAG, "getPASLogFormatString() -msg : " + msg);
            return msg;
        }

    }

    /**
     * Returns the id of the record at index 0, the oldest one still in the list, or null when the
     * list is empty.
     */
    public String getPASLogItemMsgId()
    {
        if (checkPASLogListEmpty()) {
            return null;
        }

        PASDebugLog(TAG,"getPASLogItemMsgId() msgid : " + mPASLogManagerList.get(0).mMsgId);

        return mPASLogManagerList.get(0).mMsgId;
    }

    public int getPASLogItemSize()
    {
        synchronized(lock) {
            return mPASLogManagerList.size();
        }
    }

    /**
     * Ids are current-time strings from DateUtil; if two calls give the same string,
     * createNewPASLogItem keeps only one record for it.
     */
    public String createPASLogMsgId()
    {
        return DateUtil.getCurrentTimeYMDHms_sss();
    }

    private boolean checkPASLogListEmpty()
    {
        synchronized(lock) {
            boolean ret = false;

            if (mPASLogManagerList.size() == 0)
                ret = true;

            return ret;
        }
    }

    /**
     * Linear search that returns the first record whose id equals msgid. It returns null on an
     * empty list, when no record matches, or when any exception is thrown during the scan; the
     * exception's stack trace is printed.
     */
    private PASLogData getMsgIdToItem(String msgid)
    {
        synchronized(lock) {
            PASLogData msgItem = null;

            if( mPASLogManagerList.size() == 0 )
            {
                return msgItem;
            }

            try {
                PASDebugLog(TAG, "getMsgIdToItem() - msgid : " + msgid);
                PASDebugLog(TAG, "getMsgIdToItem() - mPASLogManagerList.size() : " + mPASLogManagerList.size());

                int size = mPASLogManagerList.size();

                for(int i = 0; i < size; i++) {
                    PASDebugLog(TAG, "getMsgIdToItem() - LOOP  : " + mPASLogManagerList.get(i).mMsgId);

                    if (mPASLogManagerList.get(i).mMsgId.equals(msgid)) {
                        msgItem = mPASLogManagerList.get(i);
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                msgItem = null;
            }

            return msgItem;
        }
    }


    /**
     * Writes to Log.d only when both ALL_DEBUG_MSG_BLOCK and ETC_DEBUG_MSG_BLOCK are false.
     */
    @Override
    public void PASDebugLog(String _tag, String msg) {
        if (!Constant.ALL_DEBUG_MSG_BLOCK && !Constant.ETC_DEBUG_MSG_BLOCK)
            Log.d(_tag, msg);
    }

}
