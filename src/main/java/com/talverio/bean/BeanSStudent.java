/*
 * Holds one student's marking status and submission counts, plus a public per-question list and a
 * selection flag.
 */
package com.talverio.bean;

import java.util.ArrayList;

public class BeanSStudent{
	/**
	 * Named values 1 to 3 for status; setStatus accepts any int without checking it against them.
	 */
	public static final int STATUS_UNSUBMIT = 1;
	public static final int STATUS_CORRECTING = 2;
	public static final int STATUS_FINISH_CORRECT = 3;

	private int student_id;
	private String student_name;
	private int status;
	private int submitted;
	private int total;
   
	/**
	 * Left null until assigned, since no initializer creates it.
	 */
	public ArrayList<BeanSQuestion> questions;//每道小题的批阅情况
	public boolean selected;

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
	public void setStatus(int status){
		this.status = status;
	}
	public int getStatus(){
		return this.status;
	}
	public void setSubmitted(int submitted){
		this.submitted = submitted;
	}
	public int getSubmitted(){
		return this.submitted;
	}
	public void setTotal(int total){
		this.total = total;
	}
	public int getTotal(){
		return this.total;
	}
}
