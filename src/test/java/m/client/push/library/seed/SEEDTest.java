package m.client.push.library.seed;

import static org.junit.Assert.assertArrayEquals;

import android.util.Base64;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SEEDTest {

	@Test
	public void decryptsTheRfc4269VectorWithKeyThenIvFromTheKeyText() throws Exception {
		// RFC 4269 vector 1: key 00..00, plain text 00 01 .. 0F. The key text is 32 zero
		// characters, key then IV, so the first CBC block is the plain SEED block.
		byte[] block = Hex.decode("5EBAC6E0054E166819AFF1CC6D346CDB");

		// The PKCS#7 padding block (16 x 0x10), chained on the first block.
		byte[] padding = new byte[16];
		for (int i = 0; i < 16; i++) {
			padding[i] = (byte) (0x10 ^ block[i]);
		}
		SEEDEngine engine = new SEEDEngine();
		engine.init(true, new KeyParameter(new byte[16]));
		byte[] paddingBlock = new byte[16];
		engine.processBlock(padding, 0, paddingBlock, 0);

		String data = Base64.encodeToString(Arrays.concatenate(block, paddingBlock), Base64.DEFAULT);
		assertArrayEquals(Hex.decode("000102030405060708090A0B0C0D0E0F"),
				SEED.decryptFromBase64(data, new String(new char[32])));
	}
}
