/*
 * Gson parses the reply into ItemsInfo, which pairs a page of BeanPaper.Items3 entries with the
 * BeanPaging for that page. getItemsInfo returns null when ret_map is absent.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * One page of questions grouped as in a paper: ret_map {"items":[...],"paging":{...}}.
 */
public class JsonPaperItems22 extends BaseRet {

	private ItemsInfo ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static JsonPaperItems22 parse(String str)
	{
		JsonPaperItems22 item = null;
		try {
			item = new Gson().fromJson(str, JsonPaperItems22.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Callers must null-check both this and its items list, since Gson leaves absent keys null.
	 */
	public ItemsInfo getItemsInfo() {
		return ret_map;
	}

	public static class ItemsInfo {
		private List<BeanPaper.Items3> items;
		private BeanPaging paging;

		public List<BeanPaper.Items3> getItems() {
			return items;
		}

		public BeanPaging getPaging() {
			return paging;
		}
	}
}
