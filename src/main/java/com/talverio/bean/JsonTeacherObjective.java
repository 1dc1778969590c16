/*
 * Models the teacher view of one question's answer analysis and builds it from JSON through Gson.
 * parseJsonTeacherObjective maps the top-level "ret_map" key into a TeacherQuesionInfo. That
 * object holds class and task ids, the question itself, the ids of the neighbouring questions and
 * a TeacherQuesionStatistics. The statistics object carries an average percentage and a list of
 * TeacherQuesionItems, one per answer row. Each value comes from the field whose name matches its
 * JSON key.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * 
 * 类名：JsonTeacherObjective.java 功能描述：客观题
 * 
 */
public class JsonTeacherObjective extends BaseRet {

	private TeacherQuesionInfo ret_map;

	/**
	 * Any exception is printed and swallowed and null is returned, so a bad response yields null
	 * rather than a thrown error.
	 */
	public static JsonTeacherObjective parseJsonTeacherObjective(String json) {
		Gson gson = new Gson();
		JsonTeacherObjective perResult = null;
		try {
			perResult = gson.fromJson(json, JsonTeacherObjective.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return perResult;
	}

	/**
	 * The accessor pair is named teacherQuesionInfo but stores ret_map, the field Gson fills from
	 * the "ret_map" key.
	 */
	public void setTeacherQuesionInfo(TeacherQuesionInfo teacherquesioninfo) {
		this.ret_map = teacherquesioninfo;
	}

	public TeacherQuesionInfo getTeacherQuesionInfo() {
		return ret_map;
	}

	public class TeacherQuesionInfo {
		/**
		 * 班级ID
		 */
		private int class_id;
		/**
		 * 班级名字
		 */
		private String class_name;
		/**
		 * 练习ID
		 */
		private int task_id;
		/**
		 * 题目ID
		 */
		private int question_id;
		/**
		 * 题目
		 */
		private BeanPaper.Question question;
		/**
		 * 题目内容
		 */
		private BeanPaper question_text;

		/**
		 * Unlike question_id these are strings, so an absent key leaves them null rather than 0.
		 */
		private String prev_question_id;
		private String next_question_id;
		/**
		 * 选项分析
		 */
		private TeacherQuesionStatistics statistics;

		public void setStatistics(TeacherQuesionStatistics statistics) {
			this.statistics = statistics;
		}

		public TeacherQuesionStatistics getStatistics() {
			return statistics;
		}

		public void setClass_id(int class_id) {
			this.class_id = class_id;
		}

		public int getClass_id() {
			return class_id;
		}

		public void setClass_name(String class_name) {
			this.class_name = class_name;
		}

		public String getClass_name() {
			return class_name;
		}

		public void setTask_id(int task_id) {
			this.task_id = task_id;
		}

		public int getTask_id() {
			return task_id;
		}

		public void setQuestion_id(int question_id) {
			this.question_id = question_id;
		}

		public int getQuestion_id() {
			return question_id;
		}

		public void setQuestion(BeanPaper.Question question) {
			this.question = question;
		}

		public BeanPaper.Question getQuestion() {
			return question;
		}

		public void setQuestion_text(BeanPaper question_text) {
			this.question_text = question_text;
		}

		public BeanPaper getQuestion_text() {
			return question_text;
		}

		public void setPrev_question_id(String prev_question_id) {
			this.prev_question_id = prev_question_id;
		}

		public String getPrev_question_id() {
			return prev_question_id;
		}

		public void setNext_question_id(String next_question_id) {
			this.next_question_id = next_question_id;
		}

		public String getNext_question_id() {
			return next_question_id;
		}
	}

	public class TeacherQuesionStatistics {
		/**
		 * 正确率
		 */
		private String score_avg_percent;
		/**
		 * 分析结果
		 */
		private List<TeacherQuesionItems> items;

		public void setScore_avg_percent(String score_avg_percent) {
			this.score_avg_percent = score_avg_percent;
		}

		public String getScore_avg_percent() {
			return score_avg_percent;
		}

		public void setItems(List<TeacherQuesionItems> items) {
			this.items = items;
		}

		public List<TeacherQuesionItems> getItems() {
			return items;
		}

	}

	/**
	 * Every value in an item is a string, including the percentage and the count, so callers that
	 * need numbers must parse them first.
	 */
	public class TeacherQuesionItems {
		/**
		 * 答案前面的标注
		 */
		private String item_prefix;
		/**
		 * 答案后面的显示百分比
		 */
		private String item_suffix;
		/**
		 * 条形的距离
		 */
		private String account_choose_percent;
		/**
		 * 显示答案的标准
		 */
		private String account_choose_num;

		public void setItem_prefix(String item_prefix) {
			this.item_prefix = item_prefix;
		}

		public String getItem_prefix() {
			return item_prefix;
		}

		public void setItem_suffix(String item_suffix) {
			this.item_suffix = item_suffix;
		}

		public String getItem_suffix() {
			return item_suffix;
		}

		public void setAccount_choose_percent(String account_choose_percent) {
			this.account_choose_percent = account_choose_percent;
		}

		public String getAccount_choose_percent() {
			return account_choose_percent;
		}

		public void setAccount_choose_num(String account_choose_num) {
			this.account_choose_num = account_choose_num;
		}

		public String getAccount_choose_num() {
			return account_choose_num;
		}
	}
}
