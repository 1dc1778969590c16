/*
 * Callers fill JsonExpend entries through setters and hand the list over with setJsonExpend.
 * isValidateId decides, from the id alone, whether an entry counts as a library resource.
 */
package com.talverio.bean;

import java.util.List;

/**
 * The files of an extension task or answer being submitted. Only the list is sent, as the
 * "files" JSON array.
 */
public class JsonSubmitExpend {

	/**
	 * Type of a file taken from the resource library (sent by reference with its id); an uploaded
	 * file keeps type 0.
	 */
	public static final int TYPE_RESOURCE = 1;

	private List<JsonExpend> files;

	/**
	 * Resource-library files have positive ids; local files have id 0.
	 */
	public static boolean isValidateId(int id) {
		// For example, 7 gives true, while 0 and any negative id give false.
		return id > 0;
	}

	public void setJsonExpend(List<JsonExpend> files) {
		this.files = files;
	}

	public List<JsonExpend> getJsonExpend() {
		return files;
	}

	/**
	 * One file: {"url":"http://...","name":"a.pdf","extend":"pdf","size":1024,"md5":"...",
	 * "id":0,"type":0}.
	 */
	public static class JsonExpend {
		private String url;
		private String name;
		private String extend;
		/**
		 * Kept as a long, so sizes past the int range still fit.
		 */
		private long size;
		private String md5;
		private int id;
		/**
		 * Stays 0 unless setType is called, which marks an uploaded file.
		 */
		private int type;

		public void setUrl(String url) {
			this.url = url;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setExtend(String extend) {
			this.extend = extend;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public void setMd5(String md5) {
			this.md5 = md5;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setType(int type) {
			this.type = type;
		}
	}
}
