/*
 * Process-wide singleton for the version check. register stores a Handler and three message codes,
 * then posts a JSON request through NetworkInit. The reply is parsed with ResponseBean. The first
 * element of its result array yields version_code and url, sent as resultWhat. A transport error,
 * a retcode of "-1" or unreadable JSON sends noneWhat. cancel drops the request and any pending
 * messages, and clear also forgets the handler.
 */
package com.talverio.util;

import android.app.Activity;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.talverio.bean.ResponseBean;
import com.talverio.net.ApiRequests;
import com.talverio.net.NetworkInit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App version check that LoginActivity and MainActivity register with: asks the API server for the
 * newest version. Answers go to the registered handler: finishWhat closes the screen, noneWhat means
 * no answer, and resultWhat carries arg1 = the server's versionCode and obj = the download url.
 */
public class ActivityMessenger {
	private static ActivityMessenger instance;
	/**
	 * A static flag that callers set and read; this class does not read it itself.
	 */
	private static boolean manualCheck = false;

	private Handler handler;
	private int finishWhat;
	private int noneWhat;
	private int resultWhat;
	/**
	 * The last request sent, kept so cancel can stop it; each check replaces it.
	 */
	private Request<?> request;

	private ActivityMessenger() {
	}

	public static synchronized ActivityMessenger getInstance() {
		if (instance == null) {
			instance = new ActivityMessenger();
		}
		return instance;
	}

	/**
	 * True once the messenger has been created through getInstance.
	 */
	public static boolean isActive() {
		return instance != null;
	}

	public static void setManualCheck(boolean manual) {
		manualCheck = manual;
	}

	public static boolean isManualCheck() {
		return manualCheck;
	}

	/**
	 * Remembers the handler and its three codes, then checks at once.
	 */
	public void register(Activity activity, Handler handler, int finishWhat, int noneWhat, int resultWhat) {
		this.handler = handler;
		this.finishWhat = finishWhat;
		this.noneWhat = noneWhat;
		this.resultWhat = resultWhat;
		// The callbacks read these fields when they run, so a later register also redirects the
		// answer of an earlier request still in flight.
		check(activity);
	}

	private void check(Activity activity) {
		request = new JsonObjectRequest(Request.Method.POST, ApiRequests.URL_GET_APP_VERSION, new JSONObject(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ResponseBean responseBean = ResponseBean.parseResponse(response);
						// A missing bean or a retcode of "-1" counts as no answer.
						if (responseBean == null || "-1".equals(responseBean.retcode)) {
							handler.sendEmptyMessage(noneWhat);
							return;
						}
						try {
							// result is a JSON array in text form. An empty array or a missing
							// version_code throws JSONException and becomes noneWhat; a missing
							// url gives an empty string through optString.
							JSONObject version = new JSONArray(responseBean.result).getJSONObject(0);
							handler.obtainMessage(resultWhat, version.getInt("version_code"), 0,
									version.optString("url")).sendToTarget();
						} catch (JSONException e) {
							handler.sendEmptyMessage(noneWhat);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessage(noneWhat);
					}
				});
		// NetworkInit creates the queue on first use.
		NetworkInit.addRequest(request, activity);
	}

	public void checkVersion(Activity activity, Handler handler, int finishWhat, int noneWhat, int resultWhat) {
		register(activity, handler, finishWhat, noneWhat, resultWhat);
	}

	/**
	 * Drops answers not yet handled by the registered handler.
	 */
	public void cancel() {
		// Volley does not deliver a response for a cancelled request.
		if (request != null) {
			request.cancel();
		}
		if (handler != null) {
			// Messages already posted to the handler are removed too, so none arrive after cancel.
			handler.removeMessages(finishWhat);
			handler.removeMessages(noneWhat);
			handler.removeMessages(resultWhat);
		}
	}

	/**
	 * Cancels and forgets the registered handler.
	 */
	public void clear() {
		cancel();
		handler = null;
	}
}
