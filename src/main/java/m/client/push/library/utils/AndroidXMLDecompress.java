package m.client.push.library.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the broadcast receivers that the app's manifest declares, through the PackageManager.
 */
public class AndroidXMLDecompress {
	private Context mContext;

	public AndroidXMLDecompress(Context context) {
		mContext = context;
	}

	/**
	 * The class names of this package's receivers whose intent filter has the action package name
	 * plus one of the suffixes, as an ArrayList. Returns null when there is none, so PushUtils
	 * routes that action to its default receiver instead.
	 */
	public List<String> getReceivers(String[] actionSuffixes) {
		ArrayList<String> receivers = null;

		for (String suffix : actionSuffixes) {
			Intent intent = new Intent(mContext.getPackageName() + suffix);
			intent.setPackage(mContext.getPackageName());

			List<ResolveInfo> infos = mContext.getPackageManager().queryBroadcastReceivers(intent, 0);
			for (ResolveInfo info : infos) {
				if (receivers == null) {
					receivers = new ArrayList<String>();
				}
				receivers.add(info.activityInfo.name);
			}
		}
		return receivers;
	}
}
