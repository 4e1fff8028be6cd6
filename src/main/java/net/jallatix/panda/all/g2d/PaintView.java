/*
 * Draws the current animation frame over a background on a SurfaceView and advances playback on a
 * drawing thread. A ViewThread is started when the surface is created. About every 100 ms it calls
 * animate_2 to play any key-frame sound and step the frame, then doDraw to paint. Both methods,
 * like playAnimation, lock on this view, so an animation set from another thread never lands
 * midway through a step or draw. When a non-looping animation wraps, the Listener is told; the
 * state number and its timestamp are kept for getState and isExpired.
 */
package net.jallatix.panda.all.g2d;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedInputStream;

import net.jallatix.panda.all.R;

public class PaintView extends SurfaceView implements SurfaceHolder.Callback 
{
	
    public interface Listener
    {
    	void onAnimationEnd();
    }
    
    private AssetManager mAm;
    
	private Listener mListener = null;

	/**
	 * Surface size from the latest surfaceChanged, held in static fields; doDraw stretches both
	 * bitmaps to it.
	 */
	public static float mWidth;
	public static float mHeight;
	private Animation mAnimation = null;
	private int mCurrentFrame = 0;
	private Paint mPaint = new Paint();
	private Bitmap mBGBmp = null;
	/**
	 * Set by playAnimation and never cleared here, so a finished non-looping animation restarts
	 * from frame 0 until another one is chosen.
	 */
	private boolean bRunning = false;
	private boolean bLoop = false;
	/**
	 * -1 until the first playAnimation; compared with the new state to decide whether mLastPlay is
	 * refreshed.
	 */
	private int mState = -1;
	private long mLastPlay = 0;
	
	private ViewThread mThread;
	
	public PaintView(Context context, Listener listener) 
	{
		super(context);
		mListener = listener;
        getHolder().addCallback(this);
        mThread = new ViewThread(this);
        mPaint.setColor( Color.WHITE );
        mAm = context.getAssets();
        Resources r = context.getResources();
        mBGBmp = BitmapFactory.decodeResource(r, R.drawable.bg);
	}

	
	public void doDraw(Canvas canvas) 
	{
    	synchronized (this) {
    		
    		canvas.drawBitmap(mBGBmp, null, new RectF(0, 0, mWidth, mHeight), null);
    		
	        // The frame is decoded from assets on every draw. If it cannot be loaded, only the
	        // background shows for that pass. The same happens before any playAnimation:
	        // mAnimation is null, and the resulting exception is caught inside loadImage.
	        Bitmap bmp = loadImage(mCurrentFrame); 
	        
	        if (bmp != null) {
	            canvas.drawBitmap(bmp, null, new RectF(0, 0, mWidth, mHeight), null);
	        }
	        
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height)
	{
    	mWidth = width;
    	mHeight = height;
	}
    
    public void surfaceCreated(SurfaceHolder holder) 
    {
    	// A Thread cannot be started twice, so a fresh ViewThread replaces the one built in the
    	// constructor or stopped in surfaceDestroyed.
    	if (!mThread.isAlive()) {
    		mThread = new ViewThread(this);
    		mThread.setRunning(true);
    		mThread.start();
    	}
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
    	if (mThread.isAlive()) {
    		// Signals the loop to stop and waits for it, so the thread draws no more after the
    		// surface is gone and surfaceCreated can start a new one.
    		mThread.setRunning(false);
    		try { mThread.join(); } catch (InterruptedException e) { }
    	}
    }

	@Override
	public boolean onTouchEvent(MotionEvent me) 
	{
    	synchronized (this) {
		}
    	return super.onTouchEvent(me);
	}
	
	public void animate_2() 
	{
    	synchronized (this) {    		
    		
			if (mAnimation != null && bRunning) {
				
				//播放声音
				mAnimation.playSound(mCurrentFrame);
				
				//切换帧
				mCurrentFrame++;
				
				//到了最后一帧就切回第一帧
				int total = mAnimation.getTotalFrames();
				if (mCurrentFrame >= total) {
					mCurrentFrame = 0;
					
					//不循环
					if (!bLoop) {
						// The listener runs while this lock is held, and mAnimation is read again
						// afterwards, so if the listener starts another animation, stopSound is
						// called on the new one.
						mListener.onAnimationEnd();
						mAnimation.stopSound();
					}
				}
			}
			
			
	 	}
	}
 
	/**
	 * Same as the other overload with loop and force both false.
	 */
	public void playAnimation(Animation a, final int state) 
	{
    	synchronized (this) {
    		
    		mAnimation = a;
    		mCurrentFrame = 0;
    		bRunning = true;
    		bLoop = false;
    		
    		// The timestamp is refreshed only when the state changes, so replaying the same state
    		// does not reset isExpired.
    		if (mState != state) {
    			mLastPlay = System.currentTimeMillis();
    		}
    		
    		mState = state;
	 	}
	}
	
	public void playAnimation(Animation a, final int state, boolean loop, boolean force) 
	{
    	synchronized (this) {
    		
    		mAnimation = a;
    		mCurrentFrame = 0;
    		bRunning = true;
    		bLoop = loop;
    		
    		// force refreshes the timestamp even for the same state.
    		if (mState != state || force) {
    			mLastPlay = System.currentTimeMillis();
    		}
    		
    		mState = state;
	 	}
	}
	
	public boolean isExpired(long timeout)
	{
		long now = System.currentTimeMillis();
		// Strictly greater: with timeout 5000, exactly 5000 ms after the last refresh gives false
		// and 5001 ms gives true.
		return (now - mLastPlay) > timeout;
	}
	
	public int getState() {
		return mState;
	}
	
	/**
	 * Returns null on any failure, including a missing asset, so doDraw can skip the frame; the
	 * finally block closes the stream whenever it was opened.
	 */
	private Bitmap loadImage(int frameNo)
	{
		BufferedInputStream ins = null;

		try {
			String fname = mAnimation.getImagePath(frameNo);
			ins = new BufferedInputStream(mAm.open(fname));
			return BitmapFactory.decodeStream(ins);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;

		} finally {
			if (ins != null) {
				try { ins.close(); } catch (Exception e) { }
			}
		}
	}

}
