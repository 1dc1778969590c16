/*
 * Adds two id lists to the inherited resource filter. Both stay null until set, and only types can
 * be read back here.
 */
package com.talverio.bean;

import java.util.List;

/**
 * Query of the senior paper's question list: the resource filter (period, subject, ..., scope,
 * units) plus the difficulty levels and question type ids picked on the screen.
 */
public class JsonSeniorParam extends JsonResurcePaperParam {
	private List<Integer> hard_levels;
	private List<Integer> types;

	public void setHard_levels(List<Integer> hard_levels) {
		this.hard_levels = hard_levels;
	}

	public void setTypes(List<Integer> types) {
		this.types = types;
	}

	public List<Integer> getTypes() {
		return types;
	}
}
