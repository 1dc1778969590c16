/*
 * Built in code through its constructor rather than parsed; with no setters, id and name are fixed
 * once created.
 */
package com.talverio.bean;

/**
 * A question's id and its shown number, used to step between questions.
 */
public class BeanQuestionInfo {
	private int id;
	private String name;

	public BeanQuestionInfo(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
