/*
 * Drives the character. Button presses, touches and audio callbacks each hand the PaintView an
 * animation and a state, and onAnimationEnd picks the next animation from the state that just
 * ended. Audio runs in a loop of recording, then playback, then recording again: CBAR_OnListen
 * shows a listening pose, CBAR_OnReady plays the captured sound back with a talking animation, and
 * CBP_OnFinished starts a new recording. mAR is the single recorder held here, and it is stopped
 * and released before being replaced or dropped. getPView must run before startup or any handler,
 * since all of them use mPView.
 */
package net.jallatix.panda.all;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import com.dorrovik.bee.lib.CBAudioRecorder;
import com.dorrovik.bee.lib.CBPlayback;
import com.dorrovik.bee.lib.SoundMan;

import java.util.Random;

import net.jallatix.panda.all.g2d.Animation;
import net.jallatix.panda.all.g2d.PaintView;

public class Engine implements CBAudioRecorder.Listener, CBPlayback.Listener, PaintView.Listener{
	
	private static final int STATE_STATIC    = 1;	
	private static final int STATE_IDLE_2    = 2;
	private static final int STATE_IDLE_3    = 3;
	private static final int STATE_START     = 4;
	private static final int STATE_TALK		 = 6;
	
	private static final int STATE_IDLE_STAND = 10;
	private static final int STATE_SLEEPING  = 20;
	private static final int STATE_STANDUP	= 21;
	
	private static final int STATE_BONEHIT = 30;
	private static final int STATE_BONEDOWN = 31;
	private static final int STATE_BONEUP = 32;
	
	private static final int STATE_ACTION = 100;
	
	private static final int STATE_LISTEN = 50;
	
	/**
	 * The current recorder, or null when not recording; it is assigned only in enableAR and
	 * CBP_OnFinished.
	 */
	private CBAudioRecorder mAR = null;
	private PaintView mPView = null;
	private Random mRand = new Random();
	/**
	 * Counts idle-stand animation ends since the last special idle move or action.
	 */
	private int mIDLECounter = 0;
	
	/**
	 * Creates the view on the first call and returns the same instance afterwards, registered with
	 * this engine as its listener.
	 */
	public PaintView getPView(Context ctx){
		if ( mPView == null ){
			mPView = new PaintView(ctx, this);
		}
		return mPView;
	}
	
	/**
	 * Plays the start animation; when it ends, onAnimationEnd turns recording on and moves to
	 * idle. Runs on every resume, after destroy has stopped audio in onPause.
	 */
	public void startup(){
		mPView.playAnimation(Animation.get_Zuoyi(), STATE_START);
	}
	
	/**
	 * The action buttons share one pattern: stop if a special pose took the press, silence sounds,
	 * stop recording and playback, then play the action. Recording comes back when STATE_ACTION
	 * ends.
	 */
	public void onBtnDancePressed(){
		if ( checkSpecialMode() ) return;

		SoundMan.getMan().stop();
		enableAR(false);
		CBPlayback.stop();
		mPView.playAnimation(Animation.get_Dance(), STATE_ACTION);
	}
	
	public void onBtnEatPressed(){
		if ( checkSpecialMode() ) return;

		SoundMan.getMan().stop();
		enableAR(false);
		CBPlayback.stop();
		mPView.playAnimation(Animation.get_Eat(), STATE_ACTION);
	}
	
	public void onBtnSleepPressed(){
		if ( checkSpecialMode() ) return;

		SoundMan.getMan().stop();
		enableAR(false);
		CBPlayback.stop();
		
		if ( mPView.getState() == STATE_SLEEPING ){
			mPView.playAnimation(Animation.get_Up(), STATE_ACTION);
		} else {
			mPView.playAnimation(Animation.get_SitDown(), STATE_SLEEPING);
		}
	}
	
	public void onBtnKickPressed(){
		if ( checkSpecialMode() ) return;

		SoundMan.getMan().stop();
		enableAR(false);
		CBPlayback.stop();
		mPView.playAnimation(Animation.get_Kick(), STATE_ACTION);
	}
	
	public void onBtnBonePressed(){
		if ( checkSpecialMode() ) return;

		SoundMan.getMan().stop();
		enableAR(false);
		CBPlayback.stop();
		// STATE_BONEHIT ends in a looping BoneDown that only a later touch or button ends, through
		// checkSpecialMode.
		mPView.playAnimation(Animation.get_Bone(), STATE_BONEHIT);
	}
	
	public void onBtnTipPressed(){
		SoundMan.getMan().stop();
	}
	
	public void destroy(){
		if (mAR != null){
			mAR.stop();
			mAR.release();
			mAR = null;
		}
		
		CBPlayback.destroy();
	}
	
	/**
	 * Returns true when the current pose absorbs the input. Sleeping plays the wake-up, lying
	 * under the bone plays BoneUp, and input during standing up is dropped; callers must then
	 * return without playing anything else.
	 */
	private boolean checkSpecialMode(){
		if ( mPView.getState() == STATE_SLEEPING  ){
			mPView.playAnimation(Animation.get_Up(), STATE_ACTION);
			return true;
		}
		if ( mPView.getState() == STATE_STANDUP )
			return true;
		if ( mPView.getState() == STATE_BONEDOWN ){
			mPView.playAnimation(Animation.get_BoneUp(), STATE_ACTION);
			return true;
		}
		return false;
	}
	
	public boolean onTouchEvent(MotionEvent evt){
		// A mapped touch returns true so the view consumes it and stops recording until the action
		// ends. An unmapped touch returns false and leaves recording running.
		if ( checkSpecialMode() ) return true;
		
		int id = EventMapper.decode(evt);
		switch(id){
		case EventMapper.E_FACE:
			mPView.playAnimation(Animation.get_TouchFace(), STATE_ACTION);
			break;
		case EventMapper.E_BELLY:
			mPView.playAnimation(Animation.get_TouchBody(mPView.getContext()), STATE_ACTION);
			break;
		case EventMapper.E_LEFT_FOOT:
			mPView.playAnimation(Animation.get_TouchRFoot(mPView.getContext()), STATE_ACTION);
			break;
		case EventMapper.E_RIGHT_FOOT:
			mPView.playAnimation(Animation.get_TouchLFoot(), STATE_ACTION);
			break;
		case EventMapper.E_LEFT_ARM:
			mPView.playAnimation(Animation.get_Zuoyi(), STATE_ACTION);
			break;
		case EventMapper.E_RIGHT_ARM:
			mPView.playAnimation(Animation.get_Zuoyi(), STATE_ACTION);
			break;
		default:
			return false;		
		}
		enableAR(false);
		
		return true;
	}

	//............CBPlayback.Listener
	@Override
	public void CBP_OnFinished() {
		Log.e(" aa", "CBP_OnFinished");
		// Releases any leftover recorder before starting a fresh one, so the character listens
		// again in the idle pose.
		if ( mAR != null){
			mAR.stop();
			mAR.release();
		}
		
		mAR = CBAudioRecorder.startRecording(this);
		mPView.playAnimation(Animation.get_Zhanli_Eye(), STATE_IDLE_STAND);
	}

	//..............CBAudioRecorder.Listener
	@Override
	public void CBAR_OnListen() {
		// The state check keeps repeated listen callbacks from restarting the pose. isRandTrue(40)
		// accepts 0 to 40, so the ear variant is chosen 41 times in 100.
		if ( mPView.getState() != STATE_LISTEN ){
			mPView.playAnimation((isRandTrue(40)? Animation.get_Listen_Ear(): Animation.get_Listen_Eye()), STATE_LISTEN, true, false);
		}
	}

	@Override
	public void CBAR_OnReady() {		
		// The null check ignores a ready callback that arrives after enableAR(false) or destroy
		// dropped the recorder. The captured buffer, rate, format and channel config go to
		// playback, and mAR is cleared so CBP_OnFinished starts a fresh recording.
		if ( mAR != null){
			mAR.stop();
			mAR.release();
		
			CBPlayback.play(this, mAR.mData, mAR.sRate, mAR.aFormat, mAR.aChannelConfig);
			mAR = null;
			if(mPView.getState() != STATE_TALK){
				mPView.playAnimation(Animation.get_Speak(), STATE_TALK, true, false);
			}
		}
	}

	//...............PaintView.Listener
	private void enableAR(boolean bEnable){
		// Enabling keeps an existing recorder, and disabling does nothing when none is running.
		if ( bEnable ){
			if ( mAR == null )
				mAR = CBAudioRecorder.startRecording(this);
		} else {
			if ( mAR != null ){
				mAR.stop();
				mAR.release();
				mAR = null;
			}
		}
	}
	
	
	@Override
	public void onAnimationEnd() {
		switch(mPView.getState()){
		case STATE_START:
			enableAR(true);
			mPView.playAnimation(Animation.get_Zhanli_Eye(), STATE_IDLE_STAND);
			break;
		case STATE_IDLE_STAND:
			// Idle escalation: ends 1 to 29 only blink or hold still. Ends 30 to 39 each try a
			// hand wave (6 in 100), then a shake (6 in 100 of the rest), and either one resets the
			// count. The 40th end snoozes in STATE_STATIC, which later falls to the default case.
			mIDLECounter++;
			if ( mIDLECounter >= 40 ){
				mIDLECounter = 0;
				mPView.playAnimation(Animation.get_Snooze(), STATE_STATIC, true, false);
			} else if ( mIDLECounter >= 30 ){
				if (isRandTrue(5)){
					mIDLECounter = 0;
					mPView.playAnimation(Animation.get_Zhanli_Hand(), STATE_IDLE_STAND);
				} else if ( isRandTrue(5)){
					mIDLECounter = 0;
					mPView.playAnimation(Animation.get_Zhanli_Shake(), STATE_IDLE_STAND);
				} else if ( mPView.isExpired(2000) ){
					mPView.playAnimation(Animation.get_Zhanli_Eye(), STATE_IDLE_STAND, false, true);
				} else {
					mPView.playAnimation(Animation.get_Static(), STATE_IDLE_STAND);
				}
			} else if ( mPView.isExpired(2000)) {
				mPView.playAnimation(Animation.get_Zhanli_Eye(), STATE_IDLE_STAND, false, true);
			} else {
				mPView.playAnimation(Animation.get_Static(), STATE_IDLE_STAND);
			}
			break;
		case STATE_BONEDOWN:
			// Replays BoneDown in the same state, so the pose loops until checkSpecialMode sees
			// STATE_BONEDOWN and plays BoneUp.
			mPView.playAnimation(Animation.get_BoneDown(), STATE_BONEDOWN, true, true);
			break;
		case STATE_BONEHIT:
			mPView.playAnimation(Animation.get_BoneDown(), STATE_BONEDOWN, false, true);			
			break;
		case STATE_BONEUP:
			mPView.playAnimation(Animation.get_BoneUp(), STATE_ACTION);			
			break;			
		case STATE_SLEEPING:
			// Snooze repeats while sleeping; checkSpecialMode wakes the character on the next
			// input.
			mPView.playAnimation(Animation.get_Snooze(), STATE_SLEEPING);
			break;
		case STATE_STANDUP:
			mPView.playAnimation(Animation.get_Up(), STATE_ACTION);
			break;
		case STATE_ACTION:
			// Recording resumes only after action animations, then execution falls through to the
			// idle pose.
			enableAR(true);
			// do not break here
		default:
			// Every state not listed, STATE_STATIC included, returns to a still idle pose with the
			// counter cleared.
			mPView.playAnimation(Animation.get_Static(), STATE_IDLE_STAND);
			mIDLECounter = 0;	
			break;
		}
	}

	boolean isRandTrue(int percent){
		// nextInt(100) yields 0 to 99, so accepting values up to percent gives percent + 1 chances
		// in 100; for example, 5 gives 6 in 100.
		return mRand.nextInt(100) <= percent;
	}
	
}
