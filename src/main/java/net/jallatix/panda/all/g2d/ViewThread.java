/*
 * Runs the drawing loop for a PaintView on its own thread, stepping and painting one frame per
 * pass at about ten frames a second. setRunning sets a volatile flag that the loop checks before
 * each pass, so PaintView can stop the loop from another thread and then join it.
 */
package net.jallatix.panda.all.g2d;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class ViewThread extends Thread
{
	private PaintView mPanel; 
	private volatile boolean mRun = false;
	private SurfaceHolder mHolder;
	
	public ViewThread(PaintView panel) 
	{
		mPanel = panel;
        mHolder = mPanel.getHolder();
    }
    
    public void setRunning(boolean run) 
    { 
    	 mRun= run;
    }
    
	public void run() 
	{
		long startTime = 0L;
        Canvas canvas;
        
        while (mRun) 
        {
            startTime = System.currentTimeMillis();
            canvas = mHolder.lockCanvas();
            // lockCanvas returns null when the surface is not available; the pass is skipped but
            // still waits out the rest of its 100 ms.
            if (canvas != null) {
                mPanel.animate_2();
                mPanel.doDraw(canvas);
                mHolder.unlockCanvasAndPost(canvas);
            }

            // keep roughly 100 ms per frame
            long timeout = 100 - (System.currentTimeMillis() - startTime);
            // Example: a pass that took 30 ms sleeps 70 ms; one that took 120 ms gives -20 and
            // starts the next pass at once.
            if (0 < timeout) {
                try {
                    sleep(timeout);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
