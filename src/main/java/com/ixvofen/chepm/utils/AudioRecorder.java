/*
 * Records microphone audio as AMR narrowband to a fixed file named from the constructor argument.
 * start opens a new MediaRecorder, stop releases it, and getAmplitude polls it in between.
 */
package com.ixvofen.chepm.utils;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 录音到外部存储 ChePM/Voice/&lt;name&gt;.amr（"voice" 即 RecordUtils.getAmrPath 与 PostRecordService 用的文件）
 */
public class AudioRecorder {
	private MediaRecorder recorder;
	private final File file;

	public AudioRecorder(String name) {
		file = new File(Environment.getExternalStorageDirectory(), "ChePM/Voice/" + name + ".amr");
	}

	public void start() throws IOException {
		file.getParentFile().mkdirs();
		// MediaRecorder needs the source, format, encoder and output file set in this order before
		// prepare and start.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(file.getAbsolutePath());
		recorder.prepare();
		recorder.start();
	}

	public void stop() throws IOException {
		// Calling stop when nothing is recording does nothing.
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * 上次取值以来的最大振幅（0..32767），没在录音时为 0
	 */
	public double getAmplitude() {
		if (recorder != null) {
			return recorder.getMaxAmplitude();
		}
		return 0;
	}
}
