/*
 * Gson parses the response into a list of Subject held in ret_map; getSubject returns that list
 * itself, and null when the key is absent.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * Subject list response; ret_map is a JSON array of subjects.
 */
public class BeanSubject extends BaseRet {

	private List<Subject> ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static BeanSubject parseBeanSubject(String str)
	{
		BeanSubject item = null;
		try {
			item = new Gson().fromJson(str, BeanSubject.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public List<Subject> getSubject() {
		return ret_map;
	}

	/**
	 * Only id and name have setters; name_show and css_font_argb are read-only and get values only
	 * from parsing.
	 */
	public static class Subject {

		private int id;
		private String name;
		/**
		 * Name shown on a task row; may differ from name.
		 */
		private String name_show;
		/**
		 * Text colour of the subject, e.g. "#FF3366CC".
		 */
		private String css_font_argb;

		public void setId(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getName_show() {
			return name_show;
		}

		public String getCss_font_argb() {
			return css_font_argb;
		}
	}
}
