/*
 * Adds the student's id and name to the inherited fields; both are read-only, with no setters.
 */
package com.talverio.bean;

/**
 * One student's answer to the question being corrected; the answer part comes from BaseAnswer.
 */
public class BeanQstudent extends BaseAnswer{
	private int student_id;
	private String student_name;

	public int getStudent_id(){
		return this.student_id;
	}
	public String getStudent_name(){
		return this.student_name;
	}
}
