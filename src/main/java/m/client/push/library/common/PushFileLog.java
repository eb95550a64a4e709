package m.client.push.library.common;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends log lines to the push log file in the app's files directory.
 */
public class PushFileLog {
	private static final String FILE_NAME = "push_log.txt";
	private static File mLogFile = null;

	/**
	 * newFile deletes what an earlier run wrote, so the file starts over.
	 */
	public static synchronized void initialize(Context context, boolean newFile) {
		mLogFile = new File(context.getFilesDir(), FILE_NAME);
		if (newFile) {
			mLogFile.delete();
		}
	}

	/**
	 * Writes one line, formatted with String.format. Nothing is written before initialize.
	 */
	public static synchronized void write(String format, Object... args) {
		if (mLogFile == null) {
			return;
		}
		try (FileWriter writer = new FileWriter(mLogFile, true)) {
			writer.write(String.format(format, args) + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
