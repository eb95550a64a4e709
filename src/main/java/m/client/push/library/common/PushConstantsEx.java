/*
 * Declares action and bundle-key name strings as compile-time constants, grouped in three nested
 * interfaces whose fields are implicitly public, static and final. COMPLETE_BUNDLE, UPNS_BUNDLE
 * and GCM_BUNDLE share most entry names, but the UPNS and GCM values carry their own prefix, so no
 * value repeats across the groups.
 */
package m.client.push.library.common;

public class PushConstantsEx {
	//Public Constants
	public final static String KEY_BUNDLE  = "BUNDLE";
	  
	/**
	 * Like every value in this file except KEY_BUNDLE and DOZE_DUMMY_ID, it starts with a dot.
	 */
	public final static String ACTION_COMPLETED  = ".ACTION_COMPLETED";
	//Bundle Constants
	  public interface COMPLETE_BUNDLE
	  {
		  /**
		   * COMPLETE_BUNDLE has no APPALIVE entry, is the only group with NETWORK_CHECK, and its
		   * values carry no platform prefix.
		   */
		  String IS_REGISTERED_SERVICE 				= ".IS_REGISTERED_SERVICE";
		  String INITBADGENO 				= ".INITBADGENO";
		  String REG_PUSHSERVICE		 		= ".REG_PUSHSERVICE";
		  String REG_USER 				= ".REG_USER";
		  String UNREG_PUSHSERVICE			=".UNREG_PUSHSERVICE";
		  String UNREG_USER = ".UNREG_USER";
		  String REG_GROUP = ".REG_GROUP";
		  String UNREG_GROUP = ".UNREG_GROUP";
		  String RECEIVE_CONFIRM = ".RECEIVE_CONFIRM";
		  String READ_CONFIRM = ".READ_CONFIRM";
		  String SEND_MESSAGE				= ".SEND_MESSAGE";
		  String REG_SERVICE_AND_USER				= ".REG_SERVICE_AND_USER";
		  String UPDATE_PUSHSERVICE_DATE = ".UPDATE_PUSHSERVICE_DATE";
		  String REG_SERVICE_AND_USER_FOR_CHANGE	= ".REG_SERVICE_AND_USER_FOR_CHANGE";
		  String NETWORK_CHECK				= ".NETWORK_CHECK";
	  };
	  
	// UPNS Method Constants
	  public interface UPNS_BUNDLE
	  {
		  /**
		   * Seventeen entries: the fifteen names GCM_BUNDLE also has, plus SUBSCRIBE and
		   * UNREG_PUSHSERVICE_FOR_CHANGE.
		   */
		  String APPALIVE        = ".UPNS_APPALIVE";
		  String IS_REGISTERED_SERVICE 				= ".UPNS_IS_REGISTERED_SERVICE";
		  String INITBADGENO 				= ".UPNS_INITBADGENO";
		  String REG_PUSHSERVICE		 		= ".UPNS_REG_PUSHSERVICE";
		  String REG_USER 				= ".UPNS_REG_USER";
		  String UNREG_PUSHSERVICE			=".UPNS_UNREG_PUSHSERVICE";
		  String UNREG_USER = ".UPNS_UNREG_USER";
		  String REG_GROUP = ".UPNS_REG_GROUP";
		  String UNREG_GROUP = ".UPNS_UNREG_GROUP";
		  String RECEIVE_CONFIRM = ".UPNS_RECEIVE_CONFIRM";
		  String READ_CONFIRM = ".UPNS_READ_CONFIRM";
		  String SEND_MESSAGE				= ".UPNS_SEND_MESSAGE";
		  String REG_SERVICE_AND_USER				= ".UPNS_REG_SERVICE_AND_USER";
		  String SUBSCRIBE = ".UPNS_SUBSCRIBE";
		  String UNREG_PUSHSERVICE_FOR_CHANGE = ".UPNS_UNREG_PUSHSERVICE_FOR_CHANGE";
		  String REG_SERVICE_AND_USER_FOR_CHANGE = ".UPNS_REG_SERVICE_AND_USER_FOR_CHANGE";
		  String UPDATE_PUSHSERVICE_DATE	= ".UPNS_UPDATE_PUSHSERVICE_DATE";
	  };
	  
	  // GCM Method Constants
	  public interface GCM_BUNDLE
	  {
		  /**
		   * Each value is the matching UPNS_BUNDLE value with "UPNS" swapped for "GCM"; adding an
		   * entry to one group does not add it to the others.
		   */
		  String APPALIVE        = ".GCM_APPALIVE";
		  String IS_REGISTERED_SERVICE 				= ".GCM_IS_REGISTERED_SERVICE";
		  String INITBADGENO 				= ".GCM_INITBADGENO";
  		  String REG_PUSHSERVICE		 		= ".GCM_REG_PUSHSERVICE";
		  String REG_USER 				= ".GCM_REG_USER";
		  String UNREG_PUSHSERVICE			= ".GCM_UNREG_PUSHSERVICE";
		  String UNREG_USER 				= ".GCM_UNREG_USER";
		  String REG_GROUP = ".GCM_REG_GROUP";
		  String UNREG_GROUP = ".GCM_UNREG_GROUP";
		  String RECEIVE_CONFIRM = ".GCM_RECEIVE_CONFIRM";
		  String READ_CONFIRM = ".GCM_READ_CONFIRM";
		  String SEND_MESSAGE 				= ".GCM_SEND_MESSAGE";
		  String REG_SERVICE_AND_USER				= ".GCM_REG_SERVICE_AND_USER";
		  String REG_SERVICE_AND_USER_FOR_CHANGE	= ".GCM_REG_SERVICE_AND_USER_FOR_CHANGE";
		  String UPDATE_PUSHSERVICE_DATE	= ".GCM_UPDATE_PUSHSERVICE_DATE";
	  };

	  /**
	   * These two differ only in the GCM or UPNS part, the same split as GCM_BUNDLE and
	   * UPNS_BUNDLE.
	   */
	  public final static String ACTION_GCM					= ".ACTION_GCM";
	  public final static String ACTION_UPNS					= ".ACTION_UPNS";

	  /**
	   * 16777215 equals 0xFFFFFF (2^24 − 1) and fits in an int.
	   */
	  public final static int DOZE_DUMMY_ID					= 16777215;
	  public final static String DOZE_DUMMY_STRING				= ".DOZE_DUMMY_STRING";

}
