/*
 * Reports which network links the device had when the object was built: the constructor gets the
 * system ConnectivityManager and runs checkNetwork once, which fills three flags that the getters
 * return and isConnected() combines. Nothing refreshes the flags later, so a caller that needs the
 * current state has to build a new instance.
 */
package m.client.push.library.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PushConnectivityManager {
	private ConnectivityManager connectivityManager;
	private NetworkInfo networkInfo;
	
	private boolean isWifiConn = false;
	private boolean isMobileConn = false;
	private boolean isWibroConn = false;
	private boolean isConnected = false;
	
	public PushConnectivityManager(Context context) {
        connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Must run after connectivityManager is assigned, because checkNetwork uses it without a
		// null check.
		checkNetwork();
    }
	
	/**
	 * 접속 가능한 NETWORK 장치를 파악한다.
	 */
	private void checkNetwork() {
       	//ConnectivityManager.TYPE_WIFI / ConnectivityManager.TYPE_MOBILE / ConnectivityManager.TYPE_WIMAX (WiBro) 
		networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
    	if(networkInfo != null){
    		isWifiConn = networkInfo.isConnected();
    	}
    	// Any connected active network sets this flag, not only a mobile one, so with Wi-Fi active
    	// both isWifiConn and isMobileConn become true.
    	networkInfo = connectivityManager.getActiveNetworkInfo();
    	if(networkInfo != null){
    		isMobileConn = networkInfo.isConnected();
    	}
    	networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);  // WiBro
    	// WiBro counts only when WiMAX info exists and the active network's type is WiMAX;
    	// otherwise isWibroConn keeps its false default.
    	if(networkInfo != null && connectivityManager.getActiveNetworkInfo()!=null){
	    	int nType =connectivityManager.getActiveNetworkInfo().getType();
	    	if(nType == ConnectivityManager.TYPE_WIMAX){
	    		isWibroConn =networkInfo.isConnected();
	    	}
    	}
	}
	    	
    public boolean isConnected(){
    	// Recomputed from the three flags on each call, so the isConnected field only mirrors the
    	// last returned value.
    	if(isWifiConn || isMobileConn){
    		isConnected = true;
    	} else if(isWibroConn){
    		isConnected = true;
    	} else {
    		isConnected = false;
    	}
		return isConnected;
    }
    
    public boolean isWifiConnected(){
    	return isWifiConn;
    }
    
    public boolean isMobileConnected(){
    	return isMobileConn;
    }
    
    public boolean isWibroConnected(){
    	return isWibroConn;
    }
}
