/*
 * Turns the speakerphone on when needed, and later turns it back off only if this helper was the
 * one that turned it on. A single shared instance keeps the AudioManager from the first context
 * passed to get.
 */
package com.dorrovik.bee.lib;

import android.content.Context;
import android.media.AudioManager;

public class SpeakerHelper
{
	private static SpeakerHelper mThis = null;
	
    private AudioManager mAM = null;
    /**
     * True only between a turnSpeakerOn call that changed the setting and the next recover.
     */
    private boolean bShouldTurnSpeakerOff = false;

    private SpeakerHelper(Context ctx)
    {
    	mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }
    
    public static SpeakerHelper get(Context ctx)
    {
    	if (mThis == null)
    		mThis = new SpeakerHelper(ctx);
    	return mThis;
    }
    
    public void turnSpeakerOn()
    {
    	if (mAM != null)
    	{
	        if(!mAM.isSpeakerphoneOn())
	        {
	            mAM.setSpeakerphoneOn(true);
	            bShouldTurnSpeakerOff = true;
	        }	
    	}
    }
    
    public void recover()
    {
    	if (mAM != null)
    	{
	        if(bShouldTurnSpeakerOff)
	        {
	            mAM.setSpeakerphoneOn(false);
	            bShouldTurnSpeakerOff = false;
	        }
    	}
    }
}
