package com.melvimex.toollery.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewHeightAnimation extends Animation {

    View view;
    final int heightDelta;
    int startHeight;

    public ViewHeightAnimation(View v, int heightDelta, int startHeight) {
        super();
        view = v;
        this.heightDelta = heightDelta;
        this.startHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Height moves linearly from startHeight to startHeight + heightDelta. For example, 100
        // and -60 at interpolatedTime = 0.5 give 70, truncated by the int cast.
        int newHeight = (int) (startHeight + heightDelta * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true tells the animation system that the view's bounds change, since each
        // frame sets a new height.
        return true;
    }

}
