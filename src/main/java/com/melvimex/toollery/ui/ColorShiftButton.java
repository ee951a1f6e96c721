/*
 * Draws a filled circle with a centered text label on top. onSizeChanged records the content
 * bounds inside the padding, and setText measures the label height. onDraw uses both to center the
 * circle and the label, while setColor changes only the circle fill. The label is drawn twice,
 * first as a white 3 px stroke and then as black fill, so it stays readable on any circle color.
 */
package com.melvimex.toollery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorShiftButton extends View {

	private Paint circlePaint;
	private Paint textPaint;
	private Paint outlinePaint;

	/**
	 * Content area inside the padding. It is null until the first onSizeChanged, which onDraw
	 * relies on having run.
	 */
	private RectF bounds;	
	
	private float density = 1;
	
	private String text;
	/**
	 * Height in pixels of the label's tight bounds, measured by setText.
	 */
	private int textHeight;
	
	public ColorShiftButton(Context context) {
		this(context, null);
	}

	public ColorShiftButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorShiftButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	private void initPaints() {			
		density = getContext().getResources().getDisplayMetrics().density;
		
		circlePaint = new Paint();
		circlePaint.setColor(0xff000000);
		circlePaint.setStyle(Style.FILL);
		circlePaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setColor(0xff000000);
		textPaint.setTextSize(11 * density);
		textPaint.setAntiAlias(true);

		outlinePaint = new Paint();
		outlinePaint.setColor(0xffffffff);
		// The outline uses the same text size as textPaint, so the stroke traces exactly the
		// glyphs that the fill covers.
		outlinePaint.setTextSize(11 * density);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Style.STROKE);
		outlinePaint.setStrokeWidth(3);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		float centerY = (bounds.top + bounds.bottom) * 0.5f;
		float centerX = (bounds.left + bounds.right) * 0.5f;
		
		float textCenterX = (bounds.left + bounds.right) * 0.5f;
		// Adding half the text height moves the baseline down so the glyph box sits roughly
		// centered on the circle. Example: center 24 and height 10 put the baseline at 29.
		float textCenterY = (bounds.top + bounds.bottom) * 0.5f + textHeight / 2.0f;
		
		textPaint.setTextAlign(Align.CENTER);
		outlinePaint.setTextAlign(Align.CENTER);
		
		// The radius is half the shorter side of the content. Example: 48 x 48 without padding gives
		// center 24 and radius 24.
		canvas.drawCircle(centerX, centerY, Math.min(bounds.width(), bounds.height()) * 0.5f, circlePaint);
		canvas.drawText(text, textCenterX, textCenterY, outlinePaint);
		canvas.drawText(text, textCenterX, textCenterY, textPaint);		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		bounds = new RectF();
		bounds.left = getPaddingLeft();
		bounds.right = w - getPaddingRight();
		bounds.top = getPaddingTop();
		bounds.bottom = h - getPaddingBottom();
	}
	
	public void setColor(int color) {
		circlePaint.setColor(color);		
		invalidate();
	}
	
	public void setText(String text) {
		this.text = text;		
		
		Rect r = new Rect();
		// Only textPaint is measured, which is enough because the outline shares its text size.
		textPaint.getTextBounds(this.text, 0, this.text.length(), r);
		
		textHeight = r.bottom - r.top;
		invalidate();
	}
}
