package com.melvimex.toollery;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.widget.FrameLayout;

import com.melvimex.toollery.filter.Filter;

public class ImageFilterView extends FrameLayout {
    private Bitmap bitmap;
    private Handler handler;
    private GLSurfaceView glView;
    private FilterEffect renderer;

    //Constructor
    public ImageFilterView(Context context, Bitmap bitmap, int orientation, Handler handler) {
        super(context);

        this.bitmap = bitmap;

        renderer = new FilterEffect(context, this.bitmap, orientation);

        this.handler = handler;

        glView = new GLSurfaceView(context);
        // Must precede setRenderer, which rejects later version changes; the renderer gets an
        // OpenGL ES 2.0 context.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);   //Render only when requested

        glView.requestRender();   //Request the renderer to render the glSurface for one time

        addView(glView);
    }

    //Releases the resources held by this view
    public void release() {
        // Drops a pending message 0 so no filter-change notice is delivered after release.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        handler = null;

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

    public Filter getFilter() {
        return renderer.getFilter();
    }

    public void setFilter(final Filter filter) {
        // Runs on the GL thread between frames, so the renderer's filter is never swapped
        // mid-draw; message 0 then notifies the handler. A release() that came first leaves
        // nothing to change or notify.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer == null) {
                    return;
                }
                renderer.setFilter(filter);
                requestRender();
                handler.sendEmptyMessage(0);
            }
        });
    }
}
