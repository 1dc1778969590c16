/*
 * Built with setters to describe a quick paper: a name, description lines, and one Items entry per
 * question type. Each entry asks for count questions of type_id, drawn from the listed units, at
 * score points each.
 */
package com.talverio.bean;

import java.util.List;

/**
 * A quick paper to preview: its name and how many questions of each type to draw:
 * {"name":"...","desc":[],"items":[{"count":3,"score":1,"type_id":5,"units":[1,2]}]}.
 */
public class JsonPaperReview {
	private String name;
	private List<String> desc;
	private List<Items> items;

	public void setName(String name) {
		this.name = name;
	}

	public void setDesc(List<String> desc) {
		this.desc = desc;
	}

	public void setItems(List<Items> items) {
		this.items = items;
	}

	/**
	 * Returns the list as stored by setItems, so edits made through it change this paper.
	 */
	public List<Items> getItems() {
		return items;
	}

	public static class Items {
		private int count;
		private int score;
		private int type_id;
		private List<Integer> units;

		public void setCount(int count) {
			this.count = count;
		}

		public void setScore(int score) {
			this.score = score;
		}

		public void setType_id(int type_id) {
			this.type_id = type_id;
		}

		public void setUnits(List<Integer> units) {
			this.units = units;
		}
	}
}
