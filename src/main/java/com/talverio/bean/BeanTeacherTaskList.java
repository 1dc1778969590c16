/*
 * Gson reads ret_map into a TeacherTask, which pairs one page of BeanTeacherTask entries with its
 * BeanPaging. Callers reach it through getTeacherTask after parseBeanTeacherTaskList succeeds.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * One page of a class's tasks as the teacher sees them: ret_map {"tasks":[...],"paging":{...}}.
 */
public class BeanTeacherTaskList extends BaseRet {

	private TeacherTask ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static BeanTeacherTaskList parseBeanTeacherTaskList(String str)
	{
		BeanTeacherTaskList item = null;
		try {
			item = new Gson().fromJson(str, BeanTeacherTaskList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Null when the reply had no ret_map, so check it before reading tasks or paging.
	 */
	public TeacherTask getTeacherTask() {
		return ret_map;
	}

	public static class TeacherTask {
		private List<BeanTeacherTask> tasks;
		private BeanPaging paging;

		public List<BeanTeacherTask> getTasks() {
			return tasks;
		}

		public BeanPaging getPaging() {
			return paging;
		}
	}
}
