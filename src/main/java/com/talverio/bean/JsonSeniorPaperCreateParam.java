/*
 * Built with setters: a paper name plus a list of QuestionItem, each pairing a question id with
 * the score it carries in the new paper.
 */
package com.talverio.bean;

import java.util.List;

/**
 * A senior paper to create from picked questions:
 * {"name":"...","questions":[{"question_id":12,"score":1}]}.
 */
public class JsonSeniorPaperCreateParam {
	private String name;
	private List<QuestionItem> questions;

	public void setName(String name) {
		this.name = name;
	}

	public void setQuestions(List<QuestionItem> questions) {
		this.questions = questions;
	}

	/**
	 * Returns the same list given to setQuestions, or null before that is called.
	 */
	public List<QuestionItem> getQuestions() {
		return questions;
	}

	public static class QuestionItem {
		private int question_id;
		private int score;

		public void setQuestion_id(int question_id) {
			this.question_id = question_id;
		}

		public void setScore(int score) {
			this.score = score;
		}
	}
}
