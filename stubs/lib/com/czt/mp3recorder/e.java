/*
 * Stand-in for the MP3 recorder of the com.czt.mp3recorder library (obfuscated names), which no registry
 * serves. It records the microphone (AudioRecord, 16 kHz mono 16-bit) and encodes it as it comes into
 * the named file as MP3 (32 kbps mono), with the pure-Java LAME port jump3r (de.sciss:jump3r). Calls,
 * from the app:
 *   a(path), a(maxSeconds), a(listener): set up, chained; a(): start; b(state): stop, ending in that
 *   state (the app passes 3); e(): state (0 idle, 1 ready, 2 recording, 3 stopped); f(): reset before
 *   a new file.
 * Listener e.a, raised on the main thread: a() started, g() microphone opened, f() microphone not
 * available (no permission or busy), a(double millis, double decibels) progress while recording,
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

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.FileOutputStream;
import java.io.IOException;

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
		final FileOutputStream file;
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
			file = new FileOutputStream(outputPath);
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

	private void record(AudioRecord record, FileOutputStream file, short[] samples) {
		long sampleCount = 0;
		int[] pcm = new int[samples.length];
		byte[] mp3 = new byte[samples.length * 2 + 7200];
		Lame lame = new Lame();
		LameGlobalFlags flags = mp3Flags(lame);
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
					pcm[i] = samples[i] << 16;
					sum += (double) samples[i] * samples[i];
				}
				file.write(mp3, 0, lame.lame_encode_buffer_int(flags, pcm, pcm, n, mp3, 0, mp3.length));
				sampleCount += n;
				double rms = Math.sqrt(sum / n);
				final double decibels = rms < 1 ? 0 : 20 * Math.log10(rms);
				final double millis = sampleCount * 1000.0 / SAMPLE_RATE;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.a(millis, decibels);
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
			try {
				file.write(mp3, 0, lame.lame_encode_flush(flags, mp3, 0, mp3.length));
				lame.lame_close(flags);
				file.close();
			} catch (IOException ex) {
				Log.e(TAG, "cannot finish file: " + ex);
			}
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

	/** Wires the encoder's parts together and sets it up for 16 kHz mono PCM to 32 kbps MP3. */
	private static LameGlobalFlags mp3Flags(Lame lame) {
		GainAnalysis ga = new GainAnalysis();
		BitStream bs = new BitStream();
		Presets presets = new Presets();
		QuantizePVT qupvt = new QuantizePVT();
		Quantize qu = new Quantize();
		VBRTag vbr = new VBRTag();
		Version version = new Version();
		ID3Tag id3 = new ID3Tag();
		Reservoir rv = new Reservoir();
		Takehiro tak = new Takehiro();
		MPGLib mpg = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();
		lame.setModules(ga, bs, presets, qupvt, qu, vbr, version, id3, mpg);
		bs.setModules(ga, mpg, version, vbr);
		id3.setModules(bs, version);
		presets.setModules(lame);
		qu.setModules(bs, rv, qupvt, tak);
		qupvt.setModules(tak, rv, lame.enc.psy);
		rv.setModules(bs);
		tak.setModules(qupvt);
		vbr.setModules(lame, bs, version);
		mpg.setModules(intf, common);
		intf.setModules(vbr, common);
		LameGlobalFlags flags = lame.lame_init();
		flags.num_channels = 1;
		flags.in_samplerate = SAMPLE_RATE;
		flags.mode = MPEGMode.MONO;
		flags.VBR = VbrMode.vbr_off;
		flags.brate = 32;
		flags.quality = 7;
		flags.write_id3tag_automatic = false;
		flags.bWriteVbrTag = false;
		lame.lame_init_params(flags);
		return flags;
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
