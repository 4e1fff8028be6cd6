/*
 * Maps a touch-down to a body part by scaling screen coordinates to a fixed 240 by 360 layout and
 * testing them against fixed rectangles. startup creates the single shared instance and sets the
 * scale factors from the current display. decode returns E_NONE until startup has run.
 */
package net.jallatix.panda.all;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

public class EventMapper {
	public static final int E_NONE = 0;
	public static final int E_LEFT_EAR = 1;
	public static final int E_RIGHT_EAR = 2;
	public static final int E_FACE = 3;
	public static final int E_BELLY = 4;
	public static final int E_LEFT_FOOT = 5;
	public static final int E_RIGHT_FOOT = 6;
	public static final int E_LEFT_ARM = 7;
	public static final int E_RIGHT_ARM = 8;
	
	
	private static final Rect RT_FACE = new Rect(82, 106, 160, 180);
	private static final Rect RT_LEFT_FOOT = new Rect(62, 302, 95, 333);
	private static final Rect RT_RIGHT_FOOT = new Rect(142, 304, 179, 333);
	private static final Rect RT_BELLY = new Rect(80, 232, 160, 300);
	private static final Rect RT_LEFT_ARM = new Rect(52, 195, 78, 225);
	private static final Rect RT_RIGHT_ARM = new Rect(163, 195, 188, 259);
	
	private static EventMapper mMapper = null;

	public static void startup(Context ctx){
		if ( mMapper == null){
			mMapper = new EventMapper();
		}

		Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		// scale screen coordinates to the 240x360 layout of the touch areas
		mMapper.xRatio = 240f/display.getWidth();
		mMapper.yRatio = 360f/display.getHeight();
	}
	
	private float xRatio  = 0;
	private float yRatio  = 0;

	public static int decode(MotionEvent evt){
		if ( mMapper == null ) return E_NONE;

		if ( evt.getAction() == MotionEvent.ACTION_DOWN ){
			// A touch at (240, 300) on a 480 by 800 display scales by 0.5 and 0.45 to (120, 135).
			// That point is inside RT_FACE, because Rect.contains includes the left and top edges
			// but excludes the right and bottom.
			int x = (int)(evt.getX()*mMapper.xRatio);
			int y = (int)(evt.getY()*mMapper.yRatio);
			// Regions are tested in order and the first hit wins. Points outside every rectangle,
			// and any action other than down, give E_NONE.
			if (RT_FACE.contains(x, y) ) 
				return E_FACE;
			if (RT_BELLY.contains(x, y) ) 
				return E_BELLY;
			if ( RT_LEFT_FOOT.contains(x, y) )
				return E_LEFT_FOOT;
			if ( RT_RIGHT_FOOT.contains(x, y) )
				return E_RIGHT_FOOT;
			if ( RT_LEFT_ARM.contains(x, y) )
				return E_LEFT_ARM;
			if ( RT_RIGHT_ARM.contains(x, y) )
				return E_RIGHT_ARM;
		}

		return E_NONE;
	}



}
