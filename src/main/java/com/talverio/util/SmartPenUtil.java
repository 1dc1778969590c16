/*
 * Helpers for a smart-pen service that talks over broadcasts. They match incoming action strings,
 * build the filter a receiver registers with, broadcast a query, and open a pen screen in another
 * app by its explicit component.
 */
package com.talverio.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talverio.view.BaseActivity;

public class SmartPenUtil {
	
	public static boolean isReceiveDotAction(String action) {
		
		// Calling equals on the literal makes a null action return false instead of throwing.
		return  "ACTION_RECEIVE_DOT".equals(action);
	}

	public static boolean isSmartPenQueryCallbackAction(String action) {
		
		return "net.forclass.action.TQL_SMART_PEN_QUERY_CALLBACK".equals(action);
	}
	
	public static boolean isGattConnectedAction(String action) {
		
		return "ACTION_GATT_CONNECTED".equals(action);
	}

	public static boolean isGattDisconnectedAction(String action) {
		
		return "ACTION_GATT_DISCONNECTED".equals(action);
	}

	public static IntentFilter buildSmartPenIntentFilter(boolean isReceiveDot) {
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.forclass.action.TQL_SMART_PEN_QUERY_CALLBACK");
		filter.addAction("ACTION_GATT_CONNECTED");
		filter.addAction("ACTION_GATT_DISCONNECTED");
		// The dot action is opt-in; without it a receiver gets only the query-callback and
		// connection-change actions.
		if(isReceiveDot) {
			filter.addAction("ACTION_RECEIVE_DOT");
		}
		
		return filter;
	}

	public static void sendSmartPenQuery(Context context) {
		
		Intent intent = new Intent();
		intent.setAction("net.forclass.action.TQL_SMART_PEN_QUERY");
		
		context.sendBroadcast(intent);
	}

	public static void launchSmartPenActivity(BaseActivity activity) {
		
		try {
			Intent intent = new Intent();
			ComponentName componentName = new ComponentName("com.ckl.launcher", "com.ckl.launcher.ui.activity.SmartPenActivity");
			intent.setComponent(componentName);
			
			// If that app or activity is absent, an exception is thrown, printed, and the call
			// returns without opening anything.
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
