/*
 * A horizontal scroll view that, after each layout pass, records its own width and the horizontal
 * scroll range and offset computed at that moment. These values are kept in private fields.
 */
package com.melvimex.toollery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class AdvancedHorizontalScrollView extends HorizontalScrollView {

	private int scrollRange;
	private int viewWidth;
	private int scrollOffset;
	
	public AdvancedHorizontalScrollView(Context context) {		
		this(context, null);
	}
	
	public AdvancedHorizontalScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AdvancedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// These are read after super.onLayout, so they reflect the children that were just
		// positioned rather than the previous layout.
		viewWidth = getWidth();
		scrollRange = computeHorizontalScrollRange();
		scrollOffset = computeHorizontalScrollOffset();		
	}	
}
