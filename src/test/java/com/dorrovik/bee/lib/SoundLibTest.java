/*
 * Checks a pitch shifter and a recorder against Robolectric's shadowed AudioRecord, fed a 200 Hz
 * sine sampled at 8000 Hz. microphone() makes MIC the source of every AudioRecord the code under
 * test creates and keeps that record, so a test can check afterwards that it was released.
 * tearDown clears the source between tests. CAPHelper is given one second of tone and judged by
 * its output length and zero-crossing rate. Recorder is run on a thread with its pause and
 * recording flags switched, and through save, which writes rec.raw.
 */
package com.dorrovik.bee.lib;

import static org.junit.Assert.*;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The pitch shifter through the native library "ap", and Recorder on Robolectric's microphone. */
@RunWith(RobolectricTestRunner.class)
public class SoundLibTest {

	/** The microphone gives a 200 Hz tone at 8000 Hz, as shorts or as bytes. */
	static final ShadowAudioRecord.AudioRecordSource MIC = new ShadowAudioRecord.AudioRecordSource() {
		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			// Each read restarts the tone at phase zero and fills the whole request, so every
			// buffer holds the same samples.
			for (int i = 0; i < size; i++)
				data[offset + i] = tone(i);
			return size;
		}

		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			// Bytes run 0, 1, 2 and so on and wrap at 256, so (byte) 256 is 0; the save test
			// compares the first 256 bytes of rec.raw with this ramp.
			for (int i = 0; i < size; i++)
				data[offset + i] = (byte) i;
			return size;
		}
	};

	/** Uses MIC and keeps the AudioRecord that reads from it. */
	static AtomicReference<AudioRecord> microphone() {
		AtomicReference<AudioRecord> record = new AtomicReference<>();
		ShadowAudioRecord.setSourceProvider(r -> {
			// Each new AudioRecord overwrites this, so only the last one created is kept.
			record.set(r);
			return MIC;
		});
		return record;
	}

	static short tone(int i) {
		// One period is 8000 / 200 = 40 samples; at i = 10 the sine peaks and the sample is 10000,
		// within a short's range.
		return (short) (10000 * Math.sin(2 * Math.PI * 200 * i / 8000));
	}

	static short[] join(ArrayList<short[]> chunks) {
		short[] all = new short[chunks.stream().mapToInt(c -> c.length).sum()];
		int at = 0;
		for (short[] c : chunks) {
			System.arraycopy(c, 0, all, at, c.length);
			at += c.length;
		}
		return all;
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void capHelperMakesAToneShorterAndHigher() {
		CAPHelper helper = new CAPHelper(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO);
		short[] in = new short[8000];
		for (int i = 0; i < in.length; i++)
			in[i] = tone(i);
		short[] processed = join(helper.process(in, in.length));
		short[] flushed = join(helper.flush());
		helper.release();

		assertTrue(flushed.length > 0);
		// One second in must give about 8000 / 1.25 = 6400 samples out, within 400.
		assertEquals(8000 / 1.25, processed.length + flushed.length, 8000 * 0.05);
		int crossings = 0;
		for (int i = 1; i < processed.length; i++)
			if ((processed[i - 1] < 0) != (processed[i] < 0))
				crossings++;
		// 200 Hz crosses zero 400 times a second; 1.5 times higher, 600.
		assertEquals(600, crossings * 8000.0 / processed.length, 30);
	}

	@Test
	public void recorderProcessesWhileRecordingAndNotWhilePaused() throws Exception {
		AtomicReference<AudioRecord> record = microphone();
		Recorder recorder = new Recorder();
		Thread thread = new Thread(recorder);
		thread.start();
		// Paused is set before recording, so the 100 ms wait must read nothing.
		recorder.setPaused(true);
		recorder.setRecording(true);
		Thread.sleep(100);
		assertEquals(0, join(recorder.mData).length);
		recorder.setPaused(false);
		long end = System.currentTimeMillis() + 5000; // a paused recorder looks again every 250 ms
		while (recorder.mData.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		recorder.setRecording(false);
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertTrue(join(recorder.mData).length > 0);
		// Once run returns, the AudioRecord it opened has been released.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.get().getState());
	}

	@Test
	public void saveWritesWhatItReadUntilRecordingIsCleared() throws Exception {
		AtomicReference<AudioRecord> record = microphone();
		Recorder recorder = new Recorder();
		recorder.setRecording(true);
		// save blocks until recording is cleared, so another thread clears it after 5 ms.
		new Thread(() -> {
			try { Thread.sleep(5); } catch (InterruptedException e) { }
			recorder.setRecording(false);
		}).start();
		recorder.save();

		File raw = new File(Environment.getExternalStorageDirectory(), "rec.raw");
		assertTrue(raw.length() > 0);
		try (FileInputStream in = new FileInputStream(raw)) {
			byte[] start = new byte[256];
			assertEquals(256, in.read(start));
			for (int i = 0; i < start.length; i++)
				assertEquals((byte) i, start[i]);
		}
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.get().getState());

		// Where rec.raw cannot be opened, save returns at once.
		raw.delete();
		raw.mkdir();
		recorder.setRecording(true);
		recorder.save();
		assertTrue(raw.isDirectory());
	}
}
