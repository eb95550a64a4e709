package m.client.push.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import m.client.push.library.common.FileLogger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.service.LogNetworkManager;
import m.client.push.library.utils.PushUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pushstub.PushServers;

/** L17: the agent app's install and installed check; L18: the error log upload; L19: the push log file. */
@RunWith(RobolectricTestRunner.class)
public class AgentInstallAndLogJobsTest {
	private static final byte[] APK = "PK stand-in agent apk".getBytes();
	private LibraryBox box;

	@After
	public void tearDown() throws Exception {
		PushLibraryState.reset();
	}

	/** The agent-mode settings of the app's Manifest.xml upns block; returns the app's activity. */
	private Activity agentMode() throws Exception {
		box = new LibraryBox(false);
		PushConfigInfo settings = PushManager.getInstance().getPushConfigInfo(box.app);
		settings.setUpnsServiceType("agent");
		settings.setAgentPackageName("com.evtavik.agent");
		settings.setAgentApkName("PushAgent.apk");
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void installAgent(int flags) {
		PackageInfo info = new PackageInfo();
		info.applicationInfo = new ApplicationInfo();
		info.packageName = info.applicationInfo.packageName = "com.evtavik.agent";
		info.applicationInfo.flags = flags;
		shadowOf(box.app.getPackageManager()).installPackage(info);
	}

	@Test
	public void theAgentApkFromTheAssetsIsHandedToTheInstallerAndThenCountsAsInstalled() throws Exception {
		Activity activity = agentMode();
		// the APK in the app's assets, as src/main/assets would hold it
		File zip = File.createTempFile("assets", ".zip");
		zip.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("assets/PushAgent.apk"));
			out.write(APK);
		}
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(activity.getAssets(), zip.getPath());
		assertFalse(PushManager.getInstance().isInstalledPushAgent(box.app));
		PushManager.getInstance().installPushAgent(activity);

		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("PushAgent.apk", install.getData().getLastPathSegment());
		assertArrayEquals(APK, Files.readAllBytes(activity.getFileStreamPath("PushAgent.apk").toPath()));
		installAgent(0);
		assertTrue(PushManager.getInstance().isInstalledPushAgent(box.app));
	}

	@Test
	public void aSystemPackageOfTheNameDoesNotCountAndAMissingApkStartsNoInstaller() throws Exception {
		Activity activity = agentMode();
		installAgent(ApplicationInfo.FLAG_SYSTEM);
		assertFalse(PushManager.getInstance().isInstalledPushAgent(box.app));

		PushManager.getInstance().getPushConfigInfo(box.app).setAgentApkName("Missing.apk");
		PushManager.getInstance().installPushAgent(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void anErrorLogReachesTheLogServerOnce() throws Exception {
		box = new LibraryBox(false);
		PushServers servers = LibraryBox.servers();
		// the app's own log server, read with the settings
		PushUtils.setStringToStorage(PushConstants.KEY_CUSTOM_LOG_SERVER_URL, servers.logUrl(), box.app);
		int before = servers.log().entries().size();

		LogNetworkManager.getInstance(box.app).sendErrorLog("gcm token is null");
		assertTrue(LibraryBox.await(() -> servers.log().entries().size() > before, 10000));
		LibraryBox.await(() -> false, 1000);
		assertEquals(before + 1, servers.log().entries().size());
		JSONObject log = new JSONObject(servers.log().entries().get(before).log);
		assertEquals("gcm token is null", log.getString("error"));
		assertEquals("0", log.getString("retry count :"));
		assertEquals("UPNS", log.getString("pushtype"));
		assertEquals(servers.logUrl(), box.stored("LOG_SERVER_URL"));
	}

	@Test
	public void withoutALogServerNoErrorLogIsSent() throws Exception {
		box = new LibraryBox(false);
		int before = LibraryBox.servers().log().entries().size();
		LogNetworkManager.getInstance(box.app).sendErrorLog("no server");
		LibraryBox.await(() -> false, 500);
		assertEquals(before, LibraryBox.servers().log().entries().size());
	}

	@Test
	public void thePushLogFileIsWrittenAndStartedOver() throws Exception {
		// the agent's PASMainService switches the library's logging to the file on
		box = new LibraryBox(true);
		File file = new File(box.app.getFilesDir(), "push_log.txt");
		PushLog.d("L19", "before the restart");
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("L19 \t before the restart"));

		FileLogger.startFileLogging(box.app);
		PushManager.getInstance().initPushServer(box.app, new JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", LibraryBox.servers().receiverUrl()));
		String text = new String(Files.readAllBytes(file.toPath()));
		assertFalse(text.contains("before the restart"));
		assertTrue(text, text.contains("SERVER_INFO [PARAMS] \t {"));
	}
}
