package com.talverio.bean;

import java.util.ArrayList;
import java.util.List;

public class JsonQuesAudio {

	
	private int question_id;
	private List<Audio_list> audio_list;

	/**
	 * Starts with an empty list so callers can add entries at once. When Gson fills this class it
	 * uses this constructor, so a missing "audio_list" key leaves the list empty, while an
	 * explicit null replaces it with null.
	 */
	public JsonQuesAudio(){
		setAudio_list(new ArrayList<Audio_list>());
	}
	
	
	/**
	 * @param question_id the question_id to set
	 */
	public void setQuestion_id(int question_id) {
		this.question_id = question_id;
	}

	/**
	 * @return the question_id
	 */
	public int getQuestion_id() {
		return question_id;
	}

	/**
	 * @param audio_list the audio_list to set
	 */
	public void setAudio_list(List<Audio_list> audio_list) {
		this.audio_list = audio_list;
	}

	/**
	 * @return the audio_list
	 */
	public List<Audio_list> getAudio_list() {
		return audio_list;
	}


	/**
	 * A static nested class, so Gson and callers can create it without a JsonQuesAudio instance.
	 */
	public static class Audio_list {


		private int duration;
		private String url;
		private boolean is_recording;
		/**
		 * @param duration the duration to set
		 */
		public void setDuration(int duration) {
			this.duration = duration;
		}
		/**
		 * @return the duration
		 */
		public int getDuration() {
			return duration;
		}
		/**
		 * @param url the url to set
		 */
		public void setUrl(String url) {
			this.url = url;
		}
		/**
		 * @return the url
		 */
		public String getUrl() {
			return url;
		}
		/**
		 * @param is_recording the is_recording to set
		 */
		public void setIs_recording(boolean is_recording) {
			this.is_recording = is_recording;
		}
		/**
		 * @return the is_recording
		 */
		public boolean getIs_recording() {
			return is_recording;
		}


	}

}
