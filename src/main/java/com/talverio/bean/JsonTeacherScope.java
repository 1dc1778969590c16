/*
 * Gson parses the reply into a list of Group, each with a name, a selected flag, a paper count and
 * its Items. Group and item flags are set independently through their own setters, and nothing
 * here keeps them in step.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * Scopes of the resource papers, grouped by lesson type: ret_map is a JSON array of groups,
 * [{"name":"...","selected":true,"count":4,"items":[{"name":"...","selected":true}]}].
 */
public class JsonTeacherScope extends BaseRet {

	/**
	 * A JSON object in this place makes Gson throw, so parse returns null.
	 */
	private List<Group> ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static JsonTeacherScope parse(String str)
	{
		JsonTeacherScope item = null;
		try {
			item = new Gson().fromJson(str, JsonTeacherScope.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public List<Group> getGroup() {
		return ret_map;
	}

	public static class Group {
		private String name;
		private boolean selected;
		/**
		 * Number of papers in the group; 0 disables it.
		 */
		private int count;
		private List<Items> items;

		public String getName() {
			return name;
		}

		/**
		 * Changes only the group's flag and leaves its items untouched.
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public boolean getSelected() {
			return selected;
		}

		public int getCount() {
			return count;
		}

		public List<Items> getItems() {
			return items;
		}
	}

	public static class Items {
		private String name;
		/**
		 * False when the key is absent from the reply.
		 */
		private boolean selected;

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
