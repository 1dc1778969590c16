/*
 * Each of the seven fields has a plain setter and getter. correct_status and correct_status_name
 * are separate fields that arrive together from the reply.
 */
package com.talverio.bean;

/**
 * One student of a class in the correcting screens. Gson and fastjson both fill it (the latter
 * through the setters), so it keeps a no-arg constructor and a setter for each field.
 */
public class Students {
	private int student_id;
	private String student_name;
	private String student_avatar;
	/**
	 * False when the key is absent, which reads as not submitted.
	 */
	private boolean is_submitted;
	/**
	 * 3 means corrected.
	 */
	private int correct_status;
	/**
	 * The text that goes with correct_status. The two are set separately and nothing here keeps
	 * them in step.
	 */
	private String correct_status_name;
	/**
	 * Set on the client only, for the student picked in the list.
	 */
	private boolean is_selected;

	public void setStudent_id(int student_id){
		this.student_id = student_id;
	}
	public int getStudent_id(){
		return this.student_id;
	}
	public void setStudent_name(String student_name){
		this.student_name = student_name;
	}
	public String getStudent_name(){
		return this.student_name;
	}
	public void setStudent_avatar(String student_avatar){
		this.student_avatar = student_avatar;
	}
	public String getStudent_avatar(){
		return this.student_avatar;
	}
	public void setIs_submitted(boolean is_submitted){
		this.is_submitted = is_submitted;
	}
	public boolean getIs_submitted(){
		return this.is_submitted;
	}
	public void setCorrect_status(int correct_status){
		this.correct_status = correct_status;
	}
	/**
	 * Compare with 3 to test for corrected. It is 0 when the key was absent.
	 */
	public int getCorrect_status(){
		return this.correct_status;
	}
	public void setCorrect_status_name(String correct_status_name){
		this.correct_status_name = correct_status_name;
	}
	public String getCorrect_status_name(){
		return this.correct_status_name;
	}
	/**
	 * Only this student's flag changes, so clearing the previous pick is up to the caller.
	 */
	public void setIs_selected(boolean is_selected){
		this.is_selected = is_selected;
	}
	public boolean getIs_selected(){
		return this.is_selected;
	}
}
