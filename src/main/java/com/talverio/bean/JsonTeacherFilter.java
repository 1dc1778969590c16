/*
 * Gson turns the reply into Groups of Items. The selected flag on each item marks its group's
 * current choice and is changed with setSelected, while a group's key_str and show_text are
 * read-only.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * A teacher's filter (period, subject, edition, term, scope, ...): ret_map is a JSON array of
 * groups, [{"key_str":"subject","show_text":"...","items":[{"id":"3","name":"...",
 * "selected":true}]}]. The selected item of each group is sent back as key_str: name.
 */
public class JsonTeacherFilter extends BaseRet {

	/**
	 * Null when ret_map is absent. A JSON object in its place instead of an array makes Gson
	 * throw, so parse returns null.
	 */
	private List<Group> ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static JsonTeacherFilter parse(String str)
	{
		JsonTeacherFilter item = null;
		try {
			item = new Gson().fromJson(str, JsonTeacherFilter.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public List<Group> getGroup() {
		return ret_map;
	}

	public static class Group {
		/**
		 * The JSON key the group's choice is sent under.
		 */
		private String key_str;
		private String show_text;
		private List<Items> items;

		public String getKey_str() {
			return key_str;
		}

		public String getShow_text() {
			return show_text;
		}

		public List<Items> getItems() {
			return items;
		}
	}

	public static class Items {
		/**
		 * Text, though numeric ids are parsed where an int is needed.
		 */
		private String id;
		private String name;
		private boolean selected;

		/**
		 * Items have a setter for every field, so an entry can also be made by hand and added to a
		 * group's list.
		 */
		public void setId(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public boolean getSelected() {
			return selected;
		}
	}
}
