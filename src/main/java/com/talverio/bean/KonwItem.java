/*
 * Nodes form a tree through getChildren, which hands out the live list so callers add children to
 * it directly. Text and colour are write-only here.
 */
package com.talverio.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a knowledge tree: its text, background colour and child nodes (the list starts
 * empty).
 */
public class KonwItem {
	private TextUnit mainText;
	private int backgroundColor;
	/**
	 * Created eagerly, so getChildren never returns null.
	 */
	private List<KonwItem> children = new ArrayList<KonwItem>();

	public void setMainText(TextUnit mainText) {
		this.mainText = mainText;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public List<KonwItem> getChildren() {
		return children;
	}

	/**
	 * A node's text.
	 */
	public static class TextUnit {
		private String text;

		public TextUnit(String text) {
			this.text = text;
		}
	}
}
