package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import m.client.push.library.service.UPNSService;

/**
 * Starts and stops UPNSService on package + ".START_PUSHSERVICE" and ".STOP_PUSHSERVICE". The
 * start intent may carry the config as push_config_info, which UPNSService reads from it.
 */
public class ServiceHandleReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ((context.getPackageName() + ".START_PUSHSERVICE").equals(action)) {
			UPNSService.actionStart(context, intent);
		} else if ((context.getPackageName() + ".STOP_PUSHSERVICE").equals(action)) {
			UPNSService.actionStop(context);
		}
	}
}
