/*
 * Plain id, URL and port for one push server entry; the port is kept as a string.
 */
package com.evtavik.stbPush.data;

public class UPNSServerListData 
{
	public String id;
	public String url;
	public String port;
}
