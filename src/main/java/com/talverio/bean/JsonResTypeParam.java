package com.talverio.bean;

import com.google.gson.Gson;

/**
 * Query parameters held as strings and mapped from JSON by field name. Gson ignores keys that
 * match no field, so a misspelled key leaves its field null.
 */
public class JsonResTypeParam {

	/**
	 * Every field is a String and stays null until set or parsed. Gson also accepts JSON numbers
	 * here and keeps their text.
	 */
	private String period;
	private String subject;
	private String edition;
	private String term;
	private String book;
    private String scope;
    private String taskpaper_type;
    private String lesson_type;

	/**
	 * Always builds this exact type, so keys that only JsonResListParam declares, such as units,
	 * are dropped. Use JsonResListParam.parse to keep them. Returns null on malformed or null
	 * input, with the stack trace printed.
	 */
	public static JsonResTypeParam parse(String str)
	{
		JsonResTypeParam item = null;
		try {
			item = new Gson().fromJson(str, JsonResTypeParam.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}


	/**
	 * @param period the period to set
	 */
	public void setPeriod(String period) {
		this.period = period;
	}


	/**
	 * @return the period
	 */
	public String getPeriod() {
		return period;
	}


	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}


	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}


	/**
	 * @param edition the edition to set
	 */
	public void setEdition(String edition) {
		this.edition = edition;
	}


	/**
	 * @return the edition
	 */
	public String getEdition() {
		return edition;
	}


	/**
	 * @param term the term to set
	 */
	public void setTerm(String term) {
		this.term = term;
	}


	/**
	 * @return the term
	 */
	public String getTerm() {
		return term;
	}


	/**
	 * @param book the book to set
	 */
	public void setBook(String book) {
		this.book = book;
	}


	/**
	 * @return the book
	 */
	public String getBook() {
		return book;
	}


	/**
	 * @param scope the scope to set
	 */
	public void setScope(String scope) {
		this.scope = scope;
	}


	/**
	 * @return the scope
	 */
	public String getScope() {
		return scope;
	}

	/**
	 * @param taskpaper_type the taskpaper_type to set
	 */
	public void setTaskpaper_type(String taskpaper_type) {
		this.taskpaper_type = taskpaper_type;
	}

	/**
	 * @return the taskpaper_type
	 */
	public String getTaskpaper_type() {
		return taskpaper_type;
	}

	/**
	 * @param lesson_type the lesson_type to set
	 */
	public void setLesson_type(String lesson_type) {
		this.lesson_type = lesson_type;
	}

	/**
	 * @return the lesson_type
	 */
	public String getLesson_type() {
		return lesson_type;
	}

}
