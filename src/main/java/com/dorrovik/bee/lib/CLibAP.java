package com.dorrovik.bee.lib;

/**
 * JNI binding to the native "ap" library. CAPHelper calls create() before any other method and
 * destroy() last. putSamples and receiveSamples count frames, not shorts.
 */
public class CLibAP
{
	// Users can specify following ID's for setSetting() function and control
	// the Audio processing routines with them

	/// Length of anti-alias filter (linear filter length)
	public static final int SETTING_AA_FILTER_LENGTH = 1;

	/// Flag: Enable anti-alias filter?
	public static final int SETTING_USE_AA_FILTER = 0;

	/// Flag: Enable quick seeking routine?
	public static final int SETTING_USE_QUICKSEEK = 2;

	/// Internal algorithm parameter: length of algorithm's processing sequence
	/// (in milliseconds)
	public static final int SETTING_SEQUENCE_MS = 3;

	/// Internal algorithm parameter: Sequence overlapping length (in
	/// milliseconds)
	public static final int SETTING_OVERLAP_MS = 5;

	/// Internal algorithm parameter: Seeking window (in milliseconds)
	public static final int SETTING_SEEKWINDOW_MS = 4;
	
	private long mContext = 0;
	
	static
	{
		// Loads the library once, when the class is initialised. If loading fails, the first use
		// of the class throws UnsatisfiedLinkError.
		System.loadLibrary("ap");
	}
			
	public native void create();
	public native void destroy();
	
	public native void setPitch(float rate);
	public native void setPitchOctaves(float rate);
	public native void setPitchSemiTones(int rate);
	public native void setPitchSemiTonesf(float rate);
	
	public native void setRate(float rate);
	public native void setRateChange(float rate);
	
	public native void setTempo(float rate);
	public native void setTempoChange(float rate);
	
	public native void setSampleRate(int srate);
	public native boolean setChannels(int nChannels);
	
	public native void flush();
	public native long receiveSamples(short [] outBuffer, long maxSamples);
	public native boolean putSamples(short [] samples, long numSamples);
	public native boolean setSetting(int settingId, int value);
}
