/*
 * Plays a list of PCM chunks through a streaming AudioTrack on an AsyncTask background thread,
 * keeping at most one playback in the static mPB. play cancels any running task before it starts a
 * new one. doInBackground writes the chunks in order and checks for cancellation before each one.
 * onPostExecute tells the listener only when every chunk was written.
 */
package com.dorrovik.bee.lib;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

import java.util.ArrayList;

public class CBPlayback extends AsyncTask<String, String, Integer> 
{	
	public interface Listener
	{
		void CBP_OnFinished();
	}

	private static CBPlayback mPB = null;
	public static void play(Listener l, ArrayList<short[]> sound, int sampleRate, int audioFormat, int channelConfig)
	{
		// Ends the previous task so that two tracks never play at once.
		destroy();
		mPB = new CBPlayback();
		mPB.mListener = l;
		mPB.mData = sound;
		mPB.mSampleRate = sampleRate;
		mPB.mAudioFormat = audioFormat;
		mPB.mChannelConfig = channelConfig;
		mPB.execute();
	}
	
	public static void stop()
	{
		if (mPB != null)
		{
			// Cancels without interrupting the worker, which then leaves at its next isCancelled
			// check; destroy below passes true, which also interrupts it.
			if (!mPB.isCancelled())
				mPB.cancel(false);
			mPB = null;
		}
	}
	
	public static void destroy()
	{
		if (mPB != null)
		{
			if (!mPB.isCancelled())
				mPB.cancel(true);
			mPB = null;
		}
	}
	
	private int mSampleRate;
	private int mChannelConfig;
	private int mAudioFormat;
	
	private AudioTrack  mAudio = null;
	private ArrayList<short []> mData;
	private Listener mListener = null;
	
    @Override
    protected Integer doInBackground(String... params)
    {
    	try
    	{
	    	int bufferSizeInBytes = AudioTrack.getMinBufferSize(mSampleRate, mAudioFormat, mChannelConfig);
	    	mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mChannelConfig, mAudioFormat, bufferSizeInBytes, AudioTrack.MODE_STREAM);
    	}
		catch (Exception e)
		{
			mAudio = null;
			return 0;
		}
    	
    	try
    	{
    		if (isCancelled())
    		{
    			mAudio.release();
    			mAudio = null;
    			return 0;
    		}
	        mAudio.setStereoVolume(1.0f, 1.0f);
	        mAudio.play();
    	}
    	catch (Exception e)
    	{
    		mAudio.release();
    		mAudio = null;
    		return 0;
    	}
        
        int i = 0;
        try
        {
	        for (i = 0; i < mData.size(); i++)
	        {
	    		if (isCancelled())
	    			return 0;
	        	short [] d = mData.get(i);
	            mAudio.write(d, 0, d.length);
	        }
        
	        
    		if (isCancelled())
    			return 0;
	        mAudio.flush();
        } 
        catch (Exception e)
        {
        	return 0;
        }
        finally
        {
	        // Runs on each return from the write loop, including cancellation and write errors, so
	        // the track is stopped and released.
	        mAudio.stop();
	        mAudio.release();
	        mAudio = null;
        }
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
    	// Result 1 means every chunk was written and flushed; 0 covers setup failure, cancellation
    	// and write errors.
    	if (result == 1 && mListener != null)
    		mListener.CBP_OnFinished();
    }

    @Override
    protected void onCancelled()
    {
    	mListener = null;
    }
}
