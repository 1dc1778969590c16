package com.talverio.bean;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Gson maps the "ret_map" key to this field. The content accessors only rename it in code.
 */
public class JsonCorrectH extends BaseRet{

	private CorrectQuestionStudent ret_map;

	/**
	 * Returns null when parsing fails or the string is null. The error is printed, not thrown.
	 */
	public static JsonCorrectH parse(String str)
	{
		JsonCorrectH item = null;
		try {
			item = new Gson().fromJson(str, JsonCorrectH.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(CorrectQuestionStudent content) {
		this.ret_map = content;
	}

	/**
	 * @return the content
	 */
	public CorrectQuestionStudent getContent() {
		return ret_map;
	}

	/**
	 * This is a non-static inner class, so creating one by hand needs an enclosing JsonCorrectH.
	 */
	public class CorrectQuestionStudent {

		private ArrayList<BeanQstatus> qstatus;
		/**
		 * Filled from the "qanwser" key exactly as spelled. Renaming the field breaks parsing.
		 */
		private ArrayList<BeanQanswer> qanwser;

		/**
		 * @param qstatus the qstatus to set
		 */
		public void setQstatus(ArrayList<BeanQstatus> qstatus) {
			this.qstatus = qstatus;
		}

		/**
		 * @return the qstatus
		 */
		public ArrayList<BeanQstatus> getQstatus() {
			return qstatus;
		}

		/**
		 * @param qanwser the qanwser to set
		 */
		public void setQanwser(ArrayList<BeanQanswer> qanwser) {
			this.qanwser = qanwser;
		}

		/**
		 * @return the qanwser
		 */
		public ArrayList<BeanQanswer> getQanwser() {
			return qanwser;
		}

	}
}
