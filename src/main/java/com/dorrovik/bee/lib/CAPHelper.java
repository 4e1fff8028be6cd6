/*
 * Pushes 16-bit PCM through a native CLibAP processor and returns its output as a list of short
 * arrays. The constructor creates and configures the native instance once: tempo 1.25, pitch 1.5,
 * rate 1, and speech-length sequence, seek window and overlap settings. process and flush feed the
 * processor and then drain all ready output, and release must come last.
 */
package com.dorrovik.bee.lib;

import android.media.AudioFormat;

import java.util.ArrayList;

public class CAPHelper
{
	private static final int BUFFER_SIZE = 2048; 
	
	private float mTempoDelta = 1.25f;
	private float mPitchDelta = 1.5f;
	private float mRateDelta = 1;

	private int mQuick = 0;
	private int mAntiAlias = 0;
	private boolean bSpeech = true;
	
	private int mNumChannels;
	private int mSampleRate;
	private CLibAP mAP = new CLibAP();
	private short [] mBuffer = new short[BUFFER_SIZE];
	/**
	 * Frames per receive call, sized so that frames times channels fills mBuffer exactly: mono
	 * gives 2048 frames, stereo gives 1024 frames of 2 shorts.
	 */
	private int mBufferSize = 0;	
	
    public CAPHelper(int nSampleRate, int channelConfig){
    	if (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO)
    		mNumChannels = 1;
    	else
    		mNumChannels = 2;    	
    	mSampleRate = nSampleRate;
    	
    	mBufferSize = BUFFER_SIZE / mNumChannels;
    	
		mAP.create();
		mAP.setSampleRate(nSampleRate);
		mAP.setChannels(mNumChannels);
		mAP.setTempo(mTempoDelta);
		mAP.setPitch(mPitchDelta);
		mAP.setRate(mRateDelta);
		mAP.setSetting(CLibAP.SETTING_USE_QUICKSEEK, mQuick);
		mAP.setSetting(CLibAP.SETTING_USE_AA_FILTER, mAntiAlias);
		
		if (bSpeech)
		{
			mAP.setSetting(CLibAP.SETTING_SEQUENCE_MS, 40);
			mAP.setSetting(CLibAP.SETTING_SEEKWINDOW_MS, 15);
		    mAP.setSetting(CLibAP.SETTING_OVERLAP_MS, 8);
		}    	
    }
    
    public void release()
    {
    	mAP.destroy();
    }
    
    private void checkLimits()
	{
		if (mTempoDelta < -95.0f) 
		{
			mTempoDelta = -95.0f;
		} 
		else if (mTempoDelta > 5000.0f) 
		{
			mTempoDelta = 5000.0f;
		}

		if (mPitchDelta < -60.0f)
		{
			mPitchDelta = -60.0f;
		} 
		else if (mPitchDelta > 60.0f) 
		{
			mPitchDelta = 60.0f;
		}

		if (mRateDelta < -95.0f)
		{
			mRateDelta = -95.0f;
		} 
		else if (mRateDelta > 5000.0f) 
		{
			mRateDelta = 5000.0f;
		}		
	}    
    
    public ArrayList<short[]> flush()
    {
    	mAP.flush();
    	return receiveData();
    }
    
    public ArrayList<short[]> process(short [] inData, int dataLen)
    {
    	// The native side counts frames, not shorts, so 960 interleaved stereo shorts become 480
    	// frames.
    	long nSamples = dataLen / mNumChannels;
    	mAP.putSamples(inData, nSamples);    	
    	return receiveData();
    }
    
    private ArrayList<short[]> receiveData()
    {
        ArrayList<short []> retval = new ArrayList<short []>();
        
        long nSamples;
        // Keeps pulling until the processor returns zero frames, so one call can yield several
        // chunks, and the list always ends with a zero-length array.
        do
        {
        	nSamples = mAP.receiveSamples(mBuffer, mBufferSize);
        	// Copies only the filled part into a fresh array, because mBuffer is reused on the
        	// next pass.
        	short [] tempBuff = new short[(int) nSamples * mNumChannels];
        	System.arraycopy(mBuffer, 0, tempBuff, 0, tempBuff.length);
        	retval.add(tempBuff);
        }
        while (nSamples != 0);

        return retval;
    }		
}
