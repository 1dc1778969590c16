/*
 * Plays one audio clip at a time through a single shared MediaPlayer and reports play state to a
 * listener the caller passes in. Each play call first releases the previous player, which tells
 * the previous listener that playback stopped. It then builds a fresh player whose prepared,
 * completion and error callbacks forward true or false to the new listener. Preparation is
 * asynchronous, so sound starts only when the prepared callback runs.
 */
package com.talverio.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;

import java.io.IOException;

/**
 * 录音播放管理类：支持录音在线播放和本地播放
 */
public class AudioPlayer {
	/**
	 * Null after release until the next play builds a new one; isPlaying reports false while it is
	 * null.
	 */
	private MediaPlayer mediaPlayer;
	private PlayStateListener statusListener;
	private static AudioPlayer instance = new AudioPlayer();
	
	private AudioPlayer(){
		
		mediaPlayer = new MediaPlayer();
	}
	
	public static AudioPlayer getInstance(){
		return instance;
	}

	public boolean isPlaying(){
		
		if(mediaPlayer != null){
			return mediaPlayer.isPlaying();
		}
		
		return false;
	}
	
	public void release(){
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			
			// The listener is told false and then cleared here, so a later player never reports to
			// a caller from an earlier play.
			if(statusListener != null){
				statusListener.onStateChanged(false);
				statusListener = null;
			}
		}
	}

	public boolean play(String path,PlayStateListener statusListener){
		
		release();
		
		// After release this field is null whether or not a player existed, so every play call
		// builds a new player.
		if(mediaPlayer == null){
			this.statusListener = statusListener;
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				mediaPlayer.setOnPreparedListener(new OnPreparedListener() {					
					@Override
					public void onPrepared(MediaPlayer mp) {
						if(AudioPlayer.this.statusListener != null){
							AudioPlayer.this.statusListener.onStateChanged(true);
						}
						mp.start();
					}
				});
				
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						if(AudioPlayer.this.statusListener != null){
							AudioPlayer.this.statusListener.onStateChanged(false);
						}
					}
				});
				
				mediaPlayer.setOnErrorListener(new OnErrorListener() {
					
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						if(AudioPlayer.this.statusListener != null){
							AudioPlayer.this.statusListener.onStateChanged(false);
						}
						// Returning false lets MediaPlayer also invoke the completion listener, so
						// one failure can report false twice.
						return false;
					}
				});
				
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			mediaPlayer.reset();//把各项参数恢复到初始状态  
			mediaPlayer.setDataSource(path);
			// Returns at once, so true only means preparation began; any failure after this
			// arrives through the error callback.
			mediaPlayer.prepareAsync(); // 进行缓冲
			
			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public interface PlayStateListener{
		void onStateChanged(boolean isPlaying);
	}

}
