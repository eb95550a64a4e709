/*
 * Makes sure a companion package is on the device and, when it is not, hands a bundled APK to the
 * system package installer. installPushAgentIfNecessary runs the check in isInstalledPushAgent and
 * only on a miss calls installPushAgent. installPushAgent copies the named asset into the app's
 * files directory and then starts an ACTION_VIEW activity on that copy. The Context given to the
 * constructor is the only shared state and supplies the package manager, assets, file storage and
 * activity launch.
 */
package m.client.push.library.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CheckUpPushAgent {
    
    private Context mContext = null;

    public CheckUpPushAgent (Context context) {
        mContext = context;
    }

    public void installPushAgentIfNecessary(String packageName, String installFilename) {

        if (!isInstalledPushAgent(packageName)) {
            installPushAgent(installFilename);
        }

    }

    public boolean isInstalledPushAgent(String packageName) {
        List<ApplicationInfo> installedAppList;
        // GET_UNINSTALLED_PACKAGES also lists packages uninstalled while keeping their data, and
        // the loop does not check FLAG_INSTALLED, so such a package still counts as installed.
        installedAppList = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

        boolean hasInstalledPushAgent = false;

        for (ApplicationInfo appInfo : installedAppList) {
            // System apps are skipped, so a package of that name in the system image reports false
            // and the installer is offered.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                if (appInfo.packageName.equals(packageName)) {
                    hasInstalledPushAgent = true;
                    break;
                }
            }
        }

        return hasInstalledPushAgent;
    }

    public void installPushAgent(String installFilename) {

        try
        {
            InputStream fIn = mContext.getAssets().open(installFilename);
            BufferedInputStream bis = new BufferedInputStream(fIn);
            DataInputStream inputFile = new DataInputStream(bis);

            // The copy goes to the app's own files directory. It is private: from Android N on,
            // openFileOutput refuses MODE_WORLD_READABLE with a SecurityException.
            FileOutputStream apkFile = mContext.openFileOutput(installFilename, Context.MODE_PRIVATE);
            BufferedOutputStream buffer = new BufferedOutputStream(apkFile);
            // When available() reports the asset size, the whole asset fits one buffer, but the
            // loop still reads until -1 in case more bytes arrive.
            int len = inputFile.available();
            // available() may be 0 (an empty or compressed asset); a 0-byte buffer never reads -1.
            byte[] bBuf = new byte[len > 0 ? len : 1024];
            long totalBytes = 0;
            while(true) {
                int ret = inputFile.read(bBuf);
                if (ret == -1) {
                    break;
                }

                buffer.write(bBuf, 0, ret);
                totalBytes += ret;
            }

            buffer.close();

            inputFile.close();
            bis.close();
            fIn.close();
        }
        catch (IOException e)
        {
            PushLog.d("", "Not Exist.");
            return;
        }
        catch (IllegalArgumentException e)
        {
            PushLog.d("", "Not Exist.");
            return;
        }
        catch (Exception e)
        {
            PushLog.d("", "Not Exist.");
            return;
        }

        // Reached only when the copy finished; any exception above is logged and returns without
        // launching the installer. The path is built by hand to point at where openFileOutput
        // stored the file.
        String pushAgentPath = "data/data/" + mContext.getPackageName() + "/files/" + installFilename;

        File apkFile = new File(pushAgentPath);
        Uri apkUri = Uri.fromFile(apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);

    }

}
