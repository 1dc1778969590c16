/*
 * Reads and writes string values in the private ZZN_PREFERENCES file through one SharedPreferences
 * instance that is opened lazily and cached statically.
 */
package com.talverio.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
	private static SharedPreferences sharedPrefs;
	
	public static void putString2(Context paramContext, String paramString1, String paramString2){
		  // The first Context passed opens the file and later calls reuse it; apply() writes
		  // asynchronously, so no success result is returned.
		  if (sharedPrefs == null){
		    sharedPrefs = paramContext.getSharedPreferences("ZZN_PREFERENCES", 0);
		  }
		  sharedPrefs.edit()
		    .putString(paramString1, paramString2)
		    .apply();
		}
	
	public static String getString(Context paramContext, String paramString){
			return getStringOrDefault(paramContext,paramString,"");
	}
	
	public static String getStringOrDefault(Context paramContext, String paramString1, String paramString2){
		  if (sharedPrefs == null){
		    sharedPrefs = paramContext.getSharedPreferences("ZZN_PREFERENCES", 0);
		  }
		  
		    return sharedPrefs.getString(paramString1,paramString2);
		}

	
}
