/*
 * Read-only; both values come from JSON keys of the same names and are 0 when absent.
 */
package com.talverio.bean;

/**
 * Paging block of a list response: {"page_index":1,"total_pages":3}.
 */
public class BeanPaging {

	private int page_index;
	private int total_pages;

	public int getPage_index() {
		return page_index;
	}

	public int getTotal_pages() {
		return total_pages;
	}
}
