package com.talverio.util;

public class AudioStatusNotifier{
	private AudioStatusListener listener;
	
	/**
	 * 设置更新监听
	 * @param listener 更新接口
	 */
	public void setOnAudioStatusUpdateListener(AudioStatusListener listener){
		// Only one listener is held. A new one replaces the previous, and null clears it.
		this.listener = listener;
	}
	
	/**
	 * 音频状态监听接口
	 */
	public interface AudioStatusListener{
		/**
		 * 录音开始启动时调用
		 */
		public void onStarted();		
		/**
		 * 录音更新时调用
		 * @param volume 录音音量
		 * @param second 录音时间
		 */
		public void onProgressUpdate(double volume,long second);
		
		public void onStatusMessage(String message);
		/**
		 * 录音停止时调用
		 */
		public void onStopped();
	}
}
