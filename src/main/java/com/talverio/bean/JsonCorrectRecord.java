/*
 * A plain holder whose four fields are set and read independently. userId is null and the three
 * ids are 0 until their setters run.
 */
package com.talverio.bean;

/**
 * Where a teacher left off correcting a task, kept as JSON in the preferences.
 */
public class JsonCorrectRecord {
	private String userId;
	private int taskId;
	private int questionId;
	private int studentId;

	public void setUserId(String userId){
		this.userId = userId;
	}
	public String getUserId(){
		return this.userId;
	}
	public void setTaskId(int taskId){
		this.taskId = taskId;
	}
	public int getTaskId(){
		return this.taskId;
	}
	public void setQuestionId(int questionId){
		this.questionId = questionId;
	}
	public int getQuestionId(){
		return this.questionId;
	}
	public void setStudentId(int studentId){
		this.studentId = studentId;
	}
	public int getStudentId(){
		return this.studentId;
	}
}
