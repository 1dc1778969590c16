/*
 * ImageItem is filled in code: question_id by setter, and images by adding to the list that
 * getImg_list returns.
 */
package com.talverio.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Submitted answer images of a question.
 */
public class BeanImageSubmit {

	/**
	 * {"question_id":12,"img_list":["http://..."]}; the list starts empty.
	 */
	public static class ImageItem {
		private int question_id;
		private List<String> img_list = new ArrayList<String>();

		public void setQuestion_id(int question_id) {
			this.question_id = question_id;
		}

		/**
		 * Returns the live list, not a copy.
		 */
		public List<String> getImg_list() {
			return img_list;
		}
	}
}
