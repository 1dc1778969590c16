/*
 * Gson parses the reply into ClassInfo, which nests at most three levels: Correct_types own
 * Answer_types, and Classes own Teams, which own Students. Each level keeps its own selection
 * flag. None of the setters here updates a parent or a child, so keeping a class, its teams and
 * its students consistent is up to the caller.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * What a teacher can publish to: the task types, the correct types (each with its answer types)
 * and the classes with their teams and students. The is_selected/selected flags come preset from
 * the server and are then changed on the screen.
 */
public class JsonPublishClassStudent extends BaseRet {

	/**
	 * Null when the reply had no ret_map, and getClassInfo passes that null through.
	 */
	private ClassInfo ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static JsonPublishClassStudent parse(String str)
	{
		JsonPublishClassStudent item = null;
		try {
			item = new Gson().fromJson(str, JsonPublishClassStudent.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public ClassInfo getClassInfo() {
		return ret_map;
	}

	public static class ClassInfo {
		private List<Task_types> task_types;
		private List<Correct_types> correct_types;
		private List<Classes> classes;

		public List<Task_types> getTask_types() {
			return task_types;
		}

		public List<Correct_types> getCorrect_types() {
			return correct_types;
		}

		public List<Classes> getClasses() {
			return classes;
		}
	}

	public static class Task_types {
		private int id;
		private String name;
		/**
		 * Gson maps the JSON key selected straight onto this field. When the key is absent, it is
		 * false.
		 */
		private boolean selected;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		/**
		 * Returns the flag as last set, whether by Gson or by setSelected.
		 */
		public boolean getSelected() {
			return selected;
		}
	}

	public static class Correct_types {
		private int id;
		private String name;
		private boolean selected;
		/**
		 * Null when the server sends no answer_types for this correct type.
		 */
		private List<Answer_types> answer_types;

		public int getId() {
			return id;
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

		public List<Answer_types> getAnswer_types() {
			return answer_types;
		}
	}

	public static class Answer_types {
		private int id;
		private String name;
		private boolean selected;

		public int getId() {
			return id;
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

	public static class Classes {
		private int id;
		private String name;
		/**
		 * Read from the key is_selected, unlike the task, correct and answer types, which use
		 * selected.
		 */
		private boolean is_selected;
		/**
		 * Taken as sent. Nothing here derives it from the team lists.
		 */
		private int students_num;
		private List<Teams> teams;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/**
		 * Changes only this class's flag. Its teams keep their own values.
		 */
		public void setIs_selected(boolean is_selected) {
			this.is_selected = is_selected;
		}

		public boolean getIs_selected() {
			return is_selected;
		}

		public int getStudents_num() {
			return students_num;
		}

		public List<Teams> getTeams() {
			return teams;
		}
	}

	public static class Teams {
		private int id;
		private String name;
		private boolean is_selected;
		/**
		 * Null when a team arrives without students.
		 */
		private List<Students> students;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public void setIs_selected(boolean is_selected) {
			this.is_selected = is_selected;
		}

		public boolean getIs_selected() {
			return is_selected;
		}

		public List<Students> getStudents() {
			return students;
		}
	}

	/**
	 * Not final: PublishGroupAdapter.PublishGroupItem extends it.
	 */
	public static class Students {
		/**
		 * Unlike the other nested types, every field here has a setter, so instances can also be
		 * built without JSON.
		 */
		private int id;
		private String name;
		private String avatar;
		private boolean is_selected;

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

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public String getAvatar() {
			return avatar;
		}

		public void setIs_selected(boolean is_selected) {
			this.is_selected = is_selected;
		}

		public boolean getIs_selected() {
			return is_selected;
		}
	}
}
