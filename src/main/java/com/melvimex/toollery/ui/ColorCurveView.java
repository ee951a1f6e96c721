/*
 * Draws an editable tone curve on a square grid and lets the user drag its control points.
 * setPoints supplies points in the unit square, and this view edits them in place. onSizeChanged
 * derives the square plot area and builds one circular handle rect per point. onDraw draws a 4 by
 * 4 grid, plots the offsets from ToneCurveRenderer.buildCurveOffsets as a polyline, then draws the
 * handles. Touches pick a handle on down and move it, clamped, while dragging. Each handled touch
 * writes the handle back into its point, notifies the listener and redraws.
 */
package com.melvimex.toollery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melvimex.toollery.ToneCurveRenderer;

import java.util.ArrayList;

public class ColorCurveView extends View {

	private Path curvePath;
	private Paint gridPaint;
	private Paint gridLinePaint;
	private Paint curvePaint;
	private Paint pointStrokePaint;
	private Paint pointFillPaint;

	/**
	 * Control points in unit coordinates: 0 to 1 on both axes, with y pointing up. The array is
	 * the caller's own, so updatePoint changes the caller's points directly.
	 */
	private PointF[] points;

	private RectF contentRect;
	private RectF viewRect;
	private RectF curveRect;
	private RectF gridRect;	
	/**
	 * Handle rects in view pixels, one per point and in the same order. While dragging, their
	 * centers drive the points. setPoints must run before the first size change, draw or touch,
	 * because those paths dereference this list and points.
	 */
	private ArrayList<RectF> pointRects;

	private ArrayList<Float> curveValues = null;

	private OnCurveChangedListener listener;

	/**
	 * These are placeholders until initPaints rescales them by display density. curveSize stays 0
	 * until onSizeChanged measures the plot.
	 */
	private float density = 1;
	private float padding = 32 * density;
	private float curveSize = 0;
	private float pointRadius = 20 * density;
	/**
	 * Index of the handle being dragged, or -1 when no handle is held.
	 */
	private int selectedIndex = -1;

	public interface OnCurveChangedListener {
		public void onCurveChanged();
	}

	public ColorCurveView(Context context) {
		this(context, null);
	}

	public ColorCurveView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorCurveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		points = null;
		pointRects = null;
		initPaints();
	}

	private void initPaints() {
		// Scaling by density keeps the 32 dp margin and the 20 dp handle radius the same physical
		// size on every screen.
		density = getContext().getResources().getDisplayMetrics().density;		
		padding = 32 * density;
		pointRadius = 20 * density;

		gridRect = new RectF();
		curvePath = new Path();

		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setColor(Color.WHITE);
		gridPaint.setStyle(Style.STROKE);
		gridPaint.setStrokeWidth(1);
		gridPaint.setStrokeJoin(Join.ROUND);
		gridPaint.setStrokeCap(Cap.ROUND);

		gridLinePaint = new Paint();
		gridLinePaint.setAntiAlias(true);
		gridLinePaint.setColor(0xffaaaaaa);
		gridLinePaint.setStyle(Style.STROKE);
		gridLinePaint.setStrokeWidth(1);
		gridLinePaint.setStrokeJoin(Join.ROUND);
		gridLinePaint.setStrokeCap(Cap.ROUND);

		curvePaint = new Paint();
		curvePaint.setAntiAlias(true);
		curvePaint.setColor(0x88ffffff);
		curvePaint.setStyle(Style.STROKE);
		curvePaint.setStrokeWidth(8 * density);
		curvePaint.setStrokeJoin(Join.ROUND);
		curvePaint.setStrokeCap(Cap.ROUND);

		pointStrokePaint = new Paint();
		pointStrokePaint.setAntiAlias(true);
		pointStrokePaint.setColor(Color.WHITE);
		pointStrokePaint.setStyle(Style.STROKE);
		pointStrokePaint.setStrokeWidth(2 * density);		

		pointFillPaint = new Paint();
		pointFillPaint.setAntiAlias(true);
		pointFillPaint.setColor(0x88000000);
		pointFillPaint.setStyle(Style.FILL);
	}

	/**
	 * Converts a pixel position back to unit coordinates and clamps each axis to 0..1. y is
	 * negated because screen y grows downward. Example with padding 32 and curveSize 400: (232,
	 * 10) gives x 0.5, and y (10 - 432) / -400 = 1.055, which is clamped to 1.
	 */
	private void updatePoint(int i, float x, float y) {
		float valueX = (x - padding) / curveSize;
		float valueY = (y - curveSize - padding) / -curveSize;
		points[i].x = valueX <= 0 ? 0 : (valueX >= 1 ? 1 : valueX);
		points[i].y = valueY <= 0 ? 0 : (valueY >= 1 ? 1 : valueY);
	}

	/**
	 * With a handle selected, moves it toward the touch and returns true. With none selected, only
	 * reports whether the touch lies inside viewRect. The first and last handles keep their x and
	 * move only vertically. An interior handle's center is held at least one handle radius from
	 * its neighbours' centers, so the points stay ordered by x.
	 */
	private boolean handleTouch(float x, float y) {
		boolean handled = false;
		int len = points.length;

		if (selectedIndex != -1) {
			RectF prev = null;
			RectF curr = pointRects.get(selectedIndex);
			RectF next = null;

			if (selectedIndex != 0 && selectedIndex != len -1) {
				prev = pointRects.get(selectedIndex - 1);
				next = pointRects.get(selectedIndex + 1);

				if (x < prev.right) {
					curr.left = prev.right - pointRadius;
					curr.right = prev.right + pointRadius;	
				} else if(x > next.left) {	
					curr.left = next.left - pointRadius;
					curr.right = next.left + pointRadius;
				} else {
					curr.left = x - pointRadius;
					curr.right = x + pointRadius;
				}				
			}

			// The vertical position is clamped to the top and bottom of curveRect, so the handle
			// center never leaves the plot.
			if (y < curveRect.top) {
				curr.top = curveRect.top - pointRadius;
				curr.bottom = curveRect.top + pointRadius;
			} else if (y > curveRect.bottom) {
				curr.top = curveRect.bottom - pointRadius;
				curr.bottom = curveRect.bottom + pointRadius;
			} else {
				curr.top = y - pointRadius;
				curr.bottom = y + pointRadius;
			}
			
			// Writing the center back into points makes the next onDraw plot the curve through the
			// dragged position.
			updatePoint(selectedIndex, curr.centerX(), curr.centerY());

			handled = true;
		} else {
			if (viewRect.contains(x, y)) {
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Replaces the handle rects with one per point and flips y so that 1 is the top. Example:
	 * padding 32, curveSize 400 and point (0.25, 0.75) give center (132, 132).
	 */
	private void createPointRects() {
		int len = points.length;
		pointRects.clear();
		for (int i = 0; i < len; i++) {
			float pointX = padding + points[i].x * curveSize;
			float pointY = padding + curveSize - (points[i].y * curveSize);

			RectF pointRect = new RectF(pointX - pointRadius, pointY - pointRadius, 
					pointX + pointRadius, pointY + pointRadius);
			pointRects.add(pointRect);
		}
	}

	/**
	 * Only the handle paints change and there is no invalidate here, so the new colors appear on
	 * the next redraw.
	 */
	public void setColors(int pointStrokeColor, int pointFillColor) {
		pointStrokePaint.setColor(pointStrokeColor);
		pointFillPaint.setColor(pointFillColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int i, j;
		
		// 垂直線
		for (i = 0; i < 5; i++) {
			// Five lines at quarter steps draw both edges and three dividers. With padding 32 and
			// curveSize 400 they fall at x = 32, 132, 232, 332 and 432.
			float srcX = padding + (curveSize / 4) * i;
			float srcY = padding;

			float desX = padding + (curveSize / 4) * i;
			float desY = padding + curveSize;
			canvas.drawLine(srcX, srcY, desX, desY, gridPaint);
		}

		// 水平線
		for (i = 0; i < 5; i++) {
			float srcX = padding;
			float srcY = padding + (curveSize / 4) * i;

			float desX = padding + curveSize;
			float desY = padding + (curveSize / 4) * i;
			canvas.drawLine(srcX, srcY, desX, desY, gridPaint);
		}
		
		// グリッド線
		float pad = padding + 1;
		// Each of the 16 cells starts one pixel in and is two pixels narrower, so it is inset by
		// one pixel on every side. This leaves a gap between the grey cell outlines and the white
		// lines.
		float gridSize = curveSize / 4;
		float cellInnerSize = gridSize - 2;
		
		gridRect.setEmpty();
		
		for(i = 0; i < 4; i++) {
			gridRect.left = pad + i * gridSize;
			gridRect.right = pad + cellInnerSize + i * gridSize;
			for(j = 0; j < 4; j++) {
				gridRect.top = pad + j * gridSize;
				gridRect.bottom = pad + cellInnerSize + j * gridSize;
				canvas.drawRect(gridRect, gridLinePaint);
			}
		}
		
		// 外枠
		gridRect.left = padding - 1;
		gridRect.top = padding - 1;
		gridRect.right = padding + curveSize + 1;
		gridRect.bottom = padding + curveSize + 1;
		canvas.drawRect(gridRect, gridLinePaint);
		
		// カーブ
		curveValues =  ToneCurveRenderer.buildCurveOffsets(points);

		curvePath.reset();

		// The curve is rebuilt on every draw from the current points.
		int uBound = curveValues.size();		
		for (i = 0; i < uBound; i++) {			
			// Each value is treated as an offset from the identity diagonal in 0..255 units.
			// Example with 256 entries: i = 128 gives x ratio 0.5, and an offset of 51 gives y
			// ratio 0.7, drawn at pixel y (1 - 0.7) * 400 + 32 = 152. The last sample lands just
			// short of the right edge, at (uBound - 1) / uBound.
			float midRatioX = i * (1.0f / uBound);
			float midRatioY = midRatioX + (curveValues.get(i) / 255);

			float pathX = midRatioX * curveSize + padding;
			float pathY = (1 - midRatioY) * curveSize + padding;

			if (i == 0) {
				curvePath.moveTo(pathX, pathY);
			} else {
				curvePath.lineTo(pathX, pathY);
			}
		}

		canvas.drawPath(curvePath, curvePaint);

		// ポイント
		int len = pointRects.size();		
		for (i = 0; i < len; i++) {
			float x = pointRects.get(i).centerX();
			float y = pointRects.get(i).centerY();
			canvas.drawCircle(x, y, pointRadius, pointFillPaint);
			canvas.drawCircle(x, y, pointRadius, pointStrokePaint);
		}		
	}	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		contentRect = new RectF();
		contentRect.left = getPaddingLeft();
		contentRect.right = w - getPaddingRight();
		contentRect.top = getPaddingTop();
		contentRect.bottom = h - getPaddingBottom();

		viewRect = new RectF();
		viewRect.left = getPaddingLeft();
		viewRect.right = w - getPaddingRight();
		viewRect.top = getPaddingTop();
		// viewRect is made square, with its height equal to the content width whatever the view's
		// actual height is.
		viewRect.bottom = contentRect.top + (contentRect.right - contentRect.left);

		curveRect = new RectF();
		curveRect.left = viewRect.left + padding;
		curveRect.top = viewRect.top + padding;
		curveRect.right = viewRect.right - padding;
		curveRect.bottom = viewRect.bottom - padding;

		// curveSize is the side of the square inset by padding. Example: width 464 with no view
		// padding gives a 400 px plot from 32 to 432.
		curveSize = curveRect.right - curveRect.left;

		// Handles are rebuilt on each size change so they follow the new scale.
		createPointRects();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();		
		int len;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			len = pointRects.size();
			// The first handle containing the down point is selected. If none contains it,
			// selectedIndex keeps its value, which is -1 after any earlier up or cancel.
			for(int i = 0; i < len; i++) {
				if (pointRects.get(i).contains(x, y)) {
					selectedIndex = i;
					break;
				}
			}
			handled = handleTouch(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			handled = handleTouch(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The selection is cleared before the final handleTouch, so lifting the finger or a
			// cancelled gesture only reports a touch inside viewRect.
			selectedIndex = -1;
			handled = handleTouch(x, y);
			break;
		}

		// Any handled event notifies the listener and redraws, including a touch inside viewRect
		// with nothing selected. Other events fall back to the default View handling.
		if (handled) {
			if (listener != null) {
				listener.onCurveChanged();
			}
			invalidate();
		} else {
			handled = super.onTouchEvent(event);
		}

		return handled;
	}

	public void setOnCurveChangedListener(OnCurveChangedListener listener) {
		this.listener = listener;
	}

	public void setPoints(PointF[] points) {
		this.points = points;
		// A fresh, empty handle list replaces any previous handles.
		this.pointRects = new ArrayList<RectF>();
		
		// レイアウトの後にPointが設定された場合
		if (padding != 0 && curveSize != 0  && pointRadius != 0) {
			createPointRects();
		}		
	}
}
