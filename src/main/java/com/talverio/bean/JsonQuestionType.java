/*
 * Gson parses the reply into QuestionTypeInfo, a list of Types whose Children each carry an id, a
 * name and the count available. After parsing, select_count starts at 0 and changes only through
 * setSelect_count.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * Question types available for a paper, with how many questions each offers:
 * ret_map {"types":[{"children":[{"id":5,"name":"...","count":20}]}]}.
 */
public class JsonQuestionType extends BaseRet {

	private QuestionTypeInfo ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static JsonQuestionType parse(String str)
	{
		JsonQuestionType item = null;
		try {
			item = new Gson().fromJson(str, JsonQuestionType.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public QuestionTypeInfo getQuestionInfo() {
		return ret_map;
	}

	public static class QuestionTypeInfo {
		private List<Types> types;

		public List<Types> getTypes() {
			return types;
		}
	}

	public static class Types {
		private List<Children> children;

		public List<Children> getChildren() {
			return children;
		}
	}

	public static class Children {
		private int id;
		private String name;
		/**
		 * Questions available of this type.
		 */
		private int count;
		/**
		 * Questions picked on the screen; not sent by the server.
		 */
		private int select_count;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public int getCount() {
			return count;
		}

		/**
		 * Stores the value as given. Nothing here bounds it by count, so a caller has to keep it
		 * between 0 and count itself.
		 */
		public void setSelect_count(int select_count) {
			this.select_count = select_count;
		}

		public int getSelect_count() {
			return select_count;
		}
	}
}
