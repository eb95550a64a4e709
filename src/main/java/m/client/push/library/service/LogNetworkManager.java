/*
 * Sends HTTP requests through one shared Volley queue and uses them to report library errors to a
 * log server. getInstance must be called first, since it creates the queue and sets the context
 * that sendErrorLog later reads from. requestGET and requestPOST report success or failure through
 * a LogNetworkManagerCallback. sendErrorLog packs device and push settings into a JSON log and
 * posts it as a form field. On failure it retries through its own callback, counting attempts in a
 * static counter that every send shares.
 */
package m.client.push.library.service;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LogNetworkManager {

	static LogNetworkManager instance = null;
	static Context mContext = null;
	static RequestQueue mReqQue = null;
	/**
	 * Counts retries already made for the failing log send. It is shared by all sends and is reset
	 * to 0 on success or after the last retry.
	 */
	static int error_count = 0;

	public LogNetworkManager() {
	}

	public static LogNetworkManager getInstance(Context context) {
		if (instance == null) {
			instance = new LogNetworkManager();
			// The queue is created only with the first caller's context; later calls keep that
			// queue and only replace mContext below.
			mReqQue = Volley.newRequestQueue(context);
		}
		mContext = context;
		return instance;
	}

	/**
	 * GET 방식 리퀘스트
	 *
	 * @param method
	 *            요청 URL
	 * @param params
	 *            파라미터
	 * @param callback
	 *            콜백
	 */
	public void requestGET(String method, String params, final LogNetworkManagerCallback callback) {
		Logger.i(method + params);
		// The URL is method and params joined with "?", so params must already be a query string
		// such as "a=1&b=2". Only onResult is called on this path, never onResultObject.
		StringRequest request = new StringRequest(Request.Method.GET, method + "?" + params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.i(response);
						callback.onResult(true);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						errorLog (error);
						callback.onResult(false);
					}
				});
		mReqQue.add(request);
	}

	/**
	 * POST 방식 리퀘스트
	 *
	 * @param method
	 *            요청 URL
	 * @param reqparams
	 *            파라미터
	 * @param callback
	 *            콜백
	 */
	public void requestPOST(String method,
			final HashMap<String, String> reqparams,
			final LogNetworkManagerCallback callback) {

		Logger.i(method + reqparams.toString());

		StringRequest postRequest = new StringRequest(Request.Method.POST, method,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.d(response);
						callback.onResult(true);
						// On both paths onResult fires before onResultObject. On failure the
						// object is the error name from getErrorLog, not a response body.
						callback.onResultObject(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						errorLog (error);
						callback.onResult(false);
						callback.onResultObject(getErrorLog(error));
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				return reqparams;
			}
		};
		// Sets a 60000 ms timeout, zero retries and a backoff multiplier of 1, so Volley makes one
		// attempt and any retry comes from the caller's callback.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * 60, 0, 1));

		mReqQue.add(postRequest);
	}



	/**
	 * Checks run from specific to general. NoConnectionError is a subclass of NetworkError in
	 * Volley, so testing NetworkError first would hide it. An error matching none of these types
	 * is not logged.
	 */
	static void errorLog (VolleyError error) {
		if(error instanceof TimeoutError) {
			Logger.e("TimeOutError");

		} else if(error instanceof NoConnectionError) {
			Logger.e("NoConnectionError");

		} else if(error instanceof AuthFailureError) {
			Logger.e("AuthFailureError");

		} else if(error instanceof ServerError) {
			Logger.e("ServerError");

		} else if(error instanceof NetworkError) {
			Logger.e("NetworkError");

		} else if(error instanceof ParseError) {
			Logger.e("ParseError");

		}
	}


	static String getErrorLog (VolleyError error) {
		// Starts as "unknown" and keeps that value when the error is none of the listed Volley
		// types, checked in the same order as errorLog.
		String errorstr = "unknown";
		if(error instanceof TimeoutError) {
			errorstr = "TimeOutError";

		} else if(error instanceof NoConnectionError) {
			errorstr = "NoConnectionError";

		} else if(error instanceof AuthFailureError) {
			errorstr = "AuthFailureError";

		} else if(error instanceof ServerError) {
			errorstr = "ServerError";

		} else if(error instanceof NetworkError) {
			errorstr = "NetworkError";

		} else if(error instanceof ParseError) {
			errorstr = "ParseError";

		}
		return errorstr;
	}


	/**
	 * 로그 전송
	 * @param error 에러 내용
	 */

	final int MAX_LOG_COUNT = 2;

	public void sendErrorLog(final String error){
		sendErrorLog(error, 0);
	}
	/**
	 * count is written into the log as the retry number, 0 for the first send.
	 */
	private void sendErrorLog(final String error, int count){
		HashMap<String, String> _params = new HashMap<String, String>();

		JSONObject logJson = new JSONObject();
		try {
			PushConfigInfo info = PushHandler.getInstance().getPushConfigInfo(mContext);
			Date  dt = new Date (System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd, HH:mm:ss");

			logJson.put("lib-version", "5.0.0.6, (2022.11.23)");
			logJson.put("deviceid", PushUtils.getDeviceId(mContext));
			logJson.put("cuid", PushHandler.getInstance().getPushCuid(mContext));
			logJson.put("psid", PushHandler.getInstance().getPushPsid(mContext));
			logJson.put("pushtype", info.getPushType());
			logJson.put("policy", info.getServerPolicy());
			logJson.put("model", Build.MODEL);
			logJson.put("OS-version", Build.VERSION.SDK_INT);
			logJson.put("time", sdf.format(dt) );
			logJson.put("retry count :", "" + count);
			logJson.put("error", "" + error);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		} finally {
			try {
				// Indents the JSON by one space. Any failure here is ignored, and the log field is
				// then left out of the params.
				_params.put("log", logJson.toString(1));
			} catch (Exception e2) {}

			final String server= PushUtils.getStringFromStorage ("LOG_SERVER_URL", mContext, "");
			// With no stored log server URL, nothing is sent and the retry counter is left
			// unchanged.
			if (!TextUtils.isEmpty(server)){

				LogNetworkManagerCallback callback = new LogNetworkManagerCallback() {

					@Override
					public void onResult(boolean result) {
						if (result) {
							error_count = 0;
						} else {
							// Trace: the first failure finds error_count at 0, sleeps 200 ms, sets
							// it to 1 and resends with retry count 1. A second failure resends
							// with 2. A third finds 2 not below MAX_LOG_COUNT and resets the
							// counter to 0 without sending.
							if (error_count < MAX_LOG_COUNT) {
								try {
									// Volley delivers callbacks on the main thread by default, so
									// this 200 ms pause runs there before the resend.
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								error_count++;
								sendErrorLog(error, error_count);
							} else {
								error_count = 0;
							}
						}
					}

					@Override
					public void onResultObject(String result) {
					}
				};

				// The path is appended directly to the stored server URL, with no separator added.
				requestPOST(server + "putAppLog.ctl", _params, callback);
			}
		}
	}
}
