package m.client.push.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidXMLDecompressTest {

	@Test
	public void findsTheManifestReceiversOfAnActionAndNullWhenThereAreNone() {
		AndroidXMLDecompress xml = new AndroidXMLDecompress(RuntimeEnvironment.getApplication());

		assertEquals(Arrays.asList("com.evtavik.stbPush.receiver.MessageArrivedReceiver"),
				xml.getReceivers(new String[] { ".UPNS_MESSAGE_ARRIVED" }));
		// null, not an empty list, sends PushUtils to its default receiver for the action.
		assertNull(xml.getReceivers(new String[] { ".ACTION_UPNS" }));
	}
}
