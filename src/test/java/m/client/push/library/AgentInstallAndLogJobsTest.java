/*
 * Drives PushManager's agent install and installed check, LogNetworkManager's error log upload and
 * PushLog's file logging inside the app that PushLibraryTestBase sets up. Agent mode and the
 * package and APK names are set on the app's PushConfigInfo before the install calls read them.
 * The APK is put into a zip added to the activity's assets, and the installer intent and the
 * copied file are read back through Robolectric shadows. The log server's entries are counted from
 * their number before each send, as those servers stay up across tests.
 */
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The agent app's install and installed check, the error log upload and the push log file. */
@RunWith(RobolectricTestRunner.class)
public class AgentInstallAndLogJobsTest extends PushLibraryTestBase {
	/**
	 * Bytes put into the asset zip and compared with the copy that installPushAgent writes to the
	 * app's files.
	 */
	private static final byte[] APK = "PK stand-in agent apk".getBytes();

	/** The agent-mode settings of the app's Manifest.xml upns block; returns the app's activity. */
	private Activity agentMode() throws Exception {
		// The setters change the config object that PushManager returns for the app, so no save
		// step follows.
		PushConfigInfo settings = push.getPushConfigInfo(app);
		settings.setUpnsServiceType("agent");
		settings.setAgentPackageName("com.evtavik.agent");
		settings.setAgentApkName("PushAgent.apk");
		// setup runs the activity through create, start and resume, so it can start the installer
		// intent.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The flags decide the installed check: 0 counts as installed, FLAG_SYSTEM does not.
	 */
	private void installAgent(int flags) {
		PackageInfo info = new PackageInfo();
		info.applicationInfo = new ApplicationInfo();
		info.packageName = info.applicationInfo.packageName = "com.evtavik.agent";
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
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
		// addAssetPath is hidden, so it is called by reflection; the zip's "assets/" entry makes
		// PushAgent.apk readable through the activity's assets.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(activity.getAssets(), zip.getPath());
		assertFalse(push.isInstalledPushAgent(app));
		push.installPushAgent(activity);

		// installPushAgent copies the asset into the app's files and starts an ACTION_VIEW intent
		// whose URI ends in the file name.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("PushAgent.apk", install.getData().getLastPathSegment());
		assertArrayEquals(APK, Files.readAllBytes(activity.getFileStreamPath("PushAgent.apk").toPath()));
		// The installer does not run here, so the package is registered by hand before the check.
		installAgent(0);
		assertTrue(push.isInstalledPushAgent(app));
	}

	@Test
	public void aSystemPackageOfTheNameDoesNotCountAndAMissingApkStartsNoInstaller() throws Exception {
		Activity activity = agentMode();
		installAgent(ApplicationInfo.FLAG_SYSTEM);
		assertFalse(push.isInstalledPushAgent(app));

		// With no asset of this name, no installer activity is started.
		push.getPushConfigInfo(app).setAgentApkName("Missing.apk");
		push.installPushAgent(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void anErrorLogReachesTheLogServerOnce() throws Exception {
		// the app's own log server, read with the settings
		PushUtils.setStringToStorage(PushConstants.KEY_CUSTOM_LOG_SERVER_URL, servers.logUrl(), app);
		// Later assertions count only entries added after this point.
		int before = servers.log().entries().size();

		LogNetworkManager.getInstance(app).sendErrorLog("gcm token is null");
		assertTrue(idle(() -> servers.log().entries().size() > before, 10000));
		// A second second of idling gives any extra send time to show, so exactly one new entry
		// proves the log was sent once.
		idle(() -> false, 1000);
		assertEquals(before + 1, servers.log().entries().size());
		// The new entry sits at index before, and its log field holds the sent JSON.
		JSONObject log = new JSONObject(servers.log().entries().get(before).log);
		assertEquals("gcm token is null", log.getString("error"));
		assertEquals("0", log.getString("retry count :"));
		assertEquals("UPNS", log.getString("pushtype"));
		// The custom URL set above is also stored under LOG_SERVER_URL.
		assertEquals(servers.logUrl(), stored("LOG_SERVER_URL"));
	}

	@Test
	public void withoutALogServerNoErrorLogIsSent() throws Exception {
		// No custom log server URL is stored in this test, so nothing reaches the log server
		// within the half second.
		int before = servers.log().entries().size();
		LogNetworkManager.getInstance(app).sendErrorLog("no server");
		idle(() -> false, 500);
		assertEquals(before, servers.log().entries().size());
	}

	@Test
	public void thePushLogFileIsWrittenAndStartedOver() throws Exception {
		// the agent's PASMainService switches the library's logging to the file on
		host.boot();
		File file = new File(app.getFilesDir(), "push_log.txt");
		PushLog.d("PushLogTest", "before the restart");
		// Each line holds the tag, a tab and the message.
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("PushLogTest \t before the restart"));

		// Starting file logging again begins the file anew, so after init it holds only new lines,
		// among them the SERVER_INFO parameters that initPushServer logs.
		FileLogger.startFileLogging(app);
		init();
		String text = new String(Files.readAllBytes(file.toPath()));
		assertFalse(text.contains("before the restart"));
		assertTrue(text, text.contains("SERVER_INFO [PARAMS] \t {"));
	}
}
