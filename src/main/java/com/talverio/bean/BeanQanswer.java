/*
 * Pairs a question id with its list of students; the accessors are named getQStudents and
 * setQStudents while the field stays students.
 */
package com.talverio.bean;

import java.util.List;

public class BeanQanswer{
	private int qid;
	private List<BeanQstudent> students;

	public void setQid(int qid){
		this.qid = qid;
	}
	public int getQid(){
		return this.qid;
	}
	public void setQStudents(List<BeanQstudent> students){
		this.students = students;
	}
	public List<BeanQstudent> getQStudents(){
		return this.students;
	}
}
