/*
 * Holds one question's submission and marking counts, with a public selection flag, its students
 * and raw JSON for the question, paper and statistics.
 */
package com.talverio.bean;

import java.util.List;

public class BeanQstatus{
	private int qid;
	private String qname;
	private boolean has_submit;
	private String full_marks;
    
	/**
	 * submitted, total and correctted are separate counts set from outside; nothing here checks
	 * that they stay within total.
	 */
	private int submitted;
    private int total;
    private int correctted;//已批阅份数
    public boolean selected;
    public List<BeanQstudent> students;
    public QuestionInfo question_info;

	public void setQid(int qid){
		this.qid = qid;
	}
	public int getQid(){
		return this.qid;
	}
	public void setQname(String qname){
		this.qname = qname;
	}
	public String getQname(){
		return this.qname;
	}
	public void setHas_submit(boolean has_submit){
		this.has_submit = has_submit;
	}
	public boolean getHas_submit(){
		return this.has_submit;
	}
	public void setFull_marks(String full_marks){
		this.full_marks = full_marks;
	}
	public String getFull_marks(){
		return this.full_marks;
	}
	public void setSubmitted(int submitted){
		this.submitted = submitted;
	}
	public int getSubmitted(){
		return this.submitted;
	}
	public void setTotal(int total){
		this.total = total;
	}
	public int getTotal(){
		return this.total;
	}
	public void setCorrectted(int correctted){
        this.correctted = correctted;
    }
    public int getCorrectted(){
        return this.correctted;
    }
    
	/**
	 * Keeps the three payloads as unparsed JSON strings, so whoever reads them must parse each
	 * one.
	 */
	public static class QuestionInfo{
		public String jsonQuestion;
		public String jsonPaper;
		public String jsonStatistics;
	}
}
