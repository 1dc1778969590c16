/*
 * Wraps the teacher resource paper list reply: parse lets Gson fill ret_map with a ResourcePaper
 * holding one page of BeanResourcePaperItem entries and its BeanPaging data. On a Gson exception
 * it prints the trace and returns null.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * 
 * 类名：JsonTeacherResourcePaperList.java
 * 功能描述：教师资源-试卷列表查询返回结果
 * 
 */
public class JsonTeacherResourcePaperList extends BaseRet {

	/**
	 * 返回数据
	 */
	private ResourcePaper ret_map;

	public static JsonTeacherResourcePaperList parse(String json) {
		Gson gson = new Gson();
		JsonTeacherResourcePaperList perResult = null;
		try {
			perResult = gson.fromJson(json, JsonTeacherResourcePaperList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return perResult;
	}

	/**
	 * The accessor pair is named resourcePaper but stores ret_map, the field matched to the
	 * "ret_map" JSON key.
	 */
	public void setResourcePaper(ResourcePaper resourcePaper) {
		this.ret_map = resourcePaper;
	}

	public ResourcePaper getResourcePaper() {
		return ret_map;
	}

	public class ResourcePaper {
		private List<BeanResourcePaperItem> items;
		private BeanPaging paging;

		public void setItems(List<BeanResourcePaperItem> items) {
			this.items = items;
		}

		public List<BeanResourcePaperItem> getItems() {
			return items;
		}

		public void setPaging(BeanPaging paging) {
			this.paging = paging;
		}

		public BeanPaging getPaging() {
			return paging;
		}

	}
}
