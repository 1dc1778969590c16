/*
 * Parses a response's result text into a list of error records, each holding a message and a code.
 */
package com.talverio.bean;

import com.talverio.util.JsonUtils;

import java.util.List;

public class Error extends BaseBean{

	public String error;
	public int errcode;
	
	public static List<Error> parseError(ResponseBean result)
	{
		List<Error> items=JsonUtils.parseArray(result.result, Error.class);
		return items;
		
	}
}
