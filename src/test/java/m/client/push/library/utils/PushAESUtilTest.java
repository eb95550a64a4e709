package m.client.push.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushAESUtilTest {

	@Test
	public void encryptIsStableAndDecryptReversesIt() throws Exception {
		PushAESUtil aes = PushAESUtil.getInstance(RuntimeEnvironment.getApplication());

		// Stored keys are looked up by their encrypted form, so the output must not vary.
		String encrypted = aes.encrypt("UPNS_PSID");
		assertEquals(encrypted, aes.encrypt("UPNS_PSID"));
		assertNotEquals("UPNS_PSID", encrypted);
		assertEquals("UPNS_PSID", aes.decrypt(encrypted));

		// GCMIntentService doubles a 16-character push key into SEED's key and IV.
		assertEquals(16, aes.decrypt(aes.getkey()).length());
	}
}
