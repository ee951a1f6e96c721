/*
 * A text view drawn as a floating rounded panel with a drop shadow, used to display a title for a
 * limited time. The constructor reads panel, corner, shadow and padding attributes and pads the
 * text so it clears the shadow. PanelDrawable paints the panel from those same fields.
 * setActionBarTitle sets the text, shows the bar if needed and schedules message 0, which hides
 * the bar after showingTime milliseconds; each new title restarts that timer. The setters only
 * store values: the panel reads them on its next draw, but the constructor's padding does not
 * change with them.
 */
package com.melvimex.toollery.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.melvimex.toollery.AttrResources;

/**
 * フローティング型アクションバー.
 *
 */
public class FloatingActionBar extends TextView {

	private Animation showAnimation;
	private Animation hideAnimation;

	/**
	 * Milliseconds the bar stays visible after a title is set.
	 */
	private int showingTime = 2000;	
	/**
	 * Message 0 is the auto-hide request. The no-argument Handler is bound to the looper of the
	 * thread that creates the view.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				hide(true);
				break;

			default:
				break;
			}
		}
	};

	private int panelColor;
	private int shadowColor;
	private int shadowRadius;
	private int shadowXOffset;
	private int shadowYOffset;
	private int cornerRadius;
	
	private int extraPaddingLeft;
    private int extraPaddingTop;
    private int extraPaddingRight;
    private int extraPaddingBottom;

	public FloatingActionBar(Context context) {
		this(context, null);
	}

	public FloatingActionBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FloatingActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// 属性読み取り
		TypedArray attributes = context.obtainStyledAttributes(attrs, AttrResources.Styleable.FloatingActionBar);

		// The indices are positions within AttrResources.Styleable.FloatingActionBar, so their
		// order must match that array.
		panelColor = attributes.getColor(0, 0xff333333);
		cornerRadius = attributes.getDimensionPixelSize(1, 0);
		shadowColor = attributes.getColor(2, 0x66000000);
		shadowRadius = (int) attributes.getDimension(3, 0f);
		shadowXOffset = (int) attributes.getDimension(4, 0f);
		shadowYOffset = (int) attributes.getDimension(5, 0f);
		
		// パディング
		extraPaddingLeft = (int) attributes.getDimension(7, 0f);
		extraPaddingTop = (int) attributes.getDimension(8, 0f);
		extraPaddingRight = (int) attributes.getDimension(9, 0f);
		extraPaddingBottom = (int) attributes.getDimension(10, 0f);
		// A single padding value at index 6, when present, overrides all four per-side values.
		if (attributes.hasValue(6)) {
			int extraPadding = attributes.getDimensionPixelSize(6, 0);
			extraPaddingLeft = extraPaddingTop = extraPaddingRight = extraPaddingBottom = extraPadding;
		}
		
		attributes.recycle();

		// レイアウト
		setPadding(extraPaddingLeft + shadowRadius + shadowXOffset
				, extraPaddingTop + shadowRadius + shadowYOffset
				, extraPaddingRight + shadowRadius + shadowXOffset
				, extraPaddingBottom + shadowRadius + shadowYOffset);
	}

	/**
	 * Cancels any hide animation before starting the show animation. Does nothing if no show
	 * animation is set.
	 */
	private void startShowAnimation() {
		if (showAnimation != null) {
			if (hideAnimation != null) {
				hideAnimation.cancel();
			}
			startAnimation(showAnimation);
		}
	}

	/**
	 * The mirror of startShowAnimation: cancels the show animation before starting the hide
	 * animation.
	 */
	private void startHideAnimation() {
		if (hideAnimation != null) {
			if (showAnimation != null) {
				showAnimation.cancel();
			}
			startAnimation(hideAnimation);
		}
	}

	@SuppressWarnings("deprecation")
	private void setBackgroundCompat(Drawable drawable) {
		// setBackground exists only from Jelly Bean onward. Older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(drawable);
		} else {
			setBackgroundDrawable(drawable);
		}
	}

	/**
	 * 背景描画用Drwable.
	 *
	 */
	private class PanelDrawable extends Drawable {
		private Paint paint;		

		public PanelDrawable() {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			setupPaint();
		}

		private void setupPaint() {
			// The whole view is switched to a software layer, because Paint shadow layers on
			// shapes are not drawn with hardware acceleration on older Android versions.
			setLayerType(LAYER_TYPE_SOFTWARE,null);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(panelColor);
			// The shadow is left out in edit mode, when the view is rendered by layout tools.
			if (!isInEditMode()) {
				paint.setShadowLayer(shadowRadius, shadowXOffset, shadowYOffset, shadowColor);
			}
		}

		public void draw(Canvas canvas) {
			// The panel is inset by extra padding plus shadow radius so the blurred, offset shadow
			// fits in the margin. Example: a 200 x 60 view with padding 8 and radius 4 gives the
			// rect (12, 12, 188, 48).
			RectF rect = new RectF(
					extraPaddingLeft + shadowRadius,
					extraPaddingTop + shadowRadius,
					getWidth() - shadowRadius - extraPaddingRight,
					getHeight() - shadowRadius - extraPaddingBottom
					);
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
		}

		/**
		 * Alpha and color filters are ignored, and the opacity is reported as unknown.
		 */
		public void setAlpha(int alpha) {			
		}

		public void setColorFilter(ColorFilter cf) {			
		}

		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}
	}

	/**
	 * 背景描画
	 */
	public void updateBackground() {		
		setBackgroundCompat(new PanelDrawable());
	}
	
	/**
	 * 表示.
	 * @param animation
	 */
	public void show(boolean animation) {
		if (animation) {
			startShowAnimation();
		}
		setVisibility(View.VISIBLE);
	}

	/**
	 * 非表示.
	 * @param animation
	 */
	public void hide(boolean animation) {
		if (animation) {
			startHideAnimation();
		}
		setVisibility(View.GONE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A new PanelDrawable is installed on every draw, so values changed through the setters
		// appear on the next redraw.
		updateBackground();
	}

	/**
	 * アクションバーに設定するタイトルを設定する.
	 * @param resId
	 */
	public void setActionBarTitle(int resId) {
		setActionBarTitle(getResources().getText(resId));
	}

	/**
	 * アクションバーに設定するタイトルを設定する.
	 * @param title
	 */
	public void setActionBarTitle(CharSequence title) {
		// A null title is ignored. If the bar is already visible, any pending hide is dropped so
		// the new title gets a full showingTime. Otherwise the bar is shown with its animation
		// first.
		if (title != null) {
			if (getVisibility() == View.VISIBLE) {
				if (handler.hasMessages(0)) {
					handler.removeMessages(0);
				}
				setText(title);
				handler.sendEmptyMessageDelayed(0, showingTime);
			} else {
				setText(title);
				show(true);
				handler.sendEmptyMessageDelayed(0, showingTime);
			}
		}
	}

	/**
	 * コーナー半径を設定する.
	 * @param cornerRadius
	 */
	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	/**
	 * 非表示アニメーションを設定する.
	 * @param hideAnimation
	 */
	public void setHideAnimation(Animation hideAnimation) {
		this.hideAnimation = hideAnimation;
	}

	/**
	 * パネルの色を設定する.
	 * @param panelColor
	 */
	public void setPanelColor(int panelColor) {
		this.panelColor = panelColor;
	}

	/**
	 * シャドウの色を設定する.
	 * @param shadowColor
	 */
	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
	}

	/**
	 * シャドウの半径を設定する.
	 * @param shadowRadius
	 */
	public void setShadowRadius(int shadowRadius) {
		this.shadowRadius = shadowRadius;
	}

	/**
	 * シャドウの横軸オフセットを設定する.
	 * @param shadowXOffset
	 */
	public void setShadowXOffset(int shadowXOffset) {
		this.shadowXOffset = shadowXOffset;
	}

	/**
	 * シャドウの縦軸オフセットを設定する.
	 * @param shadowYOffset
	 */
	public void setShadowYOffset(int shadowYOffset) {
		this.shadowYOffset = shadowYOffset;
	}

	/**
	 * 表示アニメーションを設定する.
	 * @param showAnimation
	 */
	public void setShowAnimation(Animation showAnimation) {
		this.showAnimation = showAnimation;
	}

	/**
	 * 表示時間を設定する.
	 * @param showingTime
	 */
	public void setShowingTime(int showingTime) {
		this.showingTime = showingTime;
	}
}
