/*
 * Gson parses the reply into UnitInfo, a list of Unit entries that each hold Children. Only
 * Children can be changed after parsing; a Unit's selected flag stays as the server sent it.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * The units of a teacher's filter (book), two levels deep:
 * ret_map {"units":[{"id":1,"name":"...","selected":false,"children":[{"id":11,...}]}]}.
 */
public class JsonTeacherFilterUnit extends BaseRet {

	private UnitInfo ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static JsonTeacherFilterUnit parse(String str)
	{
		JsonTeacherFilterUnit item = null;
		try {
			item = new Gson().fromJson(str, JsonTeacherFilterUnit.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public UnitInfo getUnitInfo() {
		return ret_map;
	}

	public static class UnitInfo {
		private List<Unit> units;

		public List<Unit> getUnits() {
			return units;
		}
	}

	public static class Unit {
		private int id;
		private String name;
		/**
		 * No setter exists, so this flag is fixed once parsed.
		 */
		private boolean selected;
		/**
		 * Null when a unit arrives without children, so iterate only after checking.
		 */
		private List<Children> children;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean getSelected() {
			return selected;
		}

		/**
		 * Returns the live list, so adding to it changes this unit.
		 */
		public List<Children> getChildren() {
			return children;
		}
	}

	/**
	 * Not final: TeacherUnitAdapter.UnitItem extends it.
	 */
	public static class Children {
		private int id;
		private String name;
		private boolean selected;

		/**
		 * With a setter on every field, an entry can be built by hand as well as by Gson.
		 */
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

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public boolean getSelected() {
			return selected;
		}
	}
}
