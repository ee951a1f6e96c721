/*
 * A RelativeLayout that passes the touch events it receives to a GestureDetector supplied from
 * outside, if one is set.
 */
package com.melvimex.toollery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ImageLayout extends RelativeLayout {

	private GestureDetector gestureDetector;

	public ImageLayout(Context context) {
		this(context, null);
	}

	public ImageLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void clearGestureDetector() {
		gestureDetector = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			return gestureDetector.onTouchEvent(event);
		} else {
			// Without a detector every event is reported as handled, so touches reaching this
			// layout don't fall through to its parent's onTouchEvent.
			return true;
		}
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}
}
