/*
 * Holds a whole paper read from JSON by Gson, which matches each JSON key to the field of the same
 * name, so the snake_case field names are also the wire format. The paper carries a title,
 * explanation lines, scores and a three-level section tree, Items1 to Items2 to Items3, whose
 * leaves are Question objects. Question extends Children, which holds each question's content,
 * options, media and marking state, and a Question may also hold a list of Children as
 * sub-questions. The copy methods move that state between instances by sharing list references,
 * and equality for both Children and Question rests on id alone.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class BeanPaper{
	
	private Title title;
	private List<String> explain;
	private String name_prefix;
	private String name_prefix_format;
	/**
	 * Top of the section tree: each Items1 holds Items2 entries, each Items2 holds Items3 entries,
	 * and each Items3 holds the Question leaves, all under the same JSON key items.
	 */
	private List<Items1> items;
	
	/**
	 * These paper-level values are taken from JSON as they are; nothing in this class computes or
	 * checks them, so for example sec_used may exceed sec_need and task_status may hold any int.
	 */
	private int id;
	private String name;
	private int task_status;
	private int sec_need;
	private int sec_used;
	/**
	 * Capitalised unlike its neighbours because Gson matches the field name exactly, so the JSON
	 * key must be EndTime; renaming the field would leave it null after parsing while the
	 * accessors still compiled.
	 */
	private String EndTime;
	
	private boolean show_answer;
	/**
	 * score_got, score_total and score_percent are each read separately; score_percent is not
	 * derived from the other two here, so with score_got 45 and score_total 50 it holds whatever
	 * the JSON sent rather than 90.
	 */
	private double score_got;
	private double score_total;
	private String version_code_str;
	private int score_percent;
	
	/**
	 * Builds a new Gson on each call and maps the text onto a new BeanPaper. Keys with no matching
	 * field are ignored and fields with no key keep their defaults of 0, false or null. Any
	 * exception, such as malformed JSON or a number where an object is expected, is printed and
	 * swallowed, so null is the only failure signal and callers must check for it.
	 */
	public static BeanPaper parseBeanPaper(String jsonPaper){
		BeanPaper bp = null;
		try{
			Gson gson = new Gson();
			bp = gson.fromJson(jsonPaper, BeanPaper.class);
		}catch(Exception e){
			e.printStackTrace();
		}
		return bp;
		
	}
	public void setTitle(Title title){
		this.title = title;
	}
	public Title getTitle(){
		return this.title;
	}
	public void setExplain(List<String> explain){
		this.explain = explain;
	}
	public List<String> getExplain(){
		return this.explain;
	}
	public void setName_prefix(String name_prefix){
		this.name_prefix = name_prefix;
	}
	public String getName_prefix(){
		return this.name_prefix;
	}
	public void setName_prefix_format(String name_prefix_format){
		this.name_prefix_format = name_prefix_format;
	}
	public String getName_prefix_format(){
		return this.name_prefix_format;
	}
	public void setItems(List<Items1> items){
		this.items = items;
	}
	public List<Items1> getItems(){
		return this.items;
	}
	public void setId(int id){
		this.id = id;
	}
	public int getId(){
		return this.id;
	}
	public void setName(String name){
		this.name = name;
	}
	public String getName(){
		return this.name;
	}
	public void setTask_status(int task_status){
		this.task_status = task_status;
	}
	public int getTask_status(){
		return this.task_status;
	}
	public void setSec_need(int sec_need){
		this.sec_need = sec_need;
	}
	public int getSec_need(){
		return this.sec_need;
	}
	public void setSec_used(int sec_used){
		this.sec_used = sec_used;
	}
	public int getSec_used(){
		return this.sec_used;
	}
	public void setShow_answer(boolean show_answer){
		this.show_answer = show_answer;
	}
	public boolean getShow_answer(){
		return this.show_answer;
	}
	public void setScore_got(double score_got){
		this.score_got = score_got;
	}
	public double getScore_got(){
		return this.score_got;
	}
	public void setScore_total(double score_total){
		this.score_total = score_total;
	}
	public double getScore_total(){
		return this.score_total;
	}
	public void setVersion_code_str(String version_code_str){
		this.version_code_str = version_code_str;
	}
	public String getVersion_code_str(){
		return this.version_code_str;
	}
	
	public void setScore_percent(int score_percent) {
		this.score_percent = score_percent;
	}
	public int getScore_percent() {
		return score_percent;
	}
	public void setEndTime(String endTime) {
		this.EndTime = endTime;
	}
	public String getEndTime() {
		return EndTime;
	}
	/**
	 * Non-static inner class, so creating one in code needs an enclosing paper, as in paper.new
	 * Title(); it carries only an id, a name and a type string.
	 */
	public class Title{
		private int id;
		private String name;
		private String type;
		public void setType(String type){
			this.type = type;
		}
		public String getType(){
			return this.type;
		}
		public void setId(int id){
			this.id = id;
		}
		public int getId(){
			return this.id;
		}
		public void setName(String name){
			this.name = name;
		}
		public String getName(){
			return this.name;
		}
	}	
	
	/**
	 * Static, unlike Title and Options, so it can be built without a BeanPaper. answer_bg_url is
	 * public and has no accessors, so it is filled only by direct assignment or by a JSON key of
	 * exactly that name.
	 */
	public static class Image_paths_adv{
		private String degree;
		private String correct_fg;
		private String answer_bg;
		public String answer_bg_url;
		
		public void setAnswer_bg(String answer_bg){
			this.answer_bg = answer_bg;
		}
		public String getAnswer_bg(){
			return this.answer_bg;
		}
		public void setCorrect_fg(String correct_fg){
			this.correct_fg = correct_fg;
		}
		public String getCorrect_fg(){
			return this.correct_fg;
		}
		public void setDegree(String degree){
			this.degree = degree;
		}
		public String getDegree(){
			return this.degree;
		}
	}
	
	/**
	 * One resource attached to a question stem; the text and the three uri strings are independent
	 * of one another, and type_id is a plain int that nothing here interprets.
	 */
	public static class Stem_resource_adv{
		private int id;
		private int type_id;
		private String text;
		private String uri_image;
		private String uri_video;
		private String uri_audio;
			
		public void setId(int id){
			this.id = id;
		}
		public int getId(){
			return this.id;
		}
		public void setType_id(int type_id){
			this.type_id = type_id;
		}
		public int getType_id(){
			return this.type_id;
		}
		public void setText(String text){
			this.text = text;
		}
		public String getText(){
			return this.text;
		}
		public void setUri_image(String uri_image){
			this.uri_image = uri_image;
		}
		public String getUri_image(){
			return this.uri_image;
		}
		public void setUri_video(String uri_video){
			this.uri_video = uri_video;
		}
		public String getUri_video(){
			return this.uri_video;
		}
		public void setUri_audio(String uri_audio){
			this.uri_audio = uri_audio;
		}
		public String getUri_audio(){
			return this.uri_audio;
		}
	}
	
	/**
	 * One choice of a question. is_correct and is_selected are separate booleans that each default
	 * to false when their keys are missing, and setting one never changes the other.
	 */
	public class Options{
		private int id;
		private boolean is_correct;
		private String correct_text;
		private String option_text;
		private String name;
        private boolean is_selected;

		public void setId(int id){
			this.id = id;
		}
		public int getId(){
			return this.id;
		}
		public void setIs_correct(boolean is_correct){
			this.is_correct = is_correct;
		}
		public boolean getIs_correct(){
			return this.is_correct;
		}
		public void setCorrect_text(String correct_text){
			this.correct_text = correct_text;
		}
		public String getCorrect_text(){
			return this.correct_text;
		}
		public void setOption_text(String option_text){
			this.option_text = option_text;
		}
		public String getOption_text(){
			return this.option_text;
		}
		public void setName(String name){
			this.name = name;
		}
		public String getName(){
			return this.name;
		}
        public void setIs_selected(boolean is_selected){
            this.is_selected = is_selected;
        }
        public boolean getIs_selected(){
            return this.is_selected;
        }
	}
	
	/**
	 * Pairs one standard answer string with its own is_answer_cs flag; Options_adv keeps a list of
	 * these next to a single pair of the same names.
	 */
	public class Answer_standard_item{
		private String answer_standard;
		private boolean is_answer_cs;

		public void setAnswer_standard(String answer_standard){
			this.answer_standard = answer_standard;
		}
		public String getAnswer_standard(){
			return this.answer_standard;
		}
		public void setIs_answer_cs(boolean is_answer_cs){
			this.is_answer_cs = is_answer_cs;
		}
		public boolean getIs_answer_cs(){
			return this.is_answer_cs;
		}
	}
	
	/**
	 * One recorded answer with its id, duration, correctness flag and text; duration is a plain
	 * int with no unit or range enforced here.
	 */
	public static class User_answered{
		private int id;
		private int duration;
		private boolean is_correct;
		private String answered_text;
		
		public void setId(int id){
			this.id = id;
		}
		public int getId(){
			return this.id;
		}
		public void setDuration(int duration){
			this.duration = duration;
		}
		public int getDuration(){
			return this.duration;
		}
		public void setIs_correct(boolean is_correct){
			this.is_correct = is_correct;
		}
		public boolean getIs_correct(){
			return this.is_correct;
		}
		public void setAnswered_text(String answered_text){
			this.answered_text = answered_text;
		}
		public String getAnswered_text(){
			return this.answered_text;
		}
	}
	
	/**
	 * Holds a single answer_standard with its is_answer_cs flag and also a list of
	 * Answer_standard_item carrying the same pair, plus the user's answer; nothing here keeps the
	 * single pair and the list in step, so code reading one must not assume the other matches.
	 */
	public class Options_adv{
		private int id;
		private String answer_standard;
		private boolean is_answer_cs;
		private String answer_reference;
		private User_answered user_answered;
		private List<Answer_standard_item> answer_standard_list;
		
		public void setId(int id){
			this.id = id;
		}
		public int getId(){
			return this.id;
		}
		public void setAnswer_standard(String answer_standard){
			this.answer_standard = answer_standard;
		}
		public String getAnswer_standard(){
			return this.answer_standard;
		}
		public void setIs_answer_cs(boolean is_answer_cs){
			this.is_answer_cs = is_answer_cs;
		}
		public boolean getIs_answer_cs(){
			return this.is_answer_cs;
		}
		public void setAnswer_reference(String answer_reference){
			this.answer_reference = answer_reference;
		}
		public String getAnswer_reference(){
			return this.answer_reference;
		}
		public void setUser_answered(User_answered user_answered){
			this.user_answered = user_answered;
		}
		public User_answered getUser_answered(){
			return this.user_answered;
		}
		public void setAnswer_standard_list(List<Answer_standard_item> answer_standard_list){
			this.answer_standard_list = answer_standard_list;
		}
		public List<Answer_standard_item> getAnswer_standard_list(){
			return this.answer_standard_list;
		}
		
	}
	
	
	
	
	/**
	 * Per-question data used both for plain sub-questions and, through inheritance, for Question.
	 * The fields split into content (stem, options, resources, standard and reference answers) and
	 * marking state (score_got, has_correctted, has_answered and the two show flags).
	 */
	public class Children{
		private int type;
		private int option_type;
		private String stem;
		private List<String> stem_img;
		private double score;
		private List<String> answer_lines;
		private String stem_prefix;
		private String stem_prefix_format;
		private String stem_tag;
		private List<Options> options;
		private int id;
		private String name;
		private List<String> answer_standard;
		private List<String> answer_reference;
		private String teacher_comment;
		/**
		 * Starts as an empty list when the object is built with new, so getImage_paths returns an
		 * empty list rather than null until a setter or copy replaces it, possibly with null.
		 */
		private List<String> image_paths = new ArrayList<String>();
		private List<Stem_resource_adv> stem_resource_adv;
		private String reslove_text;
		private List<Options_adv> options_adv;
		private boolean stem_has_table;
		private int tagIdx;
		/**
		 * Starts empty for the same reason as image_paths; copy replaces it with the source's list
		 * object rather than filling this one.
		 */
		private List<Image_paths_adv> image_paths_adv = new ArrayList<Image_paths_adv>();
		
		private double score_got;
		private boolean has_correctted;
		private boolean is_objective;
		private boolean has_answered;
		private boolean show_right_wrong;
		private boolean show_score_got;
		private String reslove_video;
		private List<JsonAudioRecord> teacher_correct_audio_list;
        /**
         * Read and written through getUser_audio_list and setUser_audio_list, but Gson matches the
         * field name, so the JSON key must be audios_answer.
         */
        private List<JsonQuesAudio.Audio_list> audios_answer;

		/**
		 * Two Children are equal when their ids match, so list lookups such as contains, indexOf
		 * and remove find a question by id alone. The argument is cast straight to Children, so it
		 * must be one.
		 */
		@Override
		public boolean equals(Object o){
			Children obj = (Children)o;
			return this.getId() == obj.getId();
		}
		
		/**
		 * Copies every field declared in Children through its setters. Lists and nested objects
		 * are assigned by reference, so afterwards both objects share the same options, image
		 * lists and audio lists, and adding to one object's list shows in the other.
		 */
		public void copy(Children srcObj){
			this.setType(srcObj.getType());
			this.setOption_type(srcObj.getOption_type());
			this.setStem(srcObj.getStem());
			this.setStem_img(srcObj.getStem_img());
			this.setScore(srcObj.getScore());
			this.setAnswer_lines(srcObj.getAnswer_lines());
			this.setStem_prefix(srcObj.getStem_prefix());
			this.setStem_prefix_format(srcObj.getStem_prefix_format());
			this.setStem_tag(srcObj.getStem_tag());
			this.setOptions(srcObj.getOptions());
			// id is copied along with the content, so after copy the two objects compare equal
			// under equals.
			this.setId(srcObj.getId());
			this.setName(srcObj.getName());
			this.setAnswer_standard(srcObj.getAnswer_standard());
			this.setAnswer_reference(srcObj.getAnswer_reference());
			this.setTeacher_comment(srcObj.getTeacher_comment());
			this.setImage_paths(srcObj.getImage_paths());
			this.setScore_got(srcObj.getScore_got());
			this.setStem_resource_adv(srcObj.getStem_resource_adv());
			this.setReslove_text(srcObj.getReslove_text());
			this.setOptions_adv(srcObj.getOptions_adv());
			this.setStem_has_table(srcObj.getStem_has_table());
			this.setTagIdx(srcObj.getTagIdx());
			this.setImage_paths_adv(srcObj.getImage_paths_adv());
			this.setHas_correctted(srcObj.getHas_correctted());
			this.setIs_objective(srcObj.getIs_objective());
			this.setHas_answered(srcObj.getHas_answered());
			this.setShow_right_wrong(srcObj.getShow_right_wrong());
			this.setShow_score_got(srcObj.getShow_score_got());
			this.setReslove_video(srcObj.getReslove_video());
			this.setTeacher_correct_audio_list(srcObj.getTeacher_correct_audio_list());
            this.setUser_audio_list(srcObj.getUser_audio_list());
		}
		
		public void setType(int type){
			this.type = type;
		}
		public int getType(){
			return this.type;
		}
		public void setOption_type(int option_type){
			this.option_type = option_type;
		}
		public int getOption_type(){
			return this.option_type;
		}
		public void setStem(String stem){
			this.stem = stem;
		}
		public String getStem(){
			return this.stem;
		}
		public void setStem_img(List<String> stem_img){
			this.stem_img = stem_img;
		}
		public List<String> getStem_img(){
			return this.stem_img;
		}
		public void setScore(double score){
			this.score = score;
		}
		public double getScore(){
			return this.score;
		}
		public void setAnswer_lines(List<String> answer_lines){
			this.answer_lines = answer_lines;
		}
		public List<String> getAnswer_lines(){
			return this.answer_lines;
		}
		public void setStem_prefix(String stem_prefix){
			this.stem_prefix = stem_prefix;
		}
		public String getStem_prefix(){
			return this.stem_prefix;
		}
		public void setStem_prefix_format(String stem_prefix_format){
			this.stem_prefix_format = stem_prefix_format;
		}
		public String getStem_prefix_format(){
			return this.stem_prefix_format;
		}
		public void setStem_tag(String stem_tag){
			this.stem_tag = stem_tag;
		}
		public String getStem_tag(){
			return this.stem_tag;
		}
		public void setOptions(List<Options> options){
			this.options = options;
		}
		public List<Options> getOptions(){
			return this.options;
		}
		public void setId(int id){
			this.id = id;
		}
		public int getId(){
			return this.id;
		}
		public void setName(String name){
			this.name = name;
		}
		public String getName(){
			return this.name;
		}
		public void setAnswer_standard(List<String> answer_standard){
			this.answer_standard = answer_standard;
		}
		public List<String> getAnswer_standard(){
			return this.answer_standard;
		}
		public void setAnswer_reference(List<String> answer_reference){
			this.answer_reference = answer_reference;
		}
		public List<String> getAnswer_reference(){
			return this.answer_reference;
		}
		public void setTeacher_comment(String teacher_comment){
			this.teacher_comment = teacher_comment;
		}
		public String getTeacher_comment(){
			return this.teacher_comment;
		}
		public void setImage_paths(List<String> image_paths){
			this.image_paths = image_paths;
		}
		public List<String> getImage_paths(){
			return this.image_paths;
		}
		public void setScore_got(double score_got){
			this.score_got = score_got;
		}
		public double getScore_got(){
			return this.score_got;
		}
		public void setStem_resource_adv(List<Stem_resource_adv> stem_resource_adv){
			this.stem_resource_adv = stem_resource_adv;
		}
		public List<Stem_resource_adv> getStem_resource_adv(){
			return this.stem_resource_adv;
		}
		public void setReslove_text(String reslove_text){
			this.reslove_text = reslove_text;
		}
		public String getReslove_text(){
			return this.reslove_text;
		}
		public void setOptions_adv(List<Options_adv> options_adv){
			this.options_adv = options_adv;
		}
		public List<Options_adv> getOptions_adv(){
			return this.options_adv;
		}
		public void setStem_has_table(boolean stem_has_table){
			this.stem_has_table = stem_has_table;
		}
		public boolean getStem_has_table(){
			return this.stem_has_table;
		}
		public void setTagIdx(int tagIdx){
			this.tagIdx = tagIdx;
		}
		public int getTagIdx(){
			return this.tagIdx;
		}
		public void setImage_paths_adv(List<Image_paths_adv> image_paths_adv){
			this.image_paths_adv = image_paths_adv;
		}
		public List<Image_paths_adv> getImage_paths_adv(){
			return this.image_paths_adv;
		}
		
		
		
		public void setHas_correctted(boolean has_correctted){
			this.has_correctted = has_correctted;
		}
		public boolean getHas_correctted(){
			return this.has_correctted;
		}
		
		public void setIs_objective(boolean is_objective){
			this.is_objective = is_objective;
		}
		public boolean getIs_objective(){
			return this.is_objective;
		}
		
		public void setHas_answered(boolean has_answered){
			this.has_answered = has_answered;
		}
		public boolean getHas_answered(){
			return this.has_answered;
		}
		
		public void setShow_right_wrong(boolean show_right_wrong){
			this.show_right_wrong = show_right_wrong;
		}
		public boolean getShow_right_wrong(){
			return this.show_right_wrong;
		}
		
	public void setShow_score_got(boolean show_score_got){
			this.show_score_got = show_score_got;
		}
		public boolean getShow_score_got(){
			return this.show_score_got;
		}
		
		public void setReslove_video(String reslove_video){
			this.reslove_video = reslove_video;
		}
		public String getReslove_video(){
			return this.reslove_video;
		}
		
		public void setTeacher_correct_audio_list(List<JsonAudioRecord> teacher_correct_audio_list){
			this.teacher_correct_audio_list = teacher_correct_audio_list;
		}
		public List<JsonAudioRecord> getTeacher_correct_audio_list(){
			return this.teacher_correct_audio_list;
		}

        public void setUser_audio_list(List<JsonQuesAudio.Audio_list> audios_answer){
            this.audios_answer = audios_answer;
        }
        public List<JsonQuesAudio.Audio_list> getUser_audio_list(){
            return this.audios_answer;
        }

        }
	
	
	/**
	 * A top-level question: adds to Children a list of sub-questions, an int children_idx, a
	 * selection flag and wrong-answer statistics. Items3 holds lists of these.
	 */
	public class Question extends Children{
		private boolean has_children;
		/**
		 * Typed as Children, which has no children list of its own, so sub-questions cannot nest a
		 * further level through this field.
		 */
		private List<Children> children;
		
		/**
		 * Starts at 0 when built with new; nothing here checks it against the size of children.
		 */
		private int children_idx = 0;
		private int children_type;
		private boolean is_selected;
		
		private int wrong_times;
		/**
		 * Kept as a String exactly as received, so any arithmetic on it needs parsing first.
		 */
		private String wrong_pect;
		private int difficulty;
		
		public void setHas_children(boolean has_children){
			this.has_children = has_children;
		}
		public boolean getHas_children(){
			return this.has_children;
		}
		public void setChildren(List<Children> children){
			this.children = children;
		}
		public List<Children> getChildren(){
			return this.children;
		}
			
		public void setChildren_idx(int children_idx){
			this.children_idx = children_idx;
		}
		public int getChildren_idx(){
			return this.children_idx;
		}
		public void setChildren_type(int children_type){
			this.children_type = children_type;
		}
		public int getChildren_type(){
			return this.children_type;
		}
		
		public void setIs_selected(boolean is_selected){
			this.is_selected = is_selected;
		}
		public boolean getIs_selected(){
			return this.is_selected;
		}
		
		public void setWrong_times(int wrong_times){
			this.wrong_times = wrong_times;
		}
		public int getWrong_times(){
			return this.wrong_times;
		}
		
		public void setWrong_pect(String wrong_pect){
			this.wrong_pect = wrong_pect;
		}
		public String getWrong_pect(){
			return this.wrong_pect;
		}
		
		public void setDifficulty(int difficulty){
			this.difficulty = difficulty;
		}
		public int getDifficulty(){
			return this.difficulty;
		}
		/**
		 * Unlike Children.equals this returns false for null. Any other argument is cast to
		 * Question, and ids alone decide equality, so a question with id 7 equals any other
		 * Question with id 7 whatever its content.
		 */
		@Override
		public boolean equals(Object o){
			if ( null == o ) return false;
			Question obj = (Question)o;
			return this.getId() == obj.getId();
		}
		
		/**
		 * Runs Children.copy first for the shared fields, then copies the Question fields.
		 * children is assigned by reference, so both questions then point at the same sub-question
		 * list.
		 */
		public void copy(Question srcObj){
			super.copy((Children)srcObj);
			this.setHas_children(srcObj.getHas_children());
			this.setChildren(srcObj.getChildren());
			this.setChildren_idx(srcObj.getChildren_idx());
			this.setChildren_type(srcObj.getChildren_type());
			this.setIs_selected(srcObj.getIs_selected());
			this.setWrong_times(srcObj.getWrong_times());
			this.setWrong_pect(srcObj.getWrong_pect());
			this.setDifficulty(srcObj.getDifficulty());
		}
		
		
		private String title3rd;
		public void setTitle3rd(String title3rd){
			this.title3rd = title3rd;
		}
		public String getTitle3rd(){
			return this.title3rd;
		}
	}
	
	/**
	 * Shared base for the three section levels: prefix, prefix format, id and name. Each subclass
	 * adds only its own typed items list.
	 */
	public static class Items{
		private String name_prefix;
		private String name_prefix_format;
		private int id;
		private String name;
		
		public void setName_prefix(String name_prefix){
			this.name_prefix = name_prefix;
		}
		public String getName_prefix(){
			return this.name_prefix;
		}
		public void setName_prefix_format(String name_prefix_format){
			this.name_prefix_format = name_prefix_format;
		}
		public String getName_prefix_format(){
			return this.name_prefix_format;
		}
		public void setId(int id){
			this.id = id;
		}
		public int getId(){
			return this.id;
		}
		public void setName(String name){
			this.name = name;
		}
		public String getName(){
			return this.name;
		}
	}
	
	/**
	 * Each level reads its children from the JSON key items, with the element type fixed by the
	 * subclass: Items1 holds Items2, Items2 holds Items3.
	 */
	public static class Items1 extends Items{
		private List<Items2> items;
		public void setItems(List<Items2> items){
			this.items = items;
		}
		public List<Items2> getItems(){
			return this.items;
		}
	}
	
	public static class Items2 extends Items{
		private List<Items3> items;
		public void setItems(List<Items3> items){
			this.items = items;
		}
		public List<Items3> getItems(){
			return this.items;
		}
	}
	
	/**
	 * Bottom level; its items are full Question objects, which is where the section tree meets the
	 * per-question data.
	 */
	public static class Items3 extends Items{
		private List<Question> items;
		public void setItems(List<Question> items){
			this.items = items;
		}
		public List<Question> getItems(){
			return this.items;
		}
	}
}
