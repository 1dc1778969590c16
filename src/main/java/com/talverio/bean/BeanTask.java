package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * Response holder for a task list. Gson fills fields by their declared names, so each private
 * field name must match its JSON key. Getter and setter names play no part in parsing.
 */
public class BeanTask extends BaseRet{

	/**
	 * Filled from the "ret_map" key. It stays null when the key is missing or null.
	 */
	private TaskMap ret_map;
	
	/**
	 * Never throws. Returns null when the text does not parse into this shape, and the stack trace
	 * is printed and otherwise lost. A null string also gives null, so callers must check the
	 * result.
	 */
	public static BeanTask parseBeanTask(String strBeanTask)
	{
		BeanTask item = null;
		try {
			item = new Gson().fromJson(strBeanTask, BeanTask.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}
	/**
	 * @param ret_map the ret_map to set
	 */
	public void setRet_map(TaskMap ret_map) {
		this.ret_map = ret_map;
	}

	/**
	 * @return the ret_map
	 */
	public TaskMap getRet_map() {
		return ret_map;
	}



	/**
	 * This is a non-static inner class, so creating one by hand needs an enclosing BeanTask, as in
	 * beanTask.new PaperResource().
	 */
	public class PaperResource {

		private int    id;
		private String name;
		/**
		 * Kept as text exactly as received; nothing here turns it into a number.
		 */
		private String size;
		private String url_download;
		private String url_preview;
		/**
		 * @param id the id to set
		 */
		public void setId(int id) {
			this.id = id;
		}
		/**
		 * @return the id
		 */
		public int getId() {
			return id;
		}
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		/**
		 * @param size the size to set
		 */
		public void setSize(String size) {
			this.size = size;
		}
		/**
		 * @return the size
		 */
		public String getSize() {
			return size;
		}
		/**
		 * @param url_download the url_download to set
		 */
		public void setUrl_download(String url_download) {
			this.url_download = url_download;
		}
		/**
		 * @return the url_download
		 */
		public String getUrl_download() {
			return url_download;
		}
		/**
		 * @param url_preview the url_preview to set
		 */
		public void setUrl_preview(String url_preview) {
			this.url_preview = url_preview;
		}
		/**
		 * @return the url_preview
		 */
		public String getUrl_preview() {
			return url_preview;
		}



	}

	/**
	 * One display block. TaskMap holds three of them, for today, yesterday and others, and any of
	 * them may be null.
	 */
	public class DateFunc {


		private String icon;
		private String icon_pos;
		private String bgimg;
		private String text;
		private String subtitle;
		/**
		 * @param icon the icon to set
		 */
		public void setIcon(String icon) {
			this.icon = icon;
		}
		/**
		 * @return the icon
		 */
		public String getIcon() {
			return icon;
		}
		/**
		 * @param icon_pos the icon_pos to set
		 */
		public void setIcon_pos(String icon_pos) {
			this.icon_pos = icon_pos;
		}
		/**
		 * @return the icon_pos
		 */
		public String getIcon_pos() {
			return icon_pos;
		}
		/**
		 * @param bgimg the bgimg to set
		 */
		public void setBgimg(String bgimg) {
			this.bgimg = bgimg;
		}
		/**
		 * @return the bgimg
		 */
		public String getBgimg() {
			return bgimg;
		}
		/**
		 * @param text the text to set
		 */
		public void setText(String text) {
			this.text = text;
		}
		/**
		 * @return the text
		 */
		public String getText() {
			return text;
		}
		/**
		 * @param subtitle the subtitle to set
		 */
		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}
		/**
		 * @return the subtitle
		 */
		public String getSubtitle() {
			return subtitle;
		}



	}

	/**
	 * One task entry. Primitive fields missing from the JSON stay 0, 0.0 or false, so a status of
	 * 0 reads the same as an absent status.
	 */
	public class Tasks {
		private int type_id;
		private String type_name;
		private int subject_id;
		private int id;
		private String name;
		private int status;
		private String status_name;
		private String date_distribute;
		private String date_completed_hope;
		private String date_completed_actual;
		private String date_index;
		private String date_show;
		/**
		 * Nothing here ties this count to the size of answer_paper_uploaded.
		 */
		private int answer_paper_total;
		/**
		 * Filled from the "answer_paper_uploaded" key. Its accessors are setString and getString,
		 * and the list is null when the key is absent.
		 */
		private List<String> answer_paper_uploaded;
		private int sec_need;
		private int sec_used;
		private int paper_id;
		private int ptidx;
		/**
		 * Set independently of score_percent_text; nothing here keeps the two in step.
		 */
		private double score_percent;
		private int task_type;
		private int answer_type;
		private int correct_type;
		/**
		 * Uses the file type from BeanExpandTask, not PaperResource.
		 */
		private List<BeanExpandTask.ExpandFiles> attach_files;
		private String score_percent_text;
		private List<BeanTask.PaperResource> paper_resource;
		//是否交卷
		private boolean is_handing; 
		/**
		 * @param type_id the type_id to set
		 */
		public void setType_id(int type_id) {
			this.type_id = type_id;
		}
		/**
		 * @return the type_id
		 */
		public int getType_id() {
			return type_id;
		}
		/**
		 * @param type_name the type_name to set
		 */
		public void setType_name(String type_name) {
			this.type_name = type_name;
		}
		/**
		 * @return the type_name
		 */
		public String getType_name() {
			return type_name;
		}
		/**
		 * @param subject_id the subject_id to set
		 */
		public void setSubject_id(int subject_id) {
			this.subject_id = subject_id;
		}
		/**
		 * @return the subject_id
		 */
		public int getSubject_id() {
			return subject_id;
		}
		/**
		 * @param id the id to set
		 */
		public void setId(int id) {
			this.id = id;
		}
		/**
		 * @return the id
		 */
		public int getId() {
			return id;
		}
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		/**
		 * @param status the status to set
		 */
		public void setStatus(int status) {
			this.status = status;
		}
		/**
		 * @return the status
		 */
		public int getStatus() {
			return status;
		}
		/**
		 * @param status_name the status_name to set
		 */
		public void setStatus_name(String status_name) {
			this.status_name = status_name;
		}
		/**
		 * @return the status_name
		 */
		public String getStatus_name() {
			return status_name;
		}
		/**
		 * @param date_distribute the date_distribute to set
		 */
		public void setDate_distribute(String date_distribute) {
			this.date_distribute = date_distribute;
		}
		/**
		 * @return the date_distribute
		 */
		public String getDate_distribute() {
			return date_distribute;
		}
		/**
		 * @param date_completed_hope the date_completed_hope to set
		 */
		public void setDate_completed_hope(String date_completed_hope) {
			this.date_completed_hope = date_completed_hope;
		}
		/**
		 * @return the date_completed_hope
		 */
		public String getDate_completed_hope() {
			return date_completed_hope;
		}
		/**
		 * @param date_completed_actual the date_completed_actual to set
		 */
		public void setDate_completed_actual(String date_completed_actual) {
			this.date_completed_actual = date_completed_actual;
		}
		/**
		 * @return the date_completed_actual
		 */
		public String getDate_completed_actual() {
			return date_completed_actual;
		}
		/**
		 * @param date_index the date_index to set
		 */
		public void setDate_index(String date_index) {
			this.date_index = date_index;
		}
		/**
		 * @return the date_index
		 */
		public String getDate_index() {
			return date_index;
		}
		/**
		 * @param date_show the date_show to set
		 */
		public void setDate_show(String date_show) {
			this.date_show = date_show;
		}
		/**
		 * @return the date_show
		 */
		public String getDate_show() {
			return date_show;
		}
		/**
		 * @param answer_paper_total the answer_paper_total to set
		 */
		public void setAnswer_paper_total(int answer_paper_total) {
			this.answer_paper_total = answer_paper_total;
		}
		/**
		 * @return the answer_paper_total
		 */
		public int getAnswer_paper_total() {
			return answer_paper_total;
		}
		/**
		 * @param answer_paper_uploaded the answer_paper_uploaded to set
		 */
		public void setString(List<String> answer_paper_uploaded) {
			this.answer_paper_uploaded = answer_paper_uploaded;
		}
		/**
		 * @return the answer_paper_uploaded
		 */
		public List<String> getString() {
			return answer_paper_uploaded;
		}
		/**
		 * @param sec_need the sec_need to set
		 */
		public void setSec_need(int sec_need) {
			this.sec_need = sec_need;
		}
		/**
		 * @return the sec_need
		 */
		public int getSec_need() {
			return sec_need;
		}
		/**
		 * @param sec_used the sec_used to set
		 */
		public void setSec_used(int sec_used) {
			this.sec_used = sec_used;
		}
		/**
		 * @return the sec_used
		 */
		public int getSec_used() {
			return sec_used;
		}
		/**
		 * @param paper_id the paper_id to set
		 */
		public void setPaper_id(int paper_id) {
			this.paper_id = paper_id;
		}
		/**
		 * @return the paper_id
		 */
		public int getPaper_id() {
			return paper_id;
		}
		/**
		 * @param ptidx the ptidx to set
		 */
		public void setPtidx(int ptidx) {
			this.ptidx = ptidx;
		}
		/**
		 * @return the ptidx
		 */
		public int getPtidx() {
			return ptidx;
		}
		/**
		 * @param score_percent the score_percent to set
		 */
		public void setScore_percent(double score_percent) {
			this.score_percent = score_percent;
		}
		/**
		 * @return the score_percent
		 */
		public double getScore_percent() {
			return score_percent;
		}
		/**
		 * @param task_type the task_type to set
		 */
		public void setTask_type(int task_type) {
			this.task_type = task_type;
		}
		/**
		 * @return the task_type
		 */
		public int getTask_type() {
			return task_type;
		}
		/**
		 * @param answer_type the answer_type to set
		 */
		public void setAnswer_type(int answer_type) {
			this.answer_type = answer_type;
		}
		/**
		 * @return the answer_type
		 */
		public int getAnswer_type() {
			return answer_type;
		}
		/**
		 * @param correct_type the correct_type to set
		 */
		public void setCorrect_type(int correct_type) {
			this.correct_type = correct_type;
		}
		/**
		 * @return the correct_type
		 */
		public int getCorrect_type() {
			return correct_type;
		}
		/**
		 * @param attach_files the attach_files to set
		 */
		public void setAttach_files(List<BeanExpandTask.ExpandFiles> attach_files) {
			this.attach_files = attach_files;
		}
		/**
		 * @return the attach_files
		 */
		public List<BeanExpandTask.ExpandFiles> getAttach_files() {
			return attach_files;
		}
		/**
		 * @param score_percent_text the score_percent_text to set
		 */
		public void setScore_percent_text(String score_percent_text) {
			this.score_percent_text = score_percent_text;
		}
		/**
		 * @return the score_percent_text
		 */
		public String getScore_percent_text() {
			return score_percent_text;
		}
		/**
		 * @param paper_resource the paper_resource to set
		 */
		public void setPaper_resource(List<PaperResource> paper_resource) {
			this.paper_resource = paper_resource;
		}
		/**
		 * @return the paper_resource
		 */
		public List<PaperResource> getPaper_resource() {
			return paper_resource;
		}
		/**
		 * @param is_handing the is_handing to set
		 */
		public void setIs_handing(boolean is_handing) {
			this.is_handing = is_handing;
		}
		/**
		 * @return the is_handing
		 */
		public boolean getIs_handing() {
			return is_handing;
		}

		
	}

	/**
	 * Payload under "ret_map": the task list, its paging data and the three date blocks. Each
	 * member is null when its key is absent.
	 */
	public class TaskMap {
		/**
		 * May be null or empty. Callers must check for null before iterating.
		 */
		private List<BeanTask.Tasks> tasks;
		private BeanPaging paging;
		private DateFunc today;
		private DateFunc yesterday;
		private DateFunc others;
		/**
		 * @param tasks the tasks to set
		 */
		public void setTasks(List<BeanTask.Tasks> tasks) {
			this.tasks = tasks;
		}
		/**
		 * @return the tasks
		 */
		public List<BeanTask.Tasks> getTasks() {
			return tasks;
		}
		/**
		 * @param paging the paging to set
		 */
		public void setPaging(BeanPaging paging) {
			this.paging = paging;
		}
		/**
		 * @return the paging
		 */
		public BeanPaging getPaging() {
			return paging;
		}
		/**
		 * @param today the today to set
		 */
		public void setToday(DateFunc today) {
			this.today = today;
		}
		/**
		 * @return the today
		 */
		public DateFunc getToday() {
			return today;
		}
		/**
		 * @param yesterday the yesterday to set
		 */
		public void setYesterday(DateFunc yesterday) {
			this.yesterday = yesterday;
		}
		/**
		 * @return the yesterday
		 */
		public DateFunc getYesterday() {
			return yesterday;
		}
		/**
		 * @param others the others to set
		 */
		public void setOthers(DateFunc others) {
			this.others = others;
		}
		/**
		 * @return the others
		 */
		public DateFunc getOthers() {
			return others;
		}


	}

}
