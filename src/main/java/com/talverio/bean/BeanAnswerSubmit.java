/*
 * AnswerItem is filled through setters and has no getters, so its values leave only through
 * serialization of its fields; each field name is its JSON key, including optiontion_id as it
 * stands.
 */
package com.talverio.bean;

/**
 * Submitted answers of a question.
 */
public class BeanAnswerSubmit {

	/**
	 * One chosen option or filled blank: {"optiontion_id":3,"answer_value":"...",
	 * "is_correct":true,"is_cloze":false,"is_image":false}.
	 */
	public static class AnswerItem {
		private int optiontion_id;
		private String answer_value;
		private boolean is_correct;
		private boolean is_cloze;
		private boolean is_image;

		public void setOptiontion_id(int optiontion_id) {
			this.optiontion_id = optiontion_id;
		}

		public void setAnswer_value(String answer_value) {
			this.answer_value = answer_value;
		}

		public void setIs_correct(boolean is_correct) {
			this.is_correct = is_correct;
		}

		public void setIs_cloze(boolean is_cloze) {
			this.is_cloze = is_cloze;
		}

		public void setIs_image(boolean is_image) {
			this.is_image = is_image;
		}
	}
}
