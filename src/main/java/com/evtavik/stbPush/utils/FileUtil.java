/*
 * Keeps the push agent's state as files under its private data directory. Each registered app is
 * an empty file named after the app in the files directory, and loadRegisterApp replays those
 * names into PushAgentRegistManager. Certification state is which of two marker files, certificate
 * or nocertificate, exists. Agent log lines go to PASLog.log, which rolls over to PASLogOld.log
 * past LOG_FILE_SIZE. Crash logs are written under a fair write lock, and the server list and
 * software version are read from device configuration files.
 */
package com.evtavik.stbPush.utils;

import android.util.Log;

import com.evtavik.stbPush.constant.Constant;
import com.evtavik.stbPush.data.IPASLog;
import com.evtavik.stbPush.data.UPNSServerListData;
import com.evtavik.stbPush.manager.PushAgentRegistManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public class FileUtil
{
	private static final String TAG = FileUtil.class.getName();
	/**
	 * Only writeCrashLog takes this lock, and only its write side, so crash log writes are
	 * serialized among themselves but not with the other file methods here.
	 */
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * Single shared logger instance used by every static method in this class.
     */
    private static PASFileLog log = new PASFileLog();
	
	/**
	 * Registers an app by creating an empty file with its name. Returns false when the name
	 * resolves outside the files directory or creation throws.
	 */
	public static boolean registerApp(String appName)
	{
		final String filePath = "/data/data/com.evtavik.stbPush/files/";
		String writeFileName = filePath + appName;
		
		File file = new File(writeFileName);

		// Rejects names whose canonical path leaves the files directory: ../log/PASLog.log
		// resolves into the log directory and an empty name resolves to the directory itself, so
		// both return false.
		if(!isInsideDir(filePath, file)) {
			log.PASDebugELog(TAG, "registerApp() - invalid app name : " + appName);
			return false;
		}

		// An existing file counts as success, so a duplicate registration still returns true.
		if(file.exists()) {
			log.PASDebugLog(TAG, "writeFile() - exists");
		}
		else {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean unregisterApp(String appName)
	{
		final String filePath = "/data/data/com.evtavik.stbPush/files/";
		String writeFileName = filePath + appName;

		File file = new File(writeFileName);
		
		if(!isInsideDir(filePath, file)) {
			log.PASDebugELog(TAG, "unregisterApp() - invalid app name : " + appName);
			return false;
		}
		
		// Removing an app that was never registered also returns true; only a failed delete or a
		// rejected name returns false.
		if(file.exists()) {
			return file.delete();
		}
		else {
			return true;
		}
	}
	
	// 1: already certificated or newly created, 3: renamed from nocertificate, 4: error
	public static int saveCertificate() 
	{
		log.PASDebugLog(TAG, "saveCertificate()");

		final String filePath = "/data/data/com.evtavik.stbPush/certificate/";
		String fileName = "certificate";
		String nFileName = "nocertificate";

		File certName = new File(filePath + fileName);
		File nocertName = new File(filePath + nFileName);
		
		int resultFlag = 1;
		
		// Order of checks: an existing certificate file wins, then a nocertificate file is renamed
		// to certificate, otherwise a new empty certificate file is created.
		if(certName.exists()) {
			log.PASDebugLog(TAG, "Certificate() - exists");
		}
		else if(nocertName.exists()) {
			try {
				// The flag becomes 3 once renameTo returns, whatever boolean it gives; 4 is
				// reached only if the call throws.
				nocertName.renameTo(certName);
				resultFlag = 3;
				log.PASDebugLog(TAG, "NoCertificate() - reNameToCertificate");
			} catch (Exception e) {
				resultFlag = 4;
				e.printStackTrace();
			}
		}
		else {
			try {
				certName.createNewFile();
				log.PASDebugLog(TAG, "Certificate() - create");
			} catch (IOException e) {
				resultFlag = 4;
				e.printStackTrace();
			} 
		}
		
		return resultFlag;
	}
	
	// 0: not certificated, 1: certificated, 2: no certificate file
	public static int readCertificate()
	{
		final String filePath = "/data/data/com.evtavik.stbPush/certificate/";
		String fileName = "certificate";
		String nFileName = "nocertificate";

		File certName = new File(filePath + fileName);
		File nocertName = new File(filePath + nFileName);
		
		// nocertificate is checked first, so if both marker files exist the result is 0.
		if(nocertName.exists()) {
			log.PASDebugLog(TAG, "Certificate() - not exist");
			return 0;
		}
		else if(certName.exists()) {
			log.PASDebugLog(TAG, "Certificate() - exists");
			return 1;
		}

		return 2;
	}
	
	/**
	 * Marks the device as not certificated by renaming certificate to nocertificate; returns 0
	 * when no certificate file exists, 3 after the rename call and 4 if it throws.
	 */
	public static int changeCertificate()
	{
		final String filePath = "/data/data/com.evtavik.stbPush/certificate/";
		String fileName = "certificate";
		String nFileName = "nocertificate";
		int resultFlag = 0;
		
		File certName = new File(filePath + fileName);
		File nocertName = new File(filePath + nFileName);
		
		if(certName.exists()) {
			try {
				certName.renameTo(nocertName);
				log.PASDebugLog(TAG, "changeCertificate() - certificated false : rename to NoCertificated");
				resultFlag = 3;
			} catch (Exception e) {
				resultFlag = 4;
				e.printStackTrace();
			}
		}
		
		return resultFlag;
	}
	
	public static void loadRegisterApp()
	{
		log.PASDebugLog(TAG, "loadRegisterApp() - 1");
		
		//check dir
		final String dirPath = "/data/data/com.evtavik.stbPush/files/";

		File dir = new File(dirPath);
		
		if(dir.exists() && dir.isDirectory())
		{
			log.PASDebugLog(TAG, "loadRegisterApp() - 2");

			// listFiles returns null on an I/O error, which the check below treats like an empty
			// directory, so no apps are added.
			File[] appList = dir.listFiles();
			
			if(appList != null && appList.length != 0)
			{		
				log.PASDebugLog(TAG, "appList.length : " + appList.length);
				
				for(int i=0; i<appList.length; i++)
				{
					log.PASDebugLog(TAG, "app name : " + appList[i].getName());
					// Every file name found in the directory is added as a registered app,
					// whatever created it.
					PushAgentRegistManager.getInstance().addAppRegisterService(appList[i].getName());
				}
			}
		}
	}

    /**
     * Appends one line to PASLog.log. In pasLog mode the data is written as is, and null or empty
     * data returns false. In libCallLog mode it is prefixed with a timestamp, the API name and the
     * STB id. Any other mode writes an empty line.
     */
    public static boolean recordPASLog(String mode, String apiName, String stbid, String data)
    {
		log.PASDebugLog(TAG, "mode : " + mode + ", apiName : " + apiName + ", stbid : " + stbid + ", logData : " + data);

    	String path = "/data/data/com.evtavik.stbPush/log/";
    	String fileName = "PASLog.log";
    	String logPath = path + fileName;
		log.PASDebugLog(TAG, "logPath : " + logPath);
    	File logFile = new File(logPath);

		String logData = "";

    	if(mode.equalsIgnoreCase("pasLog")) {
    		if(data == null || data.length() == 0) {
    			return false;
    		}
    		
    		logData = data;
    		log.PASDebugLog(TAG, "pasLog - logData : " + logData);
    	}
    	else if(mode.equalsIgnoreCase("libCallLog")) {

			logData = DateUtil.getCurrentTimeYMDHms_sss() + ", " + apiName + ", " + stbid + ", " + data;    		
    		log.PASDebugLog(TAG, "PushLibCallLog - logData : " + logData);
    	}

		if(logFile.exists() == false) {
			createFile(logFile.getPath(), logData, false);
		}
		else {
			log.PASDebugLog(TAG, "log file len : " + logFile.length());
			// The check counts the encoded bytes of the new entry: if LOG_FILE_SIZE were 1000, a
			// 990-byte file plus a 20-byte entry gives 1010. The current file then becomes
			// PASLogOld.log and the entry starts a fresh PASLog.log.
			if(logFile.length() + logData.getBytes().length > Constant.LOG_FILE_SIZE) {
	
				String oldLogPath = "/data/data/com.evtavik.stbPush/log/PASLogOld.log";
				File oldLogFile = new File(oldLogPath);
	
				if(oldLogFile.exists() == false) {
					boolean result = oldLogFile.delete();
					log.PASDebugLog(TAG, "oldFile delete result : " + result);
				}
	
				// If the rename fails the entry is dropped and false is returned, leaving the
				// current file as it was.
				boolean result = logFile.renameTo(new File(oldLogPath));
				if(result == false) {
					log.PASDebugLog(TAG, "renameTo failed!!!");
					return false;
				}
	
				createFile(logPath, logData, false);
			}
			else {
				createFile(logFile.getPath(), logData, true);
			}
		}
		
		return true;
    }
	
	public static JSONObject getPushServerList(String szSTBID)
	{
		// Lines are scanned as plain text rather than parsed: a line needs both the server id and
		// the address tag to be considered, and only ids upmc and upns are kept.
		String filePath = "/data/btv_home/config/server-list.conf";
		File fServerlist = new File(filePath);
		ArrayList<UPNSServerListData> list = null;
		String tag_id = "server id";
		String tag_addr = "address";
		String tag_port = "port";
		
		if(fServerlist.exists() == false) {
			log.PASDebugELog(TAG, "server-list.conf not exist!!");
			return null;
		}
		
		JSONObject jsonData = null;
		
		try {
			InputStreamReader ir = new InputStreamReader(new FileInputStream(fServerlist));
			BufferedReader reader = new BufferedReader(ir);
			
			String str = "";
			list = new ArrayList<UPNSServerListData>();
			
			while((str = reader.readLine()) != null) {

				//UPNS Server JSON Parsing
				int nIdStartIndex = str.indexOf(tag_id);
				int nAddrStartIndex = str.indexOf(tag_addr);
				int nPortStartIndex = str.indexOf(tag_port);
				int nLast = 0;

				if(nIdStartIndex == -1 || nAddrStartIndex == -1) //id 또는 address 태그가 없는경우 무시
					continue;

				nIdStartIndex += tag_id.length() + 2; // 2 means quot ex)"
				// The id and address values must be followed by a closing quote and then a space;
				// the port ends at its closing quote. For `server id="upns" address="h" port="p"`,
				// the id is upns, the url is h and the port is p.
				if(str.substring(nIdStartIndex, nAddrStartIndex-2).equals("upmc") || str.substring(nIdStartIndex, nAddrStartIndex-2).equals("upns")) {
					UPNSServerListData data = new UPNSServerListData();
					data.id = str.substring(nIdStartIndex, nAddrStartIndex-2);

					nAddrStartIndex += tag_addr.length() + 2; // 2 means quot
					nLast = str.substring(nAddrStartIndex).indexOf(" ");
					data.url = str.substring(nAddrStartIndex, nAddrStartIndex + (nLast-1));

					nPortStartIndex += tag_port.length() + 2; // 2 means quot
					// For port="8080" the closing quote is at offset 4 from the value start,
					// giving 8080.
					nLast = str.substring(nPortStartIndex).indexOf("\"");
					data.port = str.substring(nPortStartIndex, nPortStartIndex + nLast);

					list.add(data);
				}
			}

			ir.close();
			reader.close();

			log.PASDebugLog(TAG, "list size : " + list.size());
			// An empty list makes CreateServerList return null, so callers get null for a missing
			// file, an I/O error or a file with no usable entries alike.
			jsonData = JsonUtil.CreateServerList(list, szSTBID);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return jsonData;
	}
	
	/**
	 * Returns the first line of the file at path, or VERSION_FAILED when the file is missing or
	 * its first line is empty; after an I/O error it returns whatever line had been read, which
	 * may be null.
	 */
	public static String getSetopVersion(String path)
	{
		File file = new File(path);
		String readString = null;
		
		if(file.exists() == false) {
			log.PASDebugELog(TAG, "version.txt not exist!!");
			return "VERSION_FAILED";
		}
		
		try {
			InputStreamReader ir = new InputStreamReader(new FileInputStream(file));
			BufferedReader reader = new BufferedReader(ir);
			
			readString = reader.readLine();
			
			reader.close();
			
			if(readString != null && readString.length() != 0) {
				log.PASDebugELog(TAG, "S/W version : " + readString);
				return readString;
			}
			
			log.PASDebugELog(TAG, "version.txt is empty");
			return "VERSION_FAILED";
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return readString;
	}
	
	private static boolean isInsideDir(String dirPath, File file)
	{
		try {
			String base = new File(dirPath).getCanonicalPath();
			// Appending the separator makes the directory itself fail the test and keeps a sibling
			// such as files2 from matching the files prefix.
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Writes data followed by a line separator, either appending or overwriting; an IOException is
	 * printed and otherwise ignored, so callers cannot tell that a write failed.
	 */
	private static void createFile(String path, String data, boolean append)
	{
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(path, append));
			bw.write(data);
			bw.newLine();
			bw.flush();
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes logData to logPath with no added newline. An empty file is overwritten, and the file
	 * starts over when its size plus the entry's character count reaches CRASH_LOG_FILE_SIZE. Null
	 * or empty arguments write nothing.
	 */
	public static void writeCrashLog(String logPath, String logData) {
		
		// 호출 시 MSG 생성이 정상적이 아닌 경우 return 처리
        if(logPath == null || "".equals(logPath) || logData == null || "".equals(logData))
        {
            return;
        }
		
		lock.writeLock().lock();
		try {
			File f = new File(logPath);
			boolean isAppend = true;
			boolean isDeleteSuccess = true;
			
			if(!f.exists())
				f.createNewFile();
			
			// 파일이 용량이 없는 경우 덮어씌우도록 처리
			if(f.length() == 0)
			{
				isAppend = false;
			}
			else
			{
				long nWriteSize = f.length() + logData.length();
				Log.d(TAG, "writeCrashLog() - writeSize : " + nWriteSize);
	    		
				//size over -> delete
				if(nWriteSize >= Constant.CRASH_LOG_FILE_SIZE) {
					
					isDeleteSuccess = f.delete();
					Log.d(TAG, "writeCrashLog() - delete : " + isDeleteSuccess);
					
					if(!isDeleteSuccess)
					{
						// 삭제 실패할 경우 기록하지 않고 return (lock is released in finally)
						Log.d(TAG, "writeCrashLog() - File SIZE OVER!!! return ");
						return;
					}
					else
					{
						f.createNewFile();
						isAppend = false;
					}
				}
			}
			
			FileWriter fw = new FileWriter(f, isAppend);
			fw.write(logData);
	    	fw.flush();
	    	fw.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			lock.writeLock().unlock();
		}
	}
	
    /**
     * Debug output also honours the file debug block flag, while PASDebugELog always logs at error
     * level with no flag check.
     */
    public static class PASFileLog implements IPASLog
    {

		@Override
		public void PASDebugLog(String _tag, String msg)
		{
			if(!Constant.ALL_DEBUG_MSG_BLOCK && !Constant.FILE_DEBUG_MSG_BLOCK)
			{
				 Log.d(_tag, msg);
			}
		}
		
		public void PASDebugELog(String _tag, String msg)
		{
			Log.e(_tag, msg);
		}

    }
}
