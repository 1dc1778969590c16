/*
 * Models an extension task as three parts, each a static nested class: the requirement and the
 * student's answer share the ExpandFiles file type, and Limit bounds what the answer may upload.
 * Every field has a getter and a setter, so the bean can be filled through setters as well as by
 * field name.
 */
package com.talverio.bean;

import java.util.List;

/**
 * An extension task: its requirement (text and files), the student's answer and the upload
 * limits. fastjson fills it too (through the setters), so the classes are static with no-arg
 * constructors.
 */
public class BeanExpandTask {

	/**
	 * Any of the three parts is null when its key is absent from the JSON.
	 */
	private Requirement requirement;
	private User_answer user_answer;
	private Limit limit;

	public void setRequirement(Requirement requirement) {
		this.requirement = requirement;
	}

	public Requirement getRequirement() {
		return requirement;
	}

	public void setUser_answer(User_answer user_answer) {
		this.user_answer = user_answer;
	}

	public User_answer getUser_answer() {
		return user_answer;
	}

	public void setLimit(Limit limit) {
		this.limit = limit;
	}

	public Limit getLimit() {
		return limit;
	}

	/**
	 * One attached file. Not final: download.ExpandFileItem extends it.
	 */
	public static class ExpandFiles {
		/**
		 * Files in both the requirement and the answer use this same type, so a change here
		 * affects both lists.
		 */
		private int id;
		private String url;
		private String name;
		/**
		 * Shown as given, e.g. "1.2M".
		 */
		private String size;
		/**
		 * The extension, e.g. "pdf".
		 */
		private String extend;
		/**
		 * Kept as the string received; nothing here computes or checks it.
		 */
		private String md5;

		public void setId(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setSize(String size) {
			this.size = size;
		}

		public String getSize() {
			return size;
		}

		public void setExtend(String extend) {
			this.extend = extend;
		}

		public String getExtend() {
			return extend;
		}

		public void setMd5(String md5) {
			this.md5 = md5;
		}

		public String getMd5() {
			return md5;
		}
	}

	/**
	 * What the teacher asks for: HTML text and attached files.
	 */
	public static class Requirement {
		private String text;
		/**
		 * Null, not empty, when the JSON has no files key, so callers that iterate need a null
		 * check.
		 */
		private List<ExpandFiles> files;

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setFiles(List<ExpandFiles> files) {
			this.files = files;
		}

		public List<ExpandFiles> getFiles() {
			return files;
		}
	}

	/**
	 * The student's answer: HTML text, files and the score the teacher gave.
	 */
	public static class User_answer {
		private String text;
		private List<ExpandFiles> files;
		/**
		 * A string, not a number; no arithmetic is done on it here.
		 */
		private String score_got;

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setFiles(List<ExpandFiles> files) {
			this.files = files;
		}

		public List<ExpandFiles> getFiles() {
			return files;
		}

		public void setScore_got(String score_got) {
			this.score_got = score_got;
		}

		public String getScore_got() {
			return score_got;
		}
	}

	/**
	 * Upload limits for the answer's files.
	 */
	public static class Limit {
		/**
		 * The limit as a byte count, long so sizes above 2 GB fit; upload_files_max_size_String
		 * holds it as text.
		 */
		private long upload_files_max_size_Bytes;
		private String upload_files_max_size_String;
		/**
		 * A count of files; with no such key it stays 0.
		 */
		private int upload_files_max_count;

		public void setUpload_files_max_size_Bytes(long upload_files_max_size_Bytes) {
			this.upload_files_max_size_Bytes = upload_files_max_size_Bytes;
		}

		public long getUpload_files_max_size_Bytes() {
			return upload_files_max_size_Bytes;
		}

		public void setUpload_files_max_size_String(String upload_files_max_size_String) {
			this.upload_files_max_size_String = upload_files_max_size_String;
		}

		public String getUpload_files_max_size_String() {
			return upload_files_max_size_String;
		}

		public void setUpload_files_max_count(int upload_files_max_count) {
			this.upload_files_max_count = upload_files_max_count;
		}

		public int getUpload_files_max_count() {
			return upload_files_max_count;
		}
	}
}
