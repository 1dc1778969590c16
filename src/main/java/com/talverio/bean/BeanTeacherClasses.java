/*
 * Gson turns a server reply into a list of TeacherClass entries, each with a class's id, name,
 * paper total, average score and its own tasks. Callers get them through getRet_map after
 * parseBeanTeacherClasses.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The teacher's classes, each with its latest tasks; ret_map is a JSON array.
 */
public class BeanTeacherClasses extends BaseRet {

	/**
	 * Declared as ArrayList because callers cast the list to ArrayList.
	 */
	private ArrayList<TeacherClass> ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static BeanTeacherClasses parseBeanTeacherClasses(String str)
	{
		BeanTeacherClasses item = null;
		try {
			// Gson fills the fields inherited from BaseRet in the same pass. Keys missing from the
			// JSON leave ints at 0 and lists at null, and an object where the array belongs makes
			// fromJson throw.
			item = new Gson().fromJson(str, BeanTeacherClasses.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public List<TeacherClass> getRet_map() {
		return ret_map;
	}

	public static class TeacherClass {

		private int class_id;
		private String class_name;
		private int paper_total;
		private int avg_score;
		private List<BeanTeacherTask> teacherTask;

		public int getClass_id() {
			return class_id;
		}

		public String getClass_name() {
			return class_name;
		}

		public int getPaper_total() {
			return paper_total;
		}

		public int getAvg_score() {
			return avg_score;
		}

		public List<BeanTeacherTask> getTeacherTask() {
			return teacherTask;
		}
	}
}
