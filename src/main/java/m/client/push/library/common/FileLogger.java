/*
 * Mirrors this process's logcat output into the push file log. startFileLogging stores the
 * context, initializes PushFileLog and calls startThread. startThread spawns a logcat process and,
 * once per class lifetime, a background thread that drains that process's output through
 * getAdbLogCat every two seconds. All state is static, so the process, reader and thread are
 * shared by every caller.
 */
package m.client.push.library.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileLogger {
	static Context mContext = null;
    static Thread runner = null;
    static Process proc = null;
    static BufferedReader reader = null;

    public static void startFileLogging(Context context) {
    	mContext = context;
    	PushFileLog.initialize(context, true);
        startThread();
    }

    public static synchronized void startThread() {
    	try {
        proc = Runtime.getRuntime().exec("logcat");
    	}catch(Exception e) {
    		e.printStackTrace();
    	}

        // Each call execs a fresh logcat into proc, but only the first call starts a copier; an
        // existing reader keeps reading the earlier process until an IOException clears it.
        if (runner == null) {
            runner = new Thread(null, logcatCopier, "send_data");
            runner.start();
        }
    }
    
    private static Runnable logcatCopier = new Runnable() {
    	public void run() {
    		try {
    			while(true) {
		    		Thread.sleep(2000);
		    		getAdbLogCat();
    			}
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    };
    
    public static void getAdbLogCat() {
        int pid = android.os.Process.myPid();
        String line;
        try {
        	// If exec failed, proc is null and the NullPointerException here escapes to run(),
        	// ending the copier thread. Otherwise readLine blocks for new lines, so this call
        	// normally returns only when the stream ends.
        	if(reader == null) {
        		reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        	}
            while (true) {
            	line = reader.readLine();
            	if(line == null) {
            		break;
            	}
            	
                if (line.indexOf("GC_CONCURRENT") > -1) {
                	continue;
            	}
                
                // keep only lines belonging to this process
                if (line.contains(String.valueOf(pid))) {
                	PushFileLog.write("%s \t %s", "Morpheus Log: ", line + System.getProperty("line.separator"));
                }
            }
            
        } catch (IOException e) {
			e.printStackTrace();
			if(reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
    }
}
