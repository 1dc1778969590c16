/*
 * Read-only after parsing: with no setters or constructor arguments, the three strings come only
 * from the JSON keys of the same names.
 */
package com.talverio.bean;

/**
 * The arrangement filter read back from its JSON: subject, term and edition are shown in the
 * arrangement header.
 */
public class BeanArrangementParam {

	private String subject;
	private String term;
	private String edition;

	public String getSubject() {
		return subject;
	}

	public String getTerm() {
		return term;
	}

	public String getEdition() {
		return edition;
	}
}
