/*
 * Wraps fastjson so that a parse failure prints a stack trace and returns a fallback instead of
 * throwing.
 */
package com.talverio.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class JsonUtils {
	/**
	 * Malformed input gives null.
	 */
	public static <T> T parseObject(String json, Class<T> clazz) {
		T object = null;
		try {
			object = JSON.parseObject(json, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * If parsing throws, the empty list created here is returned instead.
	 */
	public static <T> List<T> parseArray(String json, Class<T> clazz) {
		List<T> array = new ArrayList<T>();
		try {
			array = JSON.parseArray(json, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}

	/**
	 * Not guarded, so a serialisation error reaches the caller.
	 */
	public static String toJsonString(Object object) {
		return JSONObject.toJSONString(object);
	}
}
