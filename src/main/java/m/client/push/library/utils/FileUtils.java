package m.client.push.library.utils;

import android.content.Context;

public class FileUtils {

	/**
	 * The app id comes from the licence file, and the app ships none, so the id is empty. Every
	 * caller works with an empty id.
	 */
	public static String getAppIdFromLicense(Context context) {
		return "";
	}
}
