/*
 * Captures microphone audio on a worker thread, runs it through CAPHelper and collects the
 * processed chunks in mData. run blocks on mutex until setRecording(true) notifies it. It then
 * reads and processes buffers until isRecording turns false, idling in 250 ms waits while paused.
 * Finally it flushes the processor and releases both the helper and the AudioRecord. Frequency and
 * channel configuration are read only after run wakes, so they must be set before recording
 * starts. save is a separate path that writes raw PCM straight to a file on the calling thread.
 */
package com.dorrovik.bee.lib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Recorder implements Runnable
{
	private int       frequency = 8000;
	private int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	
	/**
	 * Volatile so the loops in run and save see another thread's change without holding mutex.
	 */
	private volatile boolean isRecording;
	
	private volatile boolean isPaused;
	private final Object mutex = new Object();

	/**
	 * Appended to by the thread executing run.
	 */
	public ArrayList<short []> mData = new ArrayList<short []>();
	
	private File fileName;
	
	public Recorder() {
		setPaused(false);
	}
	
	@Override
	public void run() {
		synchronized (mutex) {
			// Loops because wait can return without the flag being set; setRecording notifies only
			// when it sets true.
			while (!this.isRecording) {
				try {
					mutex.wait();
				} catch (InterruptedException e) {
					throw new IllegalStateException("Wait() interrupted!", e);
				}

			}
		}

		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		// Doubles the minimum size in bytes; the same number is then used as a count of shorts for
		// tempBuffer and for each read.
		final int bufferSize = AudioRecord.getMinBufferSize(getFrequency(),
				getChannelConfiguration(), getAudioEncoding()) * 2;
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				getFrequency(), getChannelConfiguration(), getAudioEncoding(),
				bufferSize);
		
		short [] tempBuffer = new short[bufferSize];
         
        // And, go ....
        audioRecord.startRecording();
        
        int runs = 0;
        CAPHelper apHelper = new CAPHelper(getFrequency(), getChannelConfiguration());		
        while (isRecording) {

			synchronized (mutex) {
				// While paused no audio is read. The timed wait rechecks every 250 ms, so clearing
				// isRecording during a pause still ends the loop within that time.
				if (this.isPaused) {
					try {
						mutex.wait(250);
					} catch (InterruptedException e) {
						throw new IllegalStateException("Wait() interrupted!", e);
					}
					continue;
				}
			}
			
			final int shortsRead = audioRecord.read(tempBuffer, 0, bufferSize);

			// The error codes ERROR_INVALID_OPERATION, ERROR_BAD_VALUE and ERROR end the thread
			// with an exception; any other count goes to process.
			if (shortsRead == AudioRecord.ERROR_INVALID_OPERATION) {
				throw new IllegalStateException(
						"read() returned AudioRecord.ERROR_INVALID_OPERATION");
			} else if (shortsRead == AudioRecord.ERROR_BAD_VALUE) {
				throw new IllegalStateException(
						"read() returned AudioRecord.ERROR_BAD_VALUE");
			} else if (shortsRead == AudioRecord.ERROR) {
				throw new IllegalStateException(
						"read() returned AudioRecord.ERROR");
			}

			try
			{
				// shortsRead is the number of shorts returned, which CAPHelper divides by the
				// channel count to get frames.
				mData.addAll(apHelper.process(tempBuffer, shortsRead));
                
                runs++;
                Log.e("", "Input " + runs);
				
				
			}
			catch (Exception e)
			{
				throw new IllegalStateException(
						"dataOutputStreamInstance.writeShort(curVal)");
			}
		}

		// Drains output still held by the processor after input stops, before the processor is
		// destroyed.
		mData.addAll(apHelper.flush());
		
        apHelper.release();
        audioRecord.stop();
        audioRecord.release();
	}

	public void setFileName(File fileName) {
		this.fileName = fileName;
	}

	public File getFileName() {
		return this.fileName;
	}

	/**
	 * Only a true value wakes run; a thread that never receives true stays blocked in its first
	 * wait.
	 */
	public void setRecording(boolean isRecording) {
		synchronized (mutex) {
			this.isRecording = isRecording;
			if (this.isRecording) {
				mutex.notify();
			}
		}
	}

	public boolean isRecording() {
		synchronized (mutex) {
			return isRecording;
		}
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getFrequency() {
		return this.frequency;
	}

	
	public void setChannelConfiguration(int channelConfiguration) {
		this.channelConfiguration = channelConfiguration;
	}

	public int getChannelConfiguration() {
		return this.channelConfiguration;
	}

	public int getAudioEncoding() {
		return audioEncoding;
	}

	public void setPaused(boolean isPaused) {
		synchronized (mutex) {
			this.isPaused = isPaused;
		}
	}

	public boolean isPaused() {
		synchronized (mutex) {
			return isPaused;
		}
	}	
	
	/**
	 * Runs on the calling thread and writes raw 16-bit mono 8000 Hz PCM, with no header, to
	 * rec.raw in the external storage root. It returns only after another thread clears
	 * isRecording, or at once when rec.raw cannot be opened.
	 */
	public void save()
	{
	    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
	    // fish out the PCM buffer size that the mic is expecting
	    final int SAMPLE_RATE = 8000;
	    final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	    final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	    final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

	    int AUDIO_BUF_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE,
	            CHANNEL_CONFIG, AUDIO_FORMAT);
	    AUDIO_BUF_SIZE *= 2;

	    AudioRecord audioRecord = new AudioRecord(AUDIO_SOURCE, SAMPLE_RATE,
	            CHANNEL_CONFIG, AUDIO_FORMAT, AUDIO_BUF_SIZE);

	    byte[] AUDIO_BUF = new byte[AUDIO_BUF_SIZE];

	    File fn = new File(Environment.getExternalStorageDirectory()
	            .getAbsolutePath() + "/" + "rec.raw");
	    try {
	        // A createNewFile failure is only logged; opening the stream below decides whether
	        // saving goes on.
	        fn.createNewFile();
	    } catch (IOException e1) {
	        e1.printStackTrace();
	    }

	    FileOutputStream out = null;
	    try {
	        // Opens without append, so an existing rec.raw is truncated.
	        out = new FileOutputStream(fn);
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	        // Releases the recorder before returning, since recording never started.
	        audioRecord.release();
	        return;
	    }

	    audioRecord.startRecording();

	    while (isRecording) {
	        // scoop up the audio
	        audioRecord.read(AUDIO_BUF, 0, AUDIO_BUF_SIZE);

	        try {

	            out.write(AUDIO_BUF);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }

	    }

	    audioRecord.stop();
	    audioRecord.release();

	    try {
	        out.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }

	}
}
