/*
 * Pairs an image path with an optional teacher path and degree string; both constructors leave
 * infolist null until a caller fills it.
 */
package com.talverio.bean;

import com.creative.CheckPaperHelper;

import java.util.ArrayList;

public class ImageCard {
	public String path;
	public ArrayList<CheckPaperHelper.DTKItemInfo> infolist;
	public String pathTeacher;
	public String degree;
	public ImageCard(String path){
		this.path=path;
		infolist=null;
	}
	
	public ImageCard(String path,String pathTeacher, String degree){
		this.path=path;
		infolist=null;
		this.pathTeacher = pathTeacher;
		this.degree = degree;
	}
}
