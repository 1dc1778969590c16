/*
 * Records audio into timestamp-named MP3 files under a given directory and relays recorder events
 * to an AudioStatusListener. start creates the underlying recorder on first use, or reuses it with
 * a new output path, and then notes the start time. release drops the recorder so the next start
 * builds a new one. The listener object relays only some callbacks: the output path as a status
 * message, progress with decibels, start and stop.
 */
package com.talverio.util;

import android.content.Context;

import com.talverio.R;

import java.io.File;

public class AudioRecorder {
	private String outputPath;
	private long startTime;
	private long endTime;
	private String directory;
	private Context context;
	private AudioStatusNotifier.AudioStatusListener statusListener;
	private com.czt.mp3recorder.e recorder;
	public AudioRecorder(Context context, String directory) {
		this.context = context;
		File file = new File(directory);
		// The directory is created up front so output files can be written into it.
		if (!file.exists()) {
			file.mkdirs();
		}
		this.directory = directory;
	}

	public void setOnAudioStatusUpdateListener(AudioStatusNotifier.AudioStatusListener statusListener) {
		this.statusListener = statusListener;
	}

	public void start(int maxDuration) {
		// Longer requests are capped, so 5000 becomes 3600.
		if (maxDuration > 3600) {
			maxDuration = 3600;
		}
		
		if(recorder == null){
			String fileName = DateFormatUtils.formatDate(System.currentTimeMillis(),
					context.getString(R.string.audio_recoder_time_format))
					+ ".mp3";
			outputPath = new File(directory, fileName).getAbsolutePath();
			recorder = new com.czt.mp3recorder.e();
			// recorderListener is already set here, because field initializers run before the
			// constructor body even though the field is declared further down.
			recorder.a(outputPath).a(maxDuration).a(recorderListener);
		}else{
			recorder.f();//先释放之前的 
			//再重设输出文件路径
			String fileName = DateFormatUtils.formatDate(System.currentTimeMillis(),
					context.getString(R.string.audio_recoder_time_format))
					+ ".mp3";
			outputPath = new File(directory, fileName).getAbsolutePath();
			recorder.a(outputPath);
		}
	
		recorder.a();
		startTime = System.currentTimeMillis();
	}

	public long getElapsedTime() {
		long elapsed = 0;
		// Returns zero before the first start or after release, and otherwise milliseconds since
		// the last start. This call also updates endTime and calls b(3) on the recorder.
		if(recorder == null){
			elapsed = 0;
		}else{
			endTime = System.currentTimeMillis();
			recorder.b(3);
	
			elapsed = endTime - startTime;
		}
	
		return elapsed;
	}

	public void deleteRecording() {
		if(recorder != null){
			recorder.b(3);
			// outputPath is the file of the most recent start; the recorder is kept, so start can
			// be called again.
			File file = new File(outputPath);
			StorageUtils.deleteFileSafely(file);
		}
	}
	
	public void release(){
		if(recorder != null){
			recorder.b(3);
			recorder.f();
			// Clearing the field makes the next start build a new recorder and attach the listener
			// again.
			recorder = null;
		}
		
	}

	private int maxLevel = 100;
	private com.czt.mp3recorder.e.a recorderListener = new com.czt.mp3recorder.e.a() {
		
		@Override
		public void a() {
			
		}

		@Override
		public void b() {
			
		}

		@Override
		public void c() {
			
		}

		@Override
		public void a(int audioDuration) {
			if (statusListener != null)
				statusListener.onStatusMessage(outputPath);
		}

		@Override
		public void d() {
			
		}

		@Override
		public void a(double duration, double decibels) {
			// only reported while the recorder is in state 2
			if (statusListener != null && recorder!= null && recorder.e() == 2) {
				statusListener.onProgressUpdate(decibels,(int)duration);
			}
		}

		@Override
		public void e() {
			
		}

		@Override
		public void f() {
			if (statusListener != null)
				statusListener.onStarted();
		}

		@Override
		public void g() {
			if (statusListener != null)
				statusListener.onStopped();
		}
	};


}
