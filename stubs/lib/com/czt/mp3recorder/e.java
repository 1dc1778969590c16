/*
 * Stand-in for the MP3 recorder of the com.czt.mp3recorder library (obfuscated names), which no registry
 * serves. No MP3 encoder for Android is served on Maven Central either, so this records the microphone
 * (AudioRecord, 16 kHz mono 16-bit) into the named file as plain PCM WAVE data, whatever the file's
 * ending; Android's MediaPlayer plays it by its content. Calls, from the app:
 *   a(path), a(maxSeconds), a(listener): set up, chained; a(): start; b(state): stop, ending in that
 *   state (the app passes 3); e(): state (0 idle, 1 ready, 2 recording, 3 stopped); f(): reset before
 *   a new file.
 * Listener e.a, raised on the main thread: a() started, g() microphone opened, f() microphone not
 * available (no permission or busy), a(double seconds, double decibels) progress while recording,
 * d() stopped, a(int seconds) the file is complete, e() reset; b() and c() (pause, resume) are never
 * raised, since nothing pauses.
 */
package com.czt.mp3recorder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

public class e {

	public interface a {
		void a();

		void b();

		void c();

		void a(int audioDuration);

		void d();

		void a(double duration, double decibels);

		void e();

		void f();

		void g();
	}

	private static final String TAG = "mp3recorder";
	private static final int SAMPLE_RATE = 16000;
	private static final int STATE_IDLE = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_RECORDING = 2;
	private static final int STATE_STOPPED = 3;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String outputPath;
	private int maxSeconds = 3600;
	private a listener;
	private volatile int state = STATE_IDLE;
	private volatile boolean running;
	private Thread thread;

	public e a(String outputPath) {
		this.outputPath = outputPath;
		if (state != STATE_RECORDING) {
			state = STATE_READY;
		}
		return this;
	}

	public e a(int maxSeconds) {
		this.maxSeconds = maxSeconds;
		return this;
	}

	public e a(a listener) {
		this.listener = listener;
		return this;
	}

	public int e() {
		return state;
	}

	/** Starts recording into the file set by a(String). */
	public void a() {
		if (state == STATE_RECORDING || outputPath == null) {
			return;
		}
		if (f.context != null && f.context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			notifyUnavailable("no RECORD_AUDIO permission");
			return;
		}
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
		final AudioRecord record;
		final RandomAccessFile file;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				record.release();
				notifyUnavailable("microphone not initialized");
				return;
			}
			record.startRecording();
			if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				record.release();
				notifyUnavailable("microphone busy");
				return;
			}
			file = new RandomAccessFile(outputPath, "rw");
			file.setLength(0);
			file.write(new byte[44]);
		} catch (IOException | RuntimeException ex) {
			notifyUnavailable(ex.toString());
			return;
		}
		state = STATE_RECORDING;
		running = true;
		if (listener != null) {
			listener.a();
			listener.g();
		}
		final short[] samples = new short[SAMPLE_RATE / 10];
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				record(record, file, samples);
			}
		}, TAG);
		thread.start();
	}

	/** Stops recording; the file is complete when this returns. */
	public void b(int endState) {
		if (state != STATE_RECORDING) {
			return;
		}
		running = false;
		try {
			if (thread != null) {
				thread.join(2000);
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		thread = null;
		state = endState;
	}

	/** Resets the recorder before a new output file; listener and maximum stay. */
	public void f() {
		b(STATE_STOPPED);
		outputPath = null;
		state = STATE_IDLE;
		if (listener != null) {
			listener.e();
		}
	}

	private void record(AudioRecord record, RandomAccessFile file, short[] samples) {
		long sampleCount = 0;
		byte[] bytes = new byte[samples.length * 2];
		long startNanos = System.nanoTime();
		try {
			while (running && sampleCount < (long) maxSeconds * SAMPLE_RATE) {
				// A real microphone's read waits for the samples; one that answers at once
				// (an emulated one) is held to real time here.
				long due = (System.nanoTime() - startNanos) / 1000 * SAMPLE_RATE / 1000000;
				if (sampleCount > due) {
					Thread.sleep((sampleCount - due) * 1000 / SAMPLE_RATE);
				}
				int n = record.read(samples, 0, samples.length);
				if (n < 0) {
					break;
				}
				if (n == 0) {
					Thread.sleep(10);
					continue;
				}
				double sum = 0;
				for (int i = 0; i < n; i++) {
					bytes[2 * i] = (byte) samples[i];
					bytes[2 * i + 1] = (byte) (samples[i] >> 8);
					sum += (double) samples[i] * samples[i];
				}
				file.write(bytes, 0, 2 * n);
				sampleCount += n;
				double rms = Math.sqrt(sum / n);
				final double decibels = rms < 1 ? 0 : 20 * Math.log10(rms);
				final double seconds = (double) sampleCount / SAMPLE_RATE;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.a(seconds, decibels);
						}
					}
				});
			}
		} catch (IOException | InterruptedException ex) {
			Log.e(TAG, "recording ended: " + ex);
		} finally {
			try {
				record.stop();
			} catch (IllegalStateException ex) {
				Log.e(TAG, "stop: " + ex);
			}
			record.release();
			closeWave(file, sampleCount * 2);
		}
		if (f.debug) {
			Log.d(TAG, "recorded " + sampleCount + " samples");
		}
		final int seconds = (int) (sampleCount / SAMPLE_RATE);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (state == STATE_RECORDING) {
					// Stopped by the maximum duration, not by b(int).
					state = STATE_STOPPED;
					thread = null;
				}
				if (listener != null) {
					listener.d();
					listener.a(seconds);
				}
			}
		});
	}

	/** Writes the 44-byte WAVE header for dataLength bytes of 16 kHz mono 16-bit PCM and closes. */
	private static void closeWave(RandomAccessFile file, long dataLength) {
		try {
			file.seek(0);
			file.writeBytes("RIFF");
			writeLe(file, 36 + dataLength, 4);
			file.writeBytes("WAVEfmt ");
			writeLe(file, 16, 4);
			writeLe(file, 1, 2);
			writeLe(file, 1, 2);
			writeLe(file, SAMPLE_RATE, 4);
			writeLe(file, SAMPLE_RATE * 2, 4);
			writeLe(file, 2, 2);
			writeLe(file, 16, 2);
			file.writeBytes("data");
			writeLe(file, dataLength, 4);
			file.close();
		} catch (IOException ex) {
			Log.e(TAG, "cannot finish file: " + ex);
		}
	}

	private static void writeLe(RandomAccessFile file, long value, int size) throws IOException {
		for (int i = 0; i < size; i++) {
			file.write((int) (value >> (8 * i)) & 0xff);
		}
	}

	private void notifyUnavailable(String reason) {
		if (f.debug) {
			Log.d(TAG, reason);
		}
		if (listener != null) {
			listener.f();
		}
	}
}
