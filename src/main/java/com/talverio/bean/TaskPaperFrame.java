/*
 * Gson reads ret_map as a single BeanPaper, which getBeanPaper returns, or null when the key is
 * missing. An array in its place makes the parse return null.
 */
package com.talverio.bean;

import com.google.gson.Gson;

/**
 * The frame of a paper being assembled (its groups without questions); ret_map is one paper.
 */
public class TaskPaperFrame extends BaseRet {

	private BeanPaper ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static TaskPaperFrame parseTaskPaper(String str)
	{
		TaskPaperFrame item = null;
		try {
			item = new Gson().fromJson(str, TaskPaperFrame.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public BeanPaper getBeanPaper() {
		return ret_map;
	}
}
