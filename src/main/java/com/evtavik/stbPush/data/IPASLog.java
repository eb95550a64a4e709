/*
 * Single debug-log hook; each manager that implements it decides from Constant flags whether to
 * print.
 */
package com.evtavik.stbPush.data;

public interface IPASLog
{
	void PASDebugLog(String tag, String string);
}
