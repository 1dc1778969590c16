/*
 * Filled through setters as one entry of a publish request. setStudent_ids stores the reference it
 * is given, so later changes to that list show up here.
 */
package com.talverio.bean;

import java.util.List;

/**
 * One team's selected students in a publish request:
 * {"class_id":1,"term_id":2,"student_ids":[3,4]}.
 */
public class JsonAssignmentStudent {
	private int class_id;
	private int term_id;
	private List<Integer> student_ids;

	public void setClass_id(int class_id) {
		this.class_id = class_id;
	}

	public void setTerm_id(int term_id) {
		this.term_id = term_id;
	}

	public void setStudent_ids(List<Integer> student_ids) {
		this.student_ids = student_ids;
	}

	public List<Integer> getStudent_ids() {
		return student_ids;
	}
}
