package com.evtavik.stbPush.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceUtil
{
	/**
	 * Whether the box is certificated; PASMainService sets it from the certificate files.
	 */
	public static boolean isCertificated = false;

	/**
	 * The agent's own version name, or "" when the package cannot be found.
	 */
	public static String getStbPushVersion(Context context)
	{
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The MAC address of eth0, or null when it cannot be read.
	 */
	public static String getDeviceMacAddress()
	{
		try (BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"))) {
			String line = reader.readLine();
			return line == null ? null : line.trim();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A name-based UUID of the STB id and the MAC address, so the same box always gets the same
	 * id.
	 */
	public static String getDeviceId(String stbId)
	{
		String source = stbId + "|" + getDeviceMacAddress();
		return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
