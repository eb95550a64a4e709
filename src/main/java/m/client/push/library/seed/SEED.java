package m.client.push.library.seed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SEED (RFC 4269) decryption of push message text, in CBC mode with PKCS#7 padding.
 */
public class SEED {

	/**
	 * data is the Base64 of the cipher text. The first 16 bytes of key are the SEED key and the
	 * next 16 the IV, which is why a 16-character key is doubled before it is passed in.
	 */
	public static byte[] decryptFromBase64(String data, String key) throws InvalidCipherTextException {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		byte[] in = Base64.decode(data, Base64.DEFAULT);

		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		cipher.init(false, new ParametersWithIV(new KeyParameter(keyBytes, 0, 16), keyBytes, 16, 16));

		byte[] out = new byte[cipher.getOutputSize(in.length)];
		int len = cipher.processBytes(in, 0, in.length, out, 0);
		len += cipher.doFinal(out, len);
		return Arrays.copyOf(out, len);
	}
}
