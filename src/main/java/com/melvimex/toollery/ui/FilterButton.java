/*
 * Adds a filter preview button that draws a filled strip over the bottom quarter of its image,
 * with the filter's name centred on that strip. The button can also render a bitmap through its
 * filter off-screen. The constructor calls init once to fix the layout size, strip bounds, paints
 * and text position from dimension resources. setFilter stores the filter and recolours the strip.
 * onDraw reads the filter's name on every draw, so setFilter must run before the button is first
 * drawn.
 */
package com.melvimex.toollery.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.melvimex.toollery.FilterEffect;
import com.melvimex.toollery.R;
import com.melvimex.toollery.filter.Filter;

import jp.co.cyberagent.android.gpuimage.PixelBuffer;

public class FilterButton extends ImageButton {
	
	private Context context;
	private RectF bounds;
	private Paint fillPaint;
	private Paint textPaint;
	private Filter filter;
	
	private float textSize;
	private float textX;
	private float textY;
	
	public FilterButton(Context context) {
		this(context, null);
	}

	public FilterButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FilterButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init();
	}
	
	public Bitmap applyFilter(Bitmap source) {
		// The mutable ARGB_8888 copy is returned as it is when no filter is set, so the caller
		// gets a new bitmap in both cases.
		Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
		
		if(this.filter != null) {
			// The off-screen buffer takes the source's size, so the filtered bitmap has the same
			// dimensions as the input.
			PixelBuffer processor = new PixelBuffer(source.getWidth(), source.getHeight());
			processor.setRenderer(new FilterEffect(this.context, result, 0, this.filter));
			result = processor.getBitmap();
			// The buffer is destroyed only after its bitmap has been read into result.
			processor.destroy();
		}
		
		return result;
	}
	
	void init() {
		Resources res = getResources();
		
		int imageWidth = res.getDimensionPixelSize(R.dimen.filter_image_button_width);
		int imageHeight = res.getDimensionPixelSize(R.dimen.filter_image_button_height);
		int margin = res.getDimensionPixelSize(R.dimen.filter_image_button_margin);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
		params.topMargin = margin;
		params.bottomMargin = margin;
		// Each side takes half a margin, so two buttons side by side in a row are one full margin
		// apart.
		params.leftMargin = margin / 2;
		params.rightMargin = margin / 2;
		
		setLayoutParams(params);
	
		bounds = new RectF();
		bounds.left = 0;
		// The strip covers the bottom quarter: for a height of 120 px, it runs from 90 to 120.
		bounds.top = (float) (imageHeight * 0.75);
		bounds.right = imageWidth;
		bounds.bottom = imageHeight;
		
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(0xFF000000);
		fillPaint.setStyle(Paint.Style.FILL);
		
		textPaint = new Paint();
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textSize = res.getDimensionPixelSize(R.dimen.filter_image_button_text);
		textPaint.setTextSize(textSize);
		
		// Text position
		textX = bounds.centerX();
		// drawText takes a baseline, so the text is pushed below the strip's centre: with top 90
		// and bottom 120, the centre is 105, the height is 30 and the baseline is 114.
		textY = bounds.centerY() + bounds.height() * 0.3f;
	}	

	public Filter getFilter() {
		return filter;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(bounds, fillPaint);
		canvas.drawText(filter.getName(), textX, textY, textPaint);
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
		fillPaint.setColor(this.filter.getBackgroundColor());
	}

}
