/*
 * Configuration holder with a URL header and a task-id display flag behind accessors, plus
 * hostname and port as public fields that default to null and 0.
 */
package com.talverio.bean;

public class BeanConfig {
	private String urlHeader;
	public String hostname;
	public int port;

	private boolean showTaskId;
	public void setUrlHeader(String urlHeader){
		this.urlHeader = urlHeader;
	}

	public String getUrlHeader(){
		return this.urlHeader;
	}
	public void setShowTaskId(boolean showTaskId){
		this.showTaskId = showTaskId;
	}

	public boolean getShowTaskId(){
		return this.showTaskId;
	}
}
