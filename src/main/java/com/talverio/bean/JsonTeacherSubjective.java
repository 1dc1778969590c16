/*
 * Gson parses the reply into TeacherSubjectiveInfo. It pairs the question with its paper text,
 * reuses the statistics type of JsonTeacherObjective, and lists the students and the quick-score
 * steps. Any nested part may be null when its key is missing.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * A subjective question as the teacher corrects it: the question, its paper and statistics, the
 * class's students and the score steps offered as quick scores.
 */
public class JsonTeacherSubjective extends BaseRet {

	private TeacherSubjectiveInfo ret_map;

	/**
	 * Returns null when Gson throws.
	 */
	public static JsonTeacherSubjective parseJsonTeacherSubjective(String json) {
		JsonTeacherSubjective item = null;
		try {
			// The same Gson pass also fills the inherited BaseRet fields.
			item = new Gson().fromJson(json, JsonTeacherSubjective.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	public TeacherSubjectiveInfo getTeacherSubjectiveInfo() {
		return ret_map;
	}

	public static class TeacherSubjectiveInfo {
		private int question_id;
		private BeanPaper.Question question;
		private BeanPaper question_text;
		private JsonTeacherObjective.TeacherQuesionStatistics statistics;
		/**
		 * Set for an extension task instead of question.
		 */
		private BeanExpandTask.Requirement requirement;
		/**
		 * Uses the top-level Students type of this package, since no nested Students class exists
		 * here.
		 */
		private List<Students> students;
		private Score_setting score_setting;

		public int getQuestion_id() {
			return question_id;
		}

		public BeanPaper.Question getQuestion() {
			return question;
		}

		public BeanPaper getQuestion_text() {
			return question_text;
		}

		public JsonTeacherObjective.TeacherQuesionStatistics getStatistics() {
			return statistics;
		}

		public BeanExpandTask.Requirement getRequirement() {
			return requirement;
		}

		public List<Students> getStudents() {
			return students;
		}

		public Score_setting getScore_setting() {
			return score_setting;
		}
	}

	public static class Score_setting {
		/**
		 * Kept in the order sent; nothing here sorts the steps.
		 */
		private List<Score_steps> score_steps;

		public List<Score_steps> getScore_steps() {
			return score_steps;
		}
	}

	/**
	 * One quick score: the score given, its label and colours ("#RRGGBB").
	 */
	public static class Score_steps {
		/**
		 * Kept as text, so a caller that needs a number must parse it and handle a malformed
		 * value.
		 */
		private String score_got;
		private String show_text;
		/**
		 * Both colours stay as strings, and nothing here checks their format.
		 */
		private String bg_color;
		private String fg_color;

		public String getScore_got() {
			return score_got;
		}

		public String getShow_text() {
			return show_text;
		}

		public String getBg_color() {
			return bg_color;
		}

		public String getFg_color() {
			return fg_color;
		}
	}
}
