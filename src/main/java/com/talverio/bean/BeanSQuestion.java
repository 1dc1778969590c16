/*
 * Adds the question's id, name and full marks and the student id to the inherited fields;
 * full_marks is a string, not a number, and none of them has a setter.
 */
package com.talverio.bean;

/**
 * One question's answer by the student being corrected; the answer part comes from BaseAnswer.
 */
public class BeanSQuestion extends BaseAnswer{
	private int qid;
	private String qname;
	private String full_marks;
	private int student_id;

	public int getQid(){
		return this.qid;
	}
	public String getQname(){
		return this.qname;
	}
	public String getFull_marks(){
		return this.full_marks;
	}
	public int getStudent_id(){
		return this.student_id;
	}
}
