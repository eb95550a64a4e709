package m.client.push.library;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;

import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.utils.PushUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerTest {

	@Test
	public void parsesTheAssetManifestWithItsDefaults() throws Exception {
		PushLibraryState.reset();
		Context context = RuntimeEnvironment.getApplication();
		PushHandler.getInstance().initPushConfigInfo(context);
		PushConfigInfo info = PushHandler.getInstance().getPushConfigInfo(context);

		assertEquals("UPNS", info.getPushType());
		assertEquals("stb", info.getDeviceType());
		assertEquals("inapp", info.getUpnsServiceType());
		assertEquals("user", info.getServerPolicy());
		assertEquals("/", info.getReceiverServerUrl());
		assertEquals("UPNS", PushUtils.getStringFromStorage("API_TYPE", context));
		assertEquals("", PushUtils.getStringFromStorage("PACKAGE_NAME", context, "unset"));
		assertEquals(Arrays.asList("com.evtavik.stbPush.receiver.MessageArrivedReceiver"),
				PushUtils.getPathAndroidManifestReceiver(".UPNS_MESSAGE_ARRIVED"));
	}
}
