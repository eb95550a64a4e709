package m.client.push.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushUtilsTest {

	@Test
	public void settingsRoundTripAndAreStoredEncrypted() {
		Context context = RuntimeEnvironment.getApplication();

		PushUtils.setStringToStorage("CUID", "stb-0001", context);
		assertEquals("stb-0001", PushUtils.getStringFromStorage("CUID", context));
		assertEquals("none", PushUtils.getStringFromStorage("CNAME", context, "none"));

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_50", Context.MODE_PRIVATE);
		assertFalse(prefs.contains("CUID"));
		assertFalse(prefs.getAll().containsValue("stb-0001"));
	}
}
