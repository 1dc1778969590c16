/*
 * Models the teacher-side task grading reply and builds it from JSON text through Gson.
 * parseJsonTeacherCorrectingInfo hands the whole text to Gson, which fills ret_map with a
 * TeacherTaskInfo. That object holds the student list, a TeacherTaskQuestions with objective and
 * subjective question lists, and a TeacherTaskStatistics with an average and pie chart slices.
 * Gson matches JSON keys to field names, not to getter or setter names, so renaming a field
 * changes which key it reads.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * 
 * 类名：JsonTeacherCorrectingInfo.java 功能描述：任务批改详细信息(教师)
 * 
 */
public class JsonTeacherCorrectingInfo extends BaseRet {

	/**
	 * 任务批改详细信息(教师)
	 */
	private TeacherTaskInfo ret_map;

	/**
	 * Gson exceptions are only printed, and null is returned instead, so callers must check for
	 * null before calling getTaskInfo.
	 */
	public static JsonTeacherCorrectingInfo parseJsonTeacherCorrectingInfo(String json) {
		Gson gson = new Gson();
		JsonTeacherCorrectingInfo perResult = null;
		try {
			perResult = gson.fromJson(json, JsonTeacherCorrectingInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return perResult;
	}

	/**
	 * The accessor pair is named taskInfo but stores ret_map, which is the field Gson fills from
	 * the "ret_map" key.
	 */
	public void setTaskInfo(TeacherTaskInfo taskInfo) {
		this.ret_map = taskInfo;
	}

	public TeacherTaskInfo getTaskInfo() {
		return ret_map;
	}

	public class TeacherTaskInfo {
		/**
		 * 任务ID
		 */
		private int task_id;
		/**
		 * 任务名称
		 */
		private String task_name;
		/**
		 * 已提交人数
		 */
		private int submitted_num;
		/**
		 * 总共需要提交人数
		 */
		private int accounts_num;

		/**
		 * Primitive int fields here stay 0 when their key is absent from the JSON, so a real 0
		 * cannot be told apart from a missing value.
		 */
		private int status;

		public void setTask_id(int task_id) {
			this.task_id = task_id;
		}

		public int getTask_id() {
			return task_id;
		}

		public void setTask_name(String task_name) {
			this.task_name = task_name;
		}

		public String getTask_name() {
			return task_name;
		}

		public void setSubmitted_num(int submitted_num) {
			this.submitted_num = submitted_num;
		}

		public int getSubmitted_num() {
			return submitted_num;
		}

		public void setAccounts_num(int accounts_num) {
			this.accounts_num = accounts_num;
		}

		public int getAccounts_num() {
			return accounts_num;
		}

		private List<Students> students;
		private TeacherTaskQuestions questions;
		private TeacherTaskStatistics statistics;

		public void setStudents(List<Students> students) {
			this.students = students;
		}

		public List<Students> getStudents() {
			return students;
		}

		public void setQuestions(TeacherTaskQuestions questions) {
			this.questions = questions;
		}

		public TeacherTaskQuestions getQuestions() {
			return questions;
		}

		public void setStatistics(TeacherTaskStatistics statistics) {
			this.statistics = statistics;
		}

		public TeacherTaskStatistics getStatistics() {
			return statistics;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public int getStatus() {
			return status;
		}

	}

	public class TeacherTaskQuestions {
		private List<Objective> objective;
		/**
		 * Subjective questions use the same Objective element type as the objective list, so both
		 * lists carry the same id, index, status and view type fields.
		 */
		private List<Objective> subjective;

		public void setObjective(List<Objective> objective) {
			this.objective = objective;
		}

		public List<Objective> getObjective() {
			return objective;
		}

		public void setSubjective(List<Objective> subjective) {
			this.subjective = subjective;
		}

		public List<Objective> getSubjective() {
			return subjective;
		}

	}

	public class Objective {
		/**
		 * This public field is filled by Gson only if the JSON has a "qi" key; otherwise it stays
		 * null until other code assigns it.
		 */
		public BeanQstatus.QuestionInfo qi;
		private int question_id;
		/**
		 * Index and status are kept as strings, so the server's text reaches callers unchanged.
		 */
		private String question_index;
		private String question_status;
		private String view_type;

		public void setQuestion_id(int question_id) {
			this.question_id = question_id;
		}

		public int getQuestion_id() {
			return question_id;
		}

		public void setQuestion_index(String question_index) {
			this.question_index = question_index;
		}

		public String getQuestion_index() {
			return question_index;
		}

		public void setQuestion_status(String question_status) {
			this.question_status = question_status;
		}

		public String getQuestion_status() {
			return question_status;
		}

		public String getView_type() {
			return view_type;
		}

		public void setView_type(String view_type) {
			this.view_type = view_type;
		}
	}

	public class TeacherTaskStatistics {

		/**
		 * The average is a float and is read straight from the JSON; nothing here computes it from
		 * the student list.
		 */
		private float score_avg;
		private List<Pie_chart> pie_chart;

		public void setScore_avg(float score_avg) {
			this.score_avg = score_avg;
		}

		public float getScore_avg() {
			return score_avg;
		}

		public void setPie_chart(List<Pie_chart> pie_chart) {
			this.pie_chart = pie_chart;
		}

		public List<Pie_chart> getPie_chart() {
			return pie_chart;
		}

	}

	public class Pie_chart {
		private String text;
		/**
		 * The field name is the JSON key, so it must keep this exact spelling or Gson will leave
		 * it at 0.
		 */
		private float number_percnet;
		private String color;

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setNumber_percnet(float number_percnet) {
			this.number_percnet = number_percnet;
		}

		public float getNumber_percnet() {
			return number_percnet;
		}

		public void setColor(String color) {
			this.color = color;
		}

		public String getColor() {
			return color;
		}
	}
}
