/*
 * Holds one answer: text entries, type, score and teacher remark as strings, a corrected flag, and
 * lists of image and audio entries built from two nested types. The setters store the given
 * reference directly, and the getters return that same reference, so callers share the lists.
 */
package com.talverio.bean;

import android.graphics.Bitmap;

import com.talverio.util.ClippedRegion;

import java.util.ArrayList;
import java.util.List;

public class BaseAnswer{

	private List<String> answer_text;
	private String answer_type;
	private String score_got;
	private String teacher_commnet;
	private boolean has_corrected;
	/**
	 * Stays null until setImage_paths is called; nothing in this class creates the list.
	 */
	private ArrayList<Image_paths> image_paths;
	private ArrayList<Audio_correct> audio_correct;
	/**
	 * Reuses the Audio_correct type, so answer recordings and correction recordings have the same
	 * shape.
	 */
	private ArrayList<Audio_correct> audio_answer_list;

	public void setAnswer_text(List<String> answer_text){
		this.answer_text = answer_text;
	}

	public List<String> getAnswer_text(){
		return this.answer_text;
	}

	public void setAnswer_type(String answer_type){
		this.answer_type = answer_type;
	}

	public String getAnswer_type(){
		return this.answer_type;
	}

	public void setScore_got(String score_got){
		this.score_got = score_got;
	}

	public String getScore_got(){
		return this.score_got;
	}

	public void setTeacher_commnet(String teacher_commnet){
		this.teacher_commnet = teacher_commnet;
	}

	public String getTeacher_commnet(){
		return this.teacher_commnet;
	}

	public void setHas_corrected(boolean has_corrected){
		this.has_corrected = has_corrected;
	}

	public boolean getHas_corrected(){
		return this.has_corrected;
	}

	public void setImage_paths(ArrayList<Image_paths> image_paths){
		this.image_paths = image_paths;
	}

	public ArrayList<Image_paths> getImage_paths(){
		return this.image_paths;
	}

	public void setAudio_correct(ArrayList<Audio_correct> audio_correct){
		this.audio_correct = audio_correct;
	}

	public ArrayList<Audio_correct> getAudio_correct(){
		return this.audio_correct;
	}

	public void setAudio_answer_list(ArrayList<Audio_correct> audio_answer_list){
		this.audio_answer_list = audio_answer_list;
	}

	public ArrayList<Audio_correct> getAudio_answer_list(){
		return this.audio_answer_list;
	}

	/**
	 * Static nested, so it can be created without an enclosing BaseAnswer.
	 */
	public static class Audio_correct{

		private int duration;
		private String url;

		/**
		 * Defaults to false until setIs_recording is called.
		 */
		private boolean is_recording ;
		public void setDuration(int duration){
			this.duration = duration;
		}
		public int getDuration(){
			return this.duration;
		}
		public void setUrl(String url){
			this.url = url;
		}
		public String getUrl(){
			return this.url;
		}
		public void setIs_recording(boolean is_recording){
			this.is_recording=is_recording;
		}
		public boolean getIs_recording(){
			return this.is_recording;
		}
	}
	/**
	 * Inner, not static, so each instance holds a reference to an enclosing BaseAnswer and must be
	 * created through one, for example answer.new Image_paths().
	 */
	public class Image_paths{
		private String answer_bg;
		private String correct_fg;
		/**
		 * These public fields have no accessors; they start as false, 0 and null, and callers read
		 * and write them directly.
		 */
		public boolean isPainting = false;
		public int rotate_num = 0;

		public String local_img_path;
		public ArrayList<ClippedRegion> strokeDatas;

		/**
		 * Holding a Bitmap here keeps its pixel memory reachable for as long as this entry is
		 * reachable.
		 */
		public Bitmap bitmap;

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
	}
}
