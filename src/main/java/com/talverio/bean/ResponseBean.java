/*
 * Reads the JSON string under a reply's "d" key and maps it to __type, result and retcode.
 */
package com.talverio.bean;

import android.text.TextUtils;

import com.talverio.util.JsonUtils;

import org.json.JSONObject;

public class ResponseBean {

	public String __type;
	public String result;
	public String retcode;

	public static ResponseBean parseResponse(JSONObject jObject) {
		String json = jObject.optString("d");
		// optString gives an empty string when "d" is absent, so a missing or empty value returns
		// null without parsing.
		if (!TextUtils.isEmpty(json)) {
			return JsonUtils.parseObject(json, ResponseBean.class);
		}
		return null;
	}

}
