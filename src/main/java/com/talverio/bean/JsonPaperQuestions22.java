/*
 * Deserializes a JSON reply with Gson whose ret_map is a list of paper items, exposed through
 * getItems and setItems.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

public class JsonPaperQuestions22 extends BaseRet{

	private List<BeanPaper.Items3> ret_map;

	public static JsonPaperQuestions22 parse(String str)
	{
		JsonPaperQuestions22 item = null;
		// Any parse failure is caught and printed, so parse returns null for malformed input.
		try {
			item = new Gson().fromJson(str, JsonPaperQuestions22.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * @param ret_map the ret_map to set
	 */
	public void setItems(List<BeanPaper.Items3> ret_map) {
		this.ret_map = ret_map;
	}

	/**
	 * @return the ret_map
	 */
	public List<BeanPaper.Items3> getItems() {
		return ret_map;
	}



}
