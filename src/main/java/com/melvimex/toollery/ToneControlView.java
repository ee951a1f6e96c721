package com.melvimex.toollery;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

public class ToneControlView extends FrameLayout {

    private Bitmap bitmap;
    private GLSurfaceView glView;
    private ToneCurveRenderer renderer;

    //Constructor
    public ToneControlView(Context context, Bitmap bitmap, ToneControlActivity.ToneSettings toneSettings) {
        super(context);

        this.bitmap = bitmap;

        //Create an OpenGL rendering object to render the view
        renderer = new ToneCurveRenderer(context, this.bitmap, toneSettings);

        //Create an OpenGL view
        glView = new GLSurfaceView(context);
        // Must precede setRenderer; the renderer gets an OpenGL ES 2.0 context.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);   //Render only when requested
        glView.requestRender();   //Request the renderer to render the glSurface for one time

        addView(glView);
    }

    //Releases the resources held by this view
    public void release() {
        // glView is nulled, so requestRender() becomes a no-op; the tone methods need renderer and
        // must not run after this.
        renderer.release();
        renderer = null;
        glView = null;
        bitmap = null;
    }

    public void requestRender() {   //Request the renderer to render the glSurface for one time
        if (glView != null) {
            glView.requestRender();
        }
    }

    //Curve updates
    public void applyRgbCurve() {
        // None requests a render, so call requestRender() to show the change.
        renderer.updateMasterCurve();
    }
    public void applyRedCurve() {
        renderer.updateRedCurve();
    }
    public void applyGreenCurve() {
        renderer.updateGreenCurve();
    }
    public void applyBlueCurve() {
        renderer.updateBlueCurve();
    }
}
