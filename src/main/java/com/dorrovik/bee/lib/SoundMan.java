/*
 * Keeps one app-wide SoundPool that preloads a fixed table of raw sound resources and plays them
 * by ID. getMan returns the shared instance. initialize must run before play or stop, because it
 * creates the pool and loads every entry. play and stop then act on that single pool.
 */
package com.dorrovik.bee.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import net.jallatix.panda.all.R;

public class SoundMan
{
	public static final int ID_SITDOWN = 0;
	
	public static final int ID_BONE_1= 11;
	public static final int ID_BONE_2 = 12;
	public static final int ID_BONE_3 = 13;
	/**
	 * ID constants index Res by position. ID_BONE_4 and ID_KICK_3, both 0, therefore play the same
	 * sitdown resource as ID_SITDOWN, while ID_BONE_5 is 14, which is R.raw.bone5.
	 */
	public static final int ID_BONE_4 = 0;
	public static final int ID_BONE_5 = 14;
	public static final int ID_BONE_CROW = 15;
	
	public static final int ID_KICK_1 = 16;
	public static final int ID_KICK_2 = 17;
	public static final int ID_KICK_3 = 0;
	public static final int ID_KICK_4 = 18;
	
	public static final int ID_GXFC = 1;
	public static final int ID_LFOOT = 2;
	public static final int ID_TOUCH_BODY = 3;
	public static final int ID_TOUCH_FACE = 4;
	public static final int ID_DANCE = 5;
	public static final int ID_BAMBOO = 6;
	public static final int ID_CHOW = 7;
	public static final int ID_HICCUP = 8;
	public static final int ID_RFOOT = 9;
	public static final int ID_SNOOZE = 10;
	
	private static final int [] Res = {
		R.raw.sitdown,	//0
		
		R.raw.gxfc,		//1
		R.raw.lfoot,	//2
		R.raw.touchbody,//3

		R.raw.touchface,//4
		R.raw.dance,	//5
		R.raw.bamboo,	//6
		R.raw.chow,		//7
		R.raw.hiccup,	//8
		R.raw.rfoot,	//9
		R.raw.snooze,	//10
		R.raw.bone1,
		R.raw.bone2,
		R.raw.bone3,
		R.raw.bone5,
		R.raw.crow,
		
		R.raw.kick1,
		R.raw.kick2,
		R.raw.kick4,
	};
	
	private static SoundMan mThis = null;
	
	public static SoundMan getMan()
	{		
		if (mThis == null)
			mThis = new SoundMan();		
		
		return mThis;
	}
	
	/**
	 * Holds SoundPool's load result for each Res entry at the same index.
	 */
	private int [] mSoundIDs = new int[Res.length];
	private SoundPool mSP = null;
	
	private SoundMan()
	{
	}
	
	public void initialize(Context c)
	{
		mSP = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		
		for (int i = 0; i < Res.length; i++)
		{
			mSoundIDs[i] = mSP.load(c, Res[i], 0);
		}
		mSP.setVolume(0, 1.0f, 1.0f);
	}
	
	public void play(int idx)
	{
		mSP.stop(0);
		mSP.play(mSoundIDs[idx], 1.0f, 1.0f, 1, 0, 1.0f);
	}
	
	public void stop()
	{
		// Plays entry 0 at zero volume to take the pool's only stream, which ends whatever was
		// sounding.
		mSP.play(mSoundIDs[0], 0.0f, 0.0f, 1, 0, 1.0f);
		mSP.stop(0);
	}
}
