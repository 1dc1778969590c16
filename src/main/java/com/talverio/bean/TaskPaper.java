/*
 * Gson reads ret_map as a list of BeanPaper, which getBeanPapers returns, or null when absent. A
 * caller taking the first paper must check for both null and an empty list.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * A paper just created (or previewed) on the server; ret_map is a JSON array of papers, of which
 * the callers use the first.
 */
public class TaskPaper extends BaseRet {

	private List<BeanPaper> ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static TaskPaper parseTaskPaper(String str)
	{
		TaskPaper item = null;
		try {
			item = new Gson().fromJson(str, TaskPaper.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public List<BeanPaper> getBeanPapers() {
		return ret_map;
	}
}
