/*
 * Adds only size and name to the inherited recording fields. Both are write-only here, and size
 * stays 0 until set.
 */
package com.talverio.bean;

/**
 * One teacher recording as sent to and read from the server: the audio_correct entry
 * (duration, url, is_recording) plus its size and name.
 */
public class JsonAudioRecord extends BaseAnswer.Audio_correct {
	private long size;
	private String name;

	public void setSize(long size){
		this.size = size;
	}
	public void setName(String name){
		this.name = name;
	}
}
