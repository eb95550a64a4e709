/*
 * Checks the file rules of FileUtil against an agent data folder that TestBox.freshBox empties
 * before each test: log rotation at one mebibyte, crash log restart, the certificate state codes
 * and parsing of the server list. Since freshBox deletes the folder tree, the log and certificate
 * folders are made again before any FileUtil call writes into them.
 */
package com.evtavik.stbPush.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtavik.stbPush.TestBox;
import com.evtavik.stbPush.start.AgentHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file rules the agent's jobs rest on: log sizes, certificate states, the server list. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
	/**
	 * The file that both "pasLog" and "libCallLog" records go to, as the log test reads it back
	 * after each call.
	 */
	private final File log = new File(AgentHost.DATA_DIR, "log/PASLog.log");

	@Before
	public void freshBox() throws Exception {
		TestBox.freshBox();
		for (String dir : new String[] {"log", "certificate"}) { // as PASMainService.initAppFolder makes them
			new File(AgentHost.DATA_DIR, dir).mkdir();
		}
	}

	/**
	 * Each 'x' is one byte in UTF-8, so the file lengths in the assertions equal the string
	 * lengths.
	 */
	private static String filled(int size) {
		char[] text = new char[size];
		Arrays.fill(text, 'x');
		return new String(text);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void logsAreKeptUnderOneMebibyte() throws Exception {
		// An empty message is refused and the call returns false.
		assertFalse(FileUtil.recordPASLog("pasLog", "", "", ""));
		Files.write(log.toPath(), filled(1048000).getBytes(StandardCharsets.UTF_8));
		assertTrue(FileUtil.recordPASLog("pasLog", "", "", filled(500)));
		// 1048000 bytes plus 500 plus a newline gives 1048501, still under 1048576, so the record
		// is appended.
		assertEquals(1048000 + 500 + 1, log.length());
		// Another 76 characters and a newline would make 1048578, over 1048576, so the full file
		// becomes PASLogOld.log at 1048501 bytes and the new log holds only this record.
		assertTrue(FileUtil.recordPASLog("pasLog", "", "", filled(76)));
		assertEquals(1048501, new File(AgentHost.DATA_DIR, "log/PASLogOld.log").length());
		assertEquals(filled(76) + "\n", read(log));
		FileUtil.recordPASLog("libCallLog", "getPASState", "STB0001", "ok");
		// A libCallLog record gets a date and time, then the call, the id and the result joined by
		// commas; a pasLog record is written as given.
		assertTrue(read(log).matches("(?s).*\n\\d{4}-\\d\\d-\\d\\d [\\d:.]+, getPASState, STB0001, ok\n"));

		File crash = new File(AgentHost.DATA_DIR, "log/PASException.log");
		FileUtil.writeCrashLog(crash.getPath(), filled(1048000));
		FileUtil.writeCrashLog(crash.getPath(), "second");
		// No newline is added to crash logs: 1048000 plus the six bytes of "second".
		assertEquals(1048006, crash.length());
		FileUtil.writeCrashLog(crash.getPath(), filled(600));
		// 1048006 plus 600 passes 1048576, so the crash log starts over with only the new text.
		assertEquals(filled(600), read(crash));
	}

	@Test
	public void certificateFilesTellTheState() {
		// The codes as the calls return them in turn: 2 with no file, 0 for a change with nothing
		// saved, 1 after saving and again on a second save, 3 for a change after that with a read
		// of 0, then 3 for the next save and 1 for the read that follows.
		assertEquals(2, FileUtil.readCertificate());
		assertEquals(0, FileUtil.changeCertificate());
		assertEquals(1, FileUtil.saveCertificate());
		assertEquals(1, FileUtil.readCertificate());
		assertEquals(1, FileUtil.saveCertificate());
		assertEquals(3, FileUtil.changeCertificate());
		assertEquals(0, FileUtil.readCertificate());
		assertEquals(3, FileUtil.saveCertificate());
		assertEquals(1, FileUtil.readCertificate());
	}

	@Test
	public void serverListKeepsTheReceiverAndUpnsEntries() throws Exception {
		File list = new File(AgentHost.SERVER_LIST);
		// Lines in the agent's form, without a closing tag; the log entry is ignored, and address
		// and port are joined with a colon.
		Files.write(list.toPath(), ("<servers>\n"
				+ "server id=\"log\" address=\"http://10.0.0.9\" port=\"9\" \n"
				+ "server id=\"upmc\" address=\"http://127.0.0.1\" port=\"18080\" \n"
				+ "server id=\"upns\" address=\"tcp://127.0.0.1\" port=\"11883\" \n").getBytes(StandardCharsets.UTF_8));
		JSONObject servers = FileUtil.getPushServerList("STB0001");
		assertEquals("http://127.0.0.1:18080", servers.getString("CUSTOM_RECEIVER_SERVER_URL"));
		assertEquals("tcp://127.0.0.1:11883", servers.getString("CUSTOM_UPNS_SERVER_URL"));
		assertEquals("STB0001", servers.getString("STB_ID"));
		// An empty box id leaves STB_ID out of the result.
		assertFalse(FileUtil.getPushServerList("").has("STB_ID"));
		// An upmc entry alone is enough for the receiver URL.
		Files.write(list.toPath(), "server id=\"upmc\" address=\"http://127.0.0.1\" port=\"18080\"\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("http://127.0.0.1:18080", FileUtil.getPushServerList("STB0001").getString("CUSTOM_RECEIVER_SERVER_URL"));

		Files.write(list.toPath(), "server id=\"log\" address=\"http://10.0.0.9\" port=\"9\" \n".getBytes(StandardCharsets.UTF_8));
		// A list with neither upmc nor upns, and a missing file, both give null.
		assertNull(FileUtil.getPushServerList("STB0001"));
		list.delete();
		assertNull(FileUtil.getPushServerList("STB0001"));
	}
}
