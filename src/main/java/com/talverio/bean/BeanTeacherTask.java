/*
 * Holds one teacher-side task record as plain mutable fields, each read and written only through
 * its own getter and setter pair with no validation, conversion or cross-field logic. Unset int
 * fields read as 0, boolean fields as false and String fields as null, so a caller cannot tell an
 * unset count or score from a real zero.
 */
package com.talverio.bean;

public class BeanTeacherTask {
	/**
	 * Kept apart from date_completed_hope, and nothing here derives one from the other, so a
	 * caller changing the date must set both to keep them consistent.
	 */
	private String date_completed_hope_text;

	private int user_id;
	private int subject_id;
	private int ptidx;
	private int id;
	private String name;
	private int status;
	private String status_name;
	/**
	 * Dates are held as raw strings; no parsing or format check happens here, so any text passed
	 * to a setter comes back unchanged.
	 */
	private String date_distribute;
	private String date_completed_hope;
	private String date_index;
	private String date_show;
	private int paper_id;
	private int aidx;
	private String url;
	/**
	 * Boolean fields expose getters with a get prefix (getIs_exam, getCancel_able) rather than is,
	 * so callers and any reflection-based tooling must look for those names.
	 */
	private boolean is_exam;
	private String user_avatar;
	private String user_realname;
	private int class_idx;
	private String class_name;
	/**
	 * The submitted, account and marked counts are stored separately with no check tying them
	 * together, so submitted_num can exceed accounts_num if a caller sets it that way, and any
	 * ratio must be computed by the caller.
	 */
	private int submitted_num;
	private int accounts_num;
	private int marked_num;
	private int q_num;
	private int object_q_num;
	/**
	 * Averages and score extremes are ints, so a fractional average such as 72.5 must be converted
	 * by the caller before setAvg_score, and these getters never return a fraction.
	 */
	private int avg_duration;
	private int avg_score;
	private int max_score;
	/**
	 * The field and its accessors keep the spelling min_socre, so callers must use setMin_socre
	 * and getMin_socre.
	 */
	private int min_socre;
	private int avg_submitted_q_num;
	private boolean cancel_able;
	private int subject_number;

	public void setDate_completed_hope_text(String date_completed_hope_text) {
		this.date_completed_hope_text = date_completed_hope_text;
	}

	public String getDate_completed_hope_text() {
		return date_completed_hope_text;
	}

	public void setSubject_id(int subject_id) {
		this.subject_id = subject_id;
	}

	public int getSubject_id() {
		return subject_id;
	}

	public void setPtidx(int ptidx) {
		this.ptidx = ptidx;
	}

	public int getPtidx() {
		return ptidx;
	}

	/**
	 * Setters replace the stored value in place, and because the object is shared by reference,
	 * every holder of it sees the change.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus_name(String status_name) {
		this.status_name = status_name;
	}

	public String getStatus_name() {
		return status_name;
	}

	public void setDate_distribute(String date_distribute) {
		this.date_distribute = date_distribute;
	}

	public String getDate_distribute() {
		return date_distribute;
	}

	public void setDate_completed_hope(String date_completed_hope) {
		this.date_completed_hope = date_completed_hope;
	}

	public String getDate_completed_hope() {
		return date_completed_hope;
	}

	public void setDate_index(String date_index) {
		this.date_index = date_index;
	}

	public String getDate_index() {
		return date_index;
	}

	public void setDate_show(String date_show) {
		this.date_show = date_show;
	}

	public String getDate_show() {
		return date_show;
	}

	public void setPaper_id(int paper_id) {
		this.paper_id = paper_id;
	}

	public int getPaper_id() {
		return paper_id;
	}

	public void setAidx(int aidx) {
		this.aidx = aidx;
	}

	public int getAidx() {
		return aidx;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setIs_exam(boolean is_exam) {
		this.is_exam = is_exam;
	}

	public boolean getIs_exam() {
		return is_exam;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_avatar(String user_avatar) {
		this.user_avatar = user_avatar;
	}

	public String getUser_avatar() {
		return user_avatar;
	}

	public void setUser_realname(String user_realname) {
		this.user_realname = user_realname;
	}

	public String getUser_realname() {
		return user_realname;
	}

	public void setClass_idx(int class_idx) {
		this.class_idx = class_idx;
	}

	public int getClass_idx() {
		return class_idx;
	}

	public void setClass_name(String class_name) {
		this.class_name = class_name;
	}

	public String getClass_name() {
		return class_name;
	}

	public void setSubmitted_num(int submitted_num) {
		this.submitted_num = submitted_num;
	}

	public int getSubmitted_num() {
		return submitted_num;
	}

	public void setAccounts_num(int accounts_num) {
		this.accounts_num = accounts_num;
	}

	public int getAccounts_num() {
		return accounts_num;
	}

	public void setMarked_num(int marked_num) {
		this.marked_num = marked_num;
	}

	public int getMarked_num() {
		return marked_num;
	}

	public void setQ_num(int q_num) {
		this.q_num = q_num;
	}

	public int getQ_num() {
		return q_num;
	}

	public void setObject_q_num(int object_q_num) {
		this.object_q_num = object_q_num;
	}

	public int getObject_q_num() {
		return object_q_num;
	}

	public void setAvg_duration(int avg_duration) {
		this.avg_duration = avg_duration;
	}

	public int getAvg_duration() {
		return avg_duration;
	}

	public void setAvg_score(int avg_score) {
		this.avg_score = avg_score;
	}

	public int getAvg_score() {
		return avg_score;
	}

	public void setMax_score(int max_score) {
		this.max_score = max_score;
	}

	public int getMax_score() {
		return max_score;
	}

	public void setMin_socre(int min_socre) {
		this.min_socre = min_socre;
	}

	public int getMin_socre() {
		return min_socre;
	}

	public void setAvg_submitted_q_num(int avg_submitted_q_num) {
		this.avg_submitted_q_num = avg_submitted_q_num;
	}

	public int getAvg_submitted_q_num() {
		return avg_submitted_q_num;
	}

	public void setCancel_able(boolean cancel_able) {
		this.cancel_able = cancel_able;
	}

	public boolean getCancel_able() {
		return cancel_able;
	}

	/**
	 * subject_number has no tie in this class to subject_id, and each keeps its own accessors.
	 */
	public void setSubject_number(int subject_number) {
		this.subject_number = subject_number;
	}

	public int getSubject_number() {
		return subject_number;
	}

}
