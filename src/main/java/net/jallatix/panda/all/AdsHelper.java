/*
 * Builds an ad banner for an activity: it sets global ad targeting and a config timeout, creates
 * an ad layout as wide as the screen, and adds it to the activity's AdsView container. The banner
 * height is a fixed 52 dp on API level 3 and wrap-content elsewhere, decided once when the class
 * loads.
 */
package net.jallatix.panda.all;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;

public class AdsHelper {

	/**
	 * Computed once at class load, so the SDK check runs only once per process.
	 */
	private static final boolean blackscreen = isBlackScreen();

	public static void createAdWhirl(Activity act) {

		try {
			// WRAP_CONTENT is kept as it is; only a pixel size is scaled by density.
			int h = RelativeLayout.LayoutParams.WRAP_CONTENT;
			if ( blackscreen ) h = 52;
			DisplayMetrics displayMetrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// 1000 * 60 * 2 = 120000 ms, so fetched ad configuration counts as expired after two
			// minutes.
			AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 2);
			AdWhirlTargeting.setAge(23);
			AdWhirlTargeting.setGender(AdWhirlTargeting.Gender.UNKNOWN);
			AdWhirlTargeting.setKeywords("game free music mp3 media player movie video ringtone online games gaming casino");
			AdWhirlTargeting.setTestMode(true);

			LinearLayout layout = (LinearLayout)act.findViewById(R.id.AdsView);

			AdWhirlLayout adWhirlLayout = new AdWhirlLayout(act, "YOUR_ADWHIRL_KEY");	

			float density = act.getResources().getDisplayMetrics().density;
			int diWidth = displayMetrics.widthPixels;
			// For example, 52 dp at density 1.5 gives 78 px, which is used both as the layout's
			// max height and as its params height.
			int diHeight = h > 0 ? (int) (h * density) : h;
			adWhirlLayout.setMaxWidth(diWidth);
			adWhirlLayout.setMaxHeight(diHeight);

			RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,diHeight);

			layout.addView(adWhirlLayout, adWhirlLayoutParams);
			layout.invalidate();
		} catch (Exception e){
		}
	}

	private static boolean isBlackScreen() {
		// Build.VERSION.SDK holds the API level as a string, so only level 3 yields true.
		String sdk = Build.VERSION.SDK;
		if ("3".equalsIgnoreCase(sdk)) {
			return true;
		}
		return false;
	}

}
