/*
 * Tracks the package names of registered apps and a binding-complete flag in one shared instance.
 * Adding a name also calls FileUtil.registerApp, but only the first time that name is added.
 * Removing a name calls FileUtil.unregisterApp even when the name was never added. Both calls
 * return the resulting count, and isAppReg answers membership checks.
 */
package com.evtavik.stbPush.manager;

import com.evtavik.stbPush.utils.FileUtil;

import java.util.ArrayList;

public class PushAgentRegistManager {
	private static final String TAG = PushAgentRegistManager.class.getSimpleName();

	
	/**
	 * Created eagerly when the class loads; the public constructor can still create separate
	 * instances.
	 */
	private static PushAgentRegistManager mInstance = new PushAgentRegistManager();
	
	private boolean mIsBindingComplete;
	private ArrayList<String> mAppRegList;
	
	
	public PushAgentRegistManager() {
		
		mIsBindingComplete = false;
		mAppRegList = new ArrayList<String>();
		
		mAppRegList.clear();
	}
	
	
	public static PushAgentRegistManager getInstance() {
		return mInstance;
	}
	
	/**
	 * Registering "a" twice returns 1 both times, and FileUtil.registerApp runs only for the first
	 * call.
	 */
	public int addAppRegisterService(String AppPackageName)
	{
		if( !mAppRegList.contains( AppPackageName ))
		{
			mAppRegList.add(AppPackageName);
			FileUtil.registerApp(AppPackageName);
		}
		
		return mAppRegList.size();
	}
	
	public int removeAppRegisterService(String AppPackageName)
	{
		mAppRegList.remove(AppPackageName);
		FileUtil.unregisterApp(AppPackageName);
		
		return mAppRegList.size();
	}
	
	public int getAppRegSize()
	{
		return mAppRegList.size();
	}
	
	/**
	 * Null or empty names always return false, as does a lookup on an empty list; otherwise it
	 * compares each entry with equals.
	 */
	public boolean isAppReg(String AppPackageName)
	{
		boolean isRegistered = false;
		
		if(mAppRegList.size() == 0 )
			return isRegistered;
		
		if(AppPackageName == null || AppPackageName.length() == 0)
			return isRegistered;
		
		for(int i=0; i< mAppRegList.size(); i++)
		{
			if( mAppRegList.get(i).equals( AppPackageName ) )
			{
				isRegistered = true;
				break;
			}
		}
		return isRegistered;
	}
	
	public boolean isBindingComplete() {
		return mIsBindingComplete;
	}
	
	public void setBindingComplete(boolean value) {
		mIsBindingComplete = value;
	}

}
