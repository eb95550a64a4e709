package m.client.push.library.utils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the push settings. ECB mode makes the output depend on the input alone, so
 * a stored key can be looked up by its encrypted form.
 */
public class PushAESUtil {
	private static PushAESUtil instance = null;

	/**
	 * 16 hex characters of the name-based UUID of the package name. Their bytes are the AES key,
	 * and the same text is the push key of PBK messages.
	 */
	private final String mKey;
	private final SecretKeySpec mKeySpec;

	private PushAESUtil(Context context) {
		mKey = UUID.nameUUIDFromBytes(context.getPackageName().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 16);
		mKeySpec = new SecretKeySpec(mKey.getBytes(StandardCharsets.UTF_8), "AES");
	}

	public static synchronized PushAESUtil getInstance(Context context) {
		if (instance == null) {
			instance = new PushAESUtil(context);
		}
		return instance;
	}

	public String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, mKeySpec);
		return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	public String decrypt(String encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, mKeySpec);
		return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	/**
	 * The push key, encrypted; decrypt gives it back.
	 */
	public String getkey() throws Exception {
		return encrypt(mKey);
	}
}
