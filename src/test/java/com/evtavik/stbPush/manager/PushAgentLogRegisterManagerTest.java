package com.evtavik.stbPush.manager;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushAgentLogRegisterManagerTest {

	@Test
	public void logLineIsCompleteOnlyAfterTheAckOrAnError() {
		PushAgentLogRegisterManager manager = PushAgentLogRegisterManager.getInstance();
		manager.createNewPASLogItem("m1");
		manager.insertServToPASReceiveTime("m1", "t1");
		manager.insertPASToClientTransTime("m1");
		assertNull(manager.getPASLogFormatString("m1"));

		assertTrue(manager.insertPASFromClientAckTime("m1"));
		String line = manager.getPASLogFormatString("m1");
		assertTrue(line, line.startsWith("ServerToAgentReceiveTime : t1, AgentToClientTransferTime : "));
		assertTrue(line, line.endsWith(", MsgId : m1, ErrorCode : 0"));
		manager.removePASLogItem("m1");
		assertNull(manager.getPASLogFormatString("m1"));

		manager.createNewPASLogItem("m2");
		manager.createNewPASLogItem("m3");
		assertTrue(manager.insertPASInvalidFormatError("m2"));
		assertTrue(manager.insertPASLogItemError(null, -1));
		assertTrue(manager.getPASLogFormatString("m2").endsWith("MsgId : m2, ErrorCode : -1"));
		assertTrue(manager.getPASLogFormatString("m3").endsWith("AgentFromClientAckTime :  , MsgId : m3, ErrorCode : -1"));
		manager.removePASLogItem("m2");
		manager.removePASLogItem("m3");
	}
}
