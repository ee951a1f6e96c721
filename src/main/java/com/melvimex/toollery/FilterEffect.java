package com.melvimex.toollery;

// SKELETON: issue 4 writes this class.
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.melvimex.toollery.filter.Filter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FilterEffect implements GLSurfaceView.Renderer {
    private Filter filter;

    public FilterEffect(Context context, Bitmap bitmap, int orientation) {
    }

    public FilterEffect(Context context, Bitmap bitmap, int orientation, Filter filter) {
        this.filter = filter;
    }

    public void prepare() {
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void release() {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
