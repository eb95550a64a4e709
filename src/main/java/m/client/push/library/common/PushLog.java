package m.client.push.library.common;

import android.content.Context;
import android.util.Log;

/**
 * Tagged logging for the push library. A message at or above setLevel goes to logcat, and to
 * PushFileLog as well while useFileLog is on.
 */
public class PushLog {
	/**
	 * The level values match Logger's, which match the android.util.Log priority constants.
	 * ALL lets every level through and NONE none.
	 */
	public final static int ALL = 1;
	public final static int VERBOSE = Logger.VERBOSE;
	public final static int DEBUG = Logger.DEBUG;
	public final static int INFO = Logger.INFO;
	public final static int WARN = Logger.WARN;
	public final static int ERROR = Logger.ERROR;
	public final static int NONE = 999;

	public static int setLevel = NONE;
	public static boolean useFileLog = false;

	public static void setDebugOn(boolean on) {
		setLevel = on ? ALL : NONE;
	}

	public static void setUseLogging(String use, Context context) {
		Logger.USE_LOG = "Y".equalsIgnoreCase(use);
	}

	/**
	 * newFile starts the push log file over, see PushFileLog.initialize.
	 */
	public static void setUseFileLogging(Context context, String use, boolean newFile) {
		useFileLog = "Y".equalsIgnoreCase(use);
		if (useFileLog) {
			PushFileLog.initialize(context, newFile);
		}
	}

	public static void setUseFileLogDisable() {
		useFileLog = false;
	}

	public static void v(String tag, String msg) {
		if (setLevel <= VERBOSE) {
			Log.v(tag, msg);
			writeFile(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (setLevel <= DEBUG) {
			Log.d(tag, msg);
			writeFile(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (setLevel <= INFO) {
			Log.i(tag, msg);
			writeFile(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (setLevel <= WARN) {
			Log.w(tag, msg);
			writeFile(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (setLevel <= ERROR) {
			Log.e(tag, msg);
			writeFile(tag, msg);
		}
	}

	private static void writeFile(String tag, String msg) {
		if (useFileLog) {
			PushFileLog.write("%s \t %s", tag, msg);
		}
	}
}
