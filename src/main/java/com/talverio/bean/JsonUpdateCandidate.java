/*
 * Built only through setters, one instance per candidate question added or removed. Fields left
 * unset stay 0.
 */
package com.talverio.bean;

/**
 * One change to the teacher's candidate questions:
 * {"question_id":12,"score":1,"sign":1,"tsidx":0}.
 */
public class JsonUpdateCandidate {
	private int question_id;
	private int score;
	/**
	 * Whether the question is added or removed, as the caller passes it.
	 */
	private int sign;
	/**
	 * Passed through as given; nothing here reads it.
	 */
	private int tsidx;

	public void setQuestion_id(int question_id) {
		this.question_id = question_id;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setSign(int sign) {
		this.sign = sign;
	}

	public void setTsidx(int tsidx) {
		this.tsidx = tsidx;
	}
}
