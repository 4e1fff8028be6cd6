/*
 * Describes each panda animation as a numbered series of PNG assets, plus optional sounds tied to
 * key frames. Each static factory builds a fresh instance with three things: a frame count, a
 * format pattern for the asset name, and parallel arrays of key frames and SoundMan sound IDs.
 * PaintView asks getTotalFrames for the length and getImagePath for each frame's asset. Before
 * advancing, it calls playSound with the current frame number. It calls stopSound when a
 * non-looping run wraps.
 */
package net.jallatix.panda.all.g2d;

import android.content.Context;

import com.dorrovik.bee.lib.SoundMan;

public class Animation 
{
	/**
	 * Format pattern with one integer placeholder; a frame's asset path is this pattern filled
	 * with mFrameOffset plus the frame number.
	 */
	private String 	mAssetPath;
	private int mTotalFrames = 0;
	/**
	 * Added to every frame index before formatting, so an animation can begin partway into another
	 * image series; only get_BoneDown sets it.
	 */
	private int mFrameOffset = 0;
	/**
	 * Frame numbers at which a sound fires, in playback order. Entry i pairs with mSounds[i], so
	 * both arrays must have the same length, and mSounds must be set whenever this is.
	 */
	private int[] mKeyFrames = null;
	private int[] mSounds = null;
	/**
	 * Index of the next key frame to wait for. It starts at 0, only moves forward and stops at the
	 * last index. On a repeated pass, only the last key frame's sound fires again, and a new
	 * object from a factory starts the sequence over.
	 */
	private int mCurSound = 0;
	
	private Animation()
	{
        mFrameOffset = 0;
	}
	
	public int getTotalFrames()
	{
		return mTotalFrames;
	}
	
	/**
	 * Example: get_Eat with frame 5 gives "eat/chi0005.png"; get_BoneDown with frame 0 gives
	 * "bone/yun10104.png", the last image of get_Bone's 105 frames.
	 */
	public String getImagePath(int frame)
	{
		return String.format(mAssetPath, mFrameOffset + frame);
	}
	
	public void playSound(int frameNo)
	{
		 // Only the one pending key frame is compared, so key frames must be in ascending order,
		 // and a frame never reached blocks every later sound. Example for get_Eat: frame 23 plays
		 // ID_BAMBOO and moves to index 1, then frame 42 plays ID_CHOW.
		 if ( mKeyFrames != null && mKeyFrames[mCurSound] == frameNo )
		 {
			SoundMan.getMan().play(mSounds[mCurSound]);
			mCurSound++;
			// Clamping keeps mCurSound a valid index for the next comparison instead of running
			// past the end of both arrays.
			if (mCurSound >= mSounds.length) {
				mCurSound = mSounds.length - 1;
			}
		}
	}
	
	public void stopSound()
	{
		// Calls SoundMan's stop once per entry in mSounds; animations without sounds make no call.
		if (mSounds != null) 
		{
			for ( int i = 0; i < mSounds.length; i++ )
			{
				SoundMan.getMan().stop();
			}
		}
	}
	
	public static Animation get_Speak()
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 40;
		retval.mAssetPath = "shuo/shuo%04d.png";
		return retval;
	}
	
	public static Animation get_Zhanli_Shake()
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 37;
		retval.mAssetPath = "zhanli_shake/zhanli%04d.png";
		return retval;
	}
	
	/**
	 * Returns a new shake instance rather than a shared one, so each caller gets its own state;
	 * get_Zhanli_Hand and get_Static do the same.
	 */
	public static Animation get_Zhanli_Eye()
	{
		return get_Zhanli_Shake();
	}
	
	public static Animation get_Zhanli_Hand()
	{		
		return get_Zhanli_Shake();
	}
	
	public static Animation get_TouchBody(Context ctx)
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 22;
		retval.mAssetPath = "touchbody/moduzi%04d.png";
		
		retval.mKeyFrames = new int[1];
		retval.mKeyFrames[0] = 1;
		
		retval.mSounds = new int[1];
		retval.mSounds[0] = SoundMan.ID_TOUCH_BODY;
		
		return retval;
	}
	
	public static Animation get_TouchFace()
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 33;
		retval.mAssetPath = "touchface/molian%04d.png";
		
		retval.mKeyFrames = new int[1];
		retval.mKeyFrames[0] = 4;
		
		retval.mSounds = new int[1];
		retval.mSounds[0] = SoundMan.ID_TOUCH_FACE;
		
		return retval;
	}
	
	public static Animation get_TouchRFoot(Context ctx)
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 30;
		retval.mAssetPath = "touchrfoot/moyoujiao%04d.png";
		
		retval.mKeyFrames = new int[1];
		retval.mKeyFrames[0] = 1;
		
		retval.mSounds = new int[1];
		retval.mSounds[0] = SoundMan.ID_RFOOT;
		
		return retval;
	}
	
	public static Animation get_TouchLFoot()
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 34;
		retval.mAssetPath = "touchlfoot/mozuojiao%04d.png";
		
		retval.mKeyFrames = new int[1];
		retval.mKeyFrames[0] = 1;
		
		retval.mSounds = new int[1];
		retval.mSounds[0] = SoundMan.ID_LFOOT;
		
		return retval;
	}
	
	public static Animation get_Eat()
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 90;
		retval.mAssetPath = "eat/chi%04d.png";
		
		// Three sounds at frames 23, 42 and 76 of 90, reached in that order.
		retval.mKeyFrames = new int[3];
		retval.mKeyFrames[0] = 23;
		retval.mKeyFrames[1] = 42;
		retval.mKeyFrames[2] = 76;
		
		retval.mSounds = new int[3];
		retval.mSounds[0] = SoundMan.ID_BAMBOO;
		retval.mSounds[1] = SoundMan.ID_CHOW;
		retval.mSounds[2] = SoundMan.ID_HICCUP;
		
		return retval;
	}
	
	/**
	 * Ear and eye listening share the same 21-frame image series.
	 */
	public static Animation get_Listen_Ear()
	{
		return get_Listen_Eye();
	}
	
	public static Animation get_Listen_Eye()
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 21;
		retval.mAssetPath = "listen_eyes/ting%04d.png";
		return retval;
	}
	
	public static Animation get_Dance()
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 102;
		retval.mAssetPath = "dance/tiaowu%04d.png";
		
		retval.mKeyFrames = new int[1];
		retval.mKeyFrames[0] = 2;
		
		retval.mSounds = new int[1];
		retval.mSounds[0] = SoundMan.ID_DANCE;
		
		return retval;
	}
	
	public static Animation get_Zuoyi()
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 40;
		retval.mAssetPath = "zuoyi/zuoyi%04d.png";
		
		retval.mKeyFrames = new int[1];
		retval.mKeyFrames[0] = 7;
		
		retval.mSounds = new int[1];
		retval.mSounds[0] = SoundMan.ID_GXFC;
		
		return retval;
	}
	
	public static Animation get_Static()
	{
		return get_Zhanli_Shake();
	}
	
	public static Animation get_Snooze()
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 20;
		retval.mAssetPath = "asleep/dadun%04d.png";
		
		retval.mKeyFrames = new int[1];
		retval.mKeyFrames[0] = 1;
		
		retval.mSounds = new int[1];
		retval.mSounds[0] = SoundMan.ID_SNOOZE;
		
		return retval;
	}
	
	public static Animation get_Up()
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 47;
		retval.mAssetPath = "up/qi%04d.png";
		
		return retval;
	}
	
	public static Animation get_SitDown()
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 25;
		retval.mAssetPath = "down/zuo%04d.png";
		
		retval.mKeyFrames = new int[1];
		retval.mKeyFrames[0] = 9;
		
		retval.mSounds = new int[1];
		retval.mSounds[0] = SoundMan.ID_SITDOWN;
		
		return retval;
	}
	
	public static Animation get_Kick()
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 89;
		retval.mAssetPath = "kick/titui%04d.png";
		
		// Four key frames matched one by one to the four kick sounds; they must stay ascending for
		// playSound to reach each in turn.
		retval.mKeyFrames = new int[4];
		retval.mKeyFrames[0] = 27;
		retval.mKeyFrames[1] = 44;
		retval.mKeyFrames[2] = 55;
		retval.mKeyFrames[3] = 73;
		
		retval.mSounds = new int[4];
		retval.mSounds[0] = SoundMan.ID_KICK_1;
		retval.mSounds[1] = SoundMan.ID_KICK_2;
		retval.mSounds[2] = SoundMan.ID_KICK_3;
		retval.mSounds[3] = SoundMan.ID_KICK_4;
		
		return retval;
	}
	
	public static Animation get_Bone()
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 105;
		retval.mAssetPath = "bone/yun1%04d.png";
		
		// Entry 0 keeps Java's default 0, so the first key frame is frame 0 and plays ID_BONE_1
		// as soon as playback starts.
		retval.mKeyFrames = new int[6];
		retval.mKeyFrames[1] = 20;
		retval.mKeyFrames[2] = 32;
		retval.mKeyFrames[3] = 67;
		retval.mKeyFrames[4] = 76;
		retval.mKeyFrames[5] = 88;
		
		retval.mSounds = new int[6];
		retval.mSounds[0] = SoundMan.ID_BONE_1;
		retval.mSounds[1] = SoundMan.ID_BONE_2;
		retval.mSounds[2] = SoundMan.ID_BONE_3;
		// Entry 3 keeps the default 0, which is SoundMan.ID_BONE_4, for key frame 67.
		retval.mSounds[4] = SoundMan.ID_BONE_CROW;
		retval.mSounds[5] = SoundMan.ID_BONE_CROW;
		
		return retval;
	}
	
	public static Animation get_BoneDown()
	{
		Animation retval = new Animation();
		// With one frame and offset 104, this shows only image 104 of the bone series, the final
		// pose of get_Bone.
		retval.mFrameOffset = 104;
		retval.mTotalFrames = 1;
		retval.mAssetPath = "bone/yun1%04d.png";
		return retval;
	}
	
	public static Animation get_BoneUp()
	{
		Animation retval = new Animation();
		retval.mTotalFrames = 46;
		retval.mAssetPath = "boneup/yun2%04d.png";
		retval.mKeyFrames = new int[1];
		retval.mKeyFrames[0] = 23;
		retval.mSounds = new int[1];
		retval.mSounds[0] = SoundMan.ID_BONE_5;
		return retval;
	}
    
    
}
