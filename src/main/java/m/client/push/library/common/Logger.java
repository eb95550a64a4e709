/*
 * Static logging helpers over android.util.Log that attribute each message to the calling source
 * file and method by reading the current thread's stack trace. Output is gated by
 * PushLog.setLevel: the print and printHex families return at once when it equals PushLog.NONE.
 * The e/w/i/d/v family emits only when the configured level is at or below the message's level,
 * writing to logcat when BuildConfig.DEBUG is set and to PushFileLog when PushLog.useFileLog is
 * set. The printHex overloads narrow a ByteBuffer or array slice to a byte array, also require
 * HEX_LOG, and end in a 16-bytes-per-row dump.
 */
package m.client.push.library.common;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import m.client.push.library.BuildConfig;

public class Logger {
	/**
	 * These match the android.util.Log priority values that print(level, ...) switches on; ASSERT
	 * has no case there, so it prints nothing.
	 */
	public final static int VERBOSE = 2;
	public final static int DEBUG = 3;
	public final static int INFO = 4;
	public final static int WARN = 5;
	public final static int ERROR = 6;
	public final static int ASSERT = 7;
	
	public static boolean USE_LOG = false;
	public static boolean HEX_LOG = false;

	public static int setLevel = PushLog.NONE;

	/**
	 * Returns a lowercase digit, or the char 0 when digit or radix is out of range; digit 11 with
	 * radix 16 gives 'a' - 10 + 11 = 'b'.
	 */
	public static char forDigit(int digit, int radix) {
		 if (digit >= radix || digit < 0) {
		     return 0;
		 }
		 if (radix < 2 || radix > 36) {
		     return 0;
		 }
		 if (digit < 10) {
		     return (char)('0' + digit);
		 }
		 return (char)('a' - 10 + digit);
    }

	public static boolean isInvalidCharacter(char letter){
		// Bytes are cast to char before this check, so a negative byte such as 0x80 becomes 0xFF80
		// and is shown as '.', like control codes and 126.
		if ( letter < 32 || letter > 125  ){
			return true;
		}
		return false;
	}

	public static void printHex(String title, java.nio.ByteBuffer input,int inOff,int len){
		if(HEX_LOG == false) return;
		try{
			// Frame 3 is taken as the code being logged; a null input makes the delegate throw
			// NullPointerException, which is swallowed, so nothing prints.
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			String method = stack[3].getMethodName();
			String filename = stack[3].getFileName();
			filename = checkFileName(filename);
			printHex(VERBOSE, filename, method, title, input, inOff, len);
		}catch(NullPointerException e){

		}
	}

	/**
	 * Copies inOff + len bytes starting at buffer index 0, whatever the current position is, and
	 * then puts the position back. inOff then indexes into that copy.
	 */
	public static void printHex(int level, String clsName, String methodName, String title, java.nio.ByteBuffer input,int inOff,int len){
		if(HEX_LOG == false) return;
		if(PushLog.setLevel ==  PushLog.NONE) return;

		// inOff + len must not exceed the buffer's limit, or get throws BufferUnderflowException.
		// The Buffer casts bind to Buffer's own rewind and position signatures, not ByteBuffer's
		// covariant overrides, which not every runtime provides.
		int _tmpPos = input.position();
		((Buffer) input).rewind();
		byte[] _tmp = new byte[inOff + len];
		input.get(_tmp);
		((Buffer) input).position(_tmpPos);
		printHex(level, clsName, methodName, title, _tmp, inOff, len);
	}

	public static void printHex(byte[] input){
		if(HEX_LOG == false) return;
		if(PushLog.setLevel ==  PushLog.NONE) return;

		try {
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			String method = stack[3].getMethodName();
			String filename = stack[3].getFileName();
			filename = checkFileName(filename);
			printHex(VERBOSE, filename, method, input);
		}catch(NullPointerException e){

		}
	}
	
	public static void printHex(String title, byte[] input,int inOff,int len){
		if(HEX_LOG == false) return;
		if(PushLog.setLevel ==  PushLog.NONE) return;

		try{
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			String method = stack[3].getMethodName();
			String filename = stack[3].getFileName();
			filename = checkFileName(filename);
			printHex(VERBOSE, filename, method, title, input, inOff, len);
		}catch(NullPointerException e){

		}
	}

	public static void printHex(int level, String clsName, String methodName, String title, byte[] input, int inOff, int len){
		if(HEX_LOG == false) return;
		if(PushLog.setLevel ==  PushLog.NONE) return;

		// Logs a header such as "[key] 4bytes", then copies the slice so the dumper can treat the
		// whole array as data; an out-of-range inOff or len makes arraycopy throw
		// IndexOutOfBoundsException.
		print(level, clsName, methodName, "[" + title + "] " + len + "bytes");
		byte[] tmp = new byte[len];
		System.arraycopy(input, inOff, tmp, 0, len);
		printHex(level, clsName, methodName, tmp);
	}

	

	public static void printHex(int level, String clsName, String methodName, byte[] input){
		if(HEX_LOG == false) return;
		if(PushLog.setLevel ==  PushLog.NONE) return;

		int length = input.length;
		// The loop runs line + 1 times, so a length that is a multiple of 16 ends with an empty
		// row: 32 bytes give rows at offsets 0, 10 and 20, the last holding no bytes.
		int line = length/16;

		print(level, clsName, methodName, "     00 01 02 03 04 05 06 07 08 09 10 11 12 13 14 15    0123456789abcdef");
		print(level, clsName, methodName, "     ===============================================    ================");

		for( int i = 0 ; i <= line ; i ++){
			StringBuffer d = new StringBuffer();
			// The offset is hex plus a space, zero-padded to 5 characters, so row 1 prints "0010
			// "; the header labels columns 00 to 15 in decimal.
			d.append(fillZerosAhead(Integer.toHexString((i*16)) + " " , 5));
			int column = Math.min(16, length-(i*16));

			for ( int j = 0 ; j < column ; j ++ ){

				// Masking with 0xF undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6
				// & 0xF is 10, printed as 'A'.
				char hi = forDigit((input[ (i*16) + j ] >> 4) & 0xF, 16);
				char lo = forDigit(input[(i*16) + j] & 0xF, 16);

				d.append(Character.toUpperCase(hi));
				d.append(Character.toUpperCase(lo));
				d.append(':');

			}

			// pad short rows so the character column stays aligned
			for ( int j = 16 ; j >= column ; j -- ) {
				// Runs 17 - column times, so every row's byte area is 51 characters wide: a full
				// row gets one three-space pad, a 4-byte row gets 13.
				d.append("   ");
			}

			for ( int j = 0 ; j < column ; j ++ ){
				char tmp = (char) input[( i * 16 )+ j];
				if ( isInvalidCharacter(tmp) ){
					d.append('.');
				}else{
					d.append((char) input[(i * 16) + j]);
				}
			}

			d.append("\n");
			print(level, clsName, methodName, d.toString());
		}

	}

	public static void print(String logData){
		if(PushLog.setLevel ==  PushLog.NONE) return;

		try{
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			String method = stack[3].getMethodName();
			String filename = stack[3].getFileName();
			filename = checkFileName(filename);
			// Prefixed with the caller's line and method, e.g. "(42) [onCreate] text", always at
			// verbose priority.
			Log.v(filename , "(" + stack[3].getLineNumber() + ")" + " [" + method + "] " + logData);
		}catch(NullPointerException e){}
	}

	public static void print(String logData, int lineCnt){
		if(PushLog.setLevel ==  PushLog.NONE) return;

		try{
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			String method = stack[3].getMethodName();
			String filename = stack[3].getFileName();
			filename = checkFileName(filename);
			// Writes the same message lineCnt times; zero or a negative count writes nothing.
			for(int i=0;i<lineCnt;i++)
				Log.v(filename , "[" + method + "] " + logData);
		}catch(NullPointerException e){}
	}


	public static void print(String methodName, String logData){
		if(PushLog.setLevel ==  PushLog.NONE) return;

		try{
			// Only the file name comes from the stack; the method name is the caller's argument.
			String filename = Thread.currentThread().getStackTrace()[3].getFileName();
			filename = checkFileName(filename);
			Log.v(filename , "[" + methodName + "] " + logData);
		}catch(NullPointerException e){}
	}


	public static void print(int level, String className, String logData){
		if(PushLog.setLevel ==  PushLog.NONE) return;

		try{
			String method = Thread.currentThread().getStackTrace()[3].getMethodName();
			print(level, className, method, logData);
		}catch(NullPointerException e){
		}
	}
	
	public static void print(String clsName, String methodName, String logData){
		if(PushLog.setLevel ==  PushLog.NONE) return;
		print(VERBOSE, clsName, methodName, logData);
	}

	public static void print(int level, String clsName, String methodName, String logData){
		if(PushLog.setLevel ==  PushLog.NONE) return;

		// A level outside VERBOSE to ERROR matches no case and is dropped.
		switch(level){
			case VERBOSE:
				Log.v(clsName , "[" + methodName + "] " + logData);
				break;
			case DEBUG:
				Log.d(clsName , "[" + methodName + "] " + logData);
				break;
			case INFO:
				Log.i(clsName , "[" + methodName + "] " + logData);
				break;
			case WARN:
				Log.w(clsName , "[" + methodName + "] " + logData);
				break;
			case ERROR:
				Log.e(clsName , "[" + methodName + "] " + logData);
				break;
		}
	}


	public static void e(String str) {
		e(false, str);
	}

	public static void e(boolean clean, String str) {
		// Frame 4 is one level above the frame 3 used by print, skipping the one-argument
		// overload, so calling e(boolean, String) directly attributes the message to its caller's
		// caller. clean drops the line and method prefix; the file log always gets only file name
		// and text.
		if(PushLog.setLevel <= PushLog.ERROR) {
			try{
				StackTraceElement[] stack = Thread.currentThread().getStackTrace();
				String method = stack[4].getMethodName();
				String filename = stack[4].getFileName();
				filename = checkFileName(filename);
				if (BuildConfig.DEBUG) {
					if (clean)
						Log.e(filename, str);
					else
						Log.e(filename, "(" + stack[4].getLineNumber() + ")" + "[" + method + "] " + str);
				}
				if (PushLog.useFileLog)
					PushFileLog.write("%s \t %s", filename, str);
			}catch(NullPointerException e){}
		}
	}

	public static String getLog(String str) {
		StringBuilder sb = new StringBuilder();
		try {
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			String method = stack[3].getMethodName();
			String filename = stack[3].getFileName();
			filename = checkFileName(filename);
			// Joins file, line, method and text with commas, e.g. "Main,(12),[run] ,text"; after a
			// NullPointerException whatever was built so far is returned.
			sb.append(filename)
					.append(",")
					.append("(" + stack[3].getLineNumber() + ")")
					.append(",")
					.append("[" + method + "] ")
					.append(",")
					.append(str);
		} catch(NullPointerException e) {

		}
		return sb.toString();
	}
	public static String getTraceLog(Exception ex) {
		StringBuilder sb = new StringBuilder();
		try {
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			String method = stack[3].getMethodName();
			String filename = stack[3].getFileName();
			filename = checkFileName(filename);
			StringBuilder buff = new StringBuilder();
			// A null ex throws here before the null check below; the exception is caught and an
			// empty string returned. A non-null trace goes both to standard error and into the
			// returned text.
			ex.printStackTrace();
			if (ex != null) {
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				buff.append(sw.toString());

			}
			sb.append(filename)
					.append(",")
					.append("(" + stack[3].getLineNumber() + ")")
					.append(",")
					.append("[" + method + "] ")
					.append(",")
					.append(buff.toString());
		} catch (NullPointerException e) {

		}
		return sb.toString();
	}

	public static void w(String str) {
		w(false, str);
	}
	
	public static void w(boolean clean, String str) {
		// Same flow as e(boolean, String), with the WARN threshold and Log.w.
		if(PushLog.setLevel <= PushLog.WARN) {
			try{
				StackTraceElement[] stack = Thread.currentThread().getStackTrace();
				String method = stack[4].getMethodName();
				String filename = stack[4].getFileName();
				filename = checkFileName(filename);
				if (BuildConfig.DEBUG) {
					if (clean)
						Log.w(filename, str);
					else
						Log.w(filename, "(" + stack[4].getLineNumber() + ")" + "[" + method + "] " + str);
				}
				if (PushLog.useFileLog)
					PushFileLog.write("%s \t %s", filename, str);
			}catch(NullPointerException e){
			}
		}
	}

	public static void i(String str) {
		i(false, str);
	}
	
	public static void i(boolean clean, String str) {
		// Same flow as e(boolean, String), with the INFO threshold and Log.i.
		if(PushLog.setLevel <= PushLog.INFO) {
			try{
				StackTraceElement[] stack = Thread.currentThread().getStackTrace();
				String method = stack[4].getMethodName();
				String filename = stack[4].getFileName();
				filename = checkFileName(filename);
				if (BuildConfig.DEBUG) {
					if (clean)
						Log.i(filename, str);
					else
						Log.i(filename, "(" + stack[4].getLineNumber() + ")" + "[" + method + "] " + str);
				}
				if (PushLog.useFileLog)
					PushFileLog.write("%s \t %s", filename, str);
			}catch(NullPointerException e){
			}
		}
	}
	
	public static void d(String str) {
		d(false, str);
	}
	
	public static void d(boolean clean, String str) {
		// Same flow as e(boolean, String), with the DEBUG threshold and Log.d.
		if(PushLog.setLevel <= PushLog.DEBUG) {
			try{
				StackTraceElement[] stack = Thread.currentThread().getStackTrace();
				String method = stack[4].getMethodName();
				String filename = stack[4].getFileName();
				filename = checkFileName(filename);
				if (BuildConfig.DEBUG) {
					if (clean)
						Log.d(filename, str);
					else
						Log.d(filename, "(" + stack[4].getLineNumber() + ")" + "[" + method + "] " + str);
				}
				if (PushLog.useFileLog)
					PushFileLog.write("%s \t %s", filename, str);
			}catch(NullPointerException e){
			}
		}
	}
	
	public static void v(String str) {
		v(false, str);
	}
	
	public static void v(boolean clean, String str) {
		// Same flow as e(boolean, String), with the VERBOSE threshold and Log.v.
		if(PushLog.setLevel <= PushLog.VERBOSE) {
			try{
				StackTraceElement[] stack = Thread.currentThread().getStackTrace();
				String method = stack[4].getMethodName();
				String filename = stack[4].getFileName();
				filename = checkFileName(filename);
				if (BuildConfig.DEBUG) {
					if (clean)
						Log.v(filename, str);
					else
						Log.v(filename, "(" + stack[4].getLineNumber() + ")" + "[" + method + "] " + str);
				}
				if (PushLog.useFileLog)
					PushFileLog.write("%s \t %s", filename, str);
			}catch(NullPointerException e){
			}
		}
	}


	public static String fillZerosAhead(String s, int length){
		// A string longer than length comes back unchanged; a shorter one gets leading '0's, so
		// "a" with length 3 becomes "00a".
		if(s.length() > length ) return s;
		char[] chars = s.toCharArray();
		char[] result = new char[length];

		int i = 0;
		for( i = 0 ; i < length - s.length() ; i ++ ) {
			result[i] = '0';
		}
		for ( int j = 0 ; j < s.length() ; j++, i++ ){
			result[i] = chars[j];
		}
		return new String(result);
	}
	// strips the ".java" extension from a stack frame's file name
	private static String checkFileName(String filename) {
		// "Logger.java" becomes "Logger"; null yields an empty name, and a name of five or fewer
		// characters is kept whole.
		return filename == null ? "" : filename.length() > 5 ? filename.substring(0, filename.length() - 5) : filename;
	}
	/**
	 * Shared by all threads; setEndTime logs elapsed milliseconds divided by 1000.0, so 1500 ms
	 * prints 1.5. Without a prior setStartTime, start is 0 and the result is seconds since the
	 * epoch.
	 */
	private static long start;
	public static void setStartTime() {
		start = System.currentTimeMillis();
	}
	public static void setEndTime() {
		long end = System.currentTimeMillis();
		v("reload end time [" + (end-start)/1000.0 + "]");
	}
}
