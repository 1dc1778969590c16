package com.talverio.bean;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Gson maps the "ret_map" key to this field. The content accessors only rename it in code.
 */
public class JsonCorrectHS extends BaseRet{

	private CorrectStudentQuestion ret_map;

	/**
	 * Returns null on malformed or null input. The exception is printed, not thrown.
	 */
	public static JsonCorrectHS parse(String str)
	{
		JsonCorrectHS item = null;
		try {
			item = new Gson().fromJson(str, JsonCorrectHS.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(CorrectStudentQuestion content) {
		this.ret_map = content;
	}

	/**
	 * @return the content
	 */
	public CorrectStudentQuestion getContent() {
		return ret_map;
	}

	public class CorrectStudentQuestion {

		private ArrayList<BeanSStudent> students;
		private ArrayList<BeanSQuestion> questions;
		/**
		 * Public and filled from a "qipairs" key like the private lists, but it has no accessors.
		 */
		public ArrayList<QuestionInfoPair> qipairs;
		/**
		 * @param students the students to set
		 */
		public void setStudents(ArrayList<BeanSStudent> students) {
			this.students = students;
		}
		/**
		 * @return the students
		 */
		public ArrayList<BeanSStudent> getStudents() {
			return students;
		}
		/**
		 * @param questions the questions to set
		 */
		public void setQuestions(ArrayList<BeanSQuestion> questions) {
			this.questions = questions;
		}
		/**
		 * @return the questions
		 */
		public ArrayList<BeanSQuestion> getQuestions() {
			return questions;
		}

	}

	/**
	 * Unlike the other nested classes, this one is static, so it can be created without a
	 * JsonCorrectHS instance. It adds question_id to the inherited fields.
	 */
	public static class QuestionInfoPair extends BeanQstatus.QuestionInfo{
		public int question_id;
	}
	
}
