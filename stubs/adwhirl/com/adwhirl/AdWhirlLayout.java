// Stand-in for the AdWhirl ad service's banner (host's part, not rebuilt): a plain view that
// fetches and shows no ad, sized no larger than the maximum it is given.
package com.adwhirl;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

	private int maxWidth = 0;
	private int maxHeight = 0;

	/**
	 * The key is ignored here, whereas AdWhirl uses it to fetch ads.
	 */
	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
	}

	public void setMaxWidth(int width) {
		maxWidth = width;
	}

	public void setMaxHeight(int height) {
		maxHeight = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (maxWidth > 0)
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthMeasureSpec), maxWidth), MeasureSpec.AT_MOST);
		if (maxHeight > 0)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(heightMeasureSpec), maxHeight), MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
