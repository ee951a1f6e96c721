package com.melvimex.toollery;

// SKELETON: issue 5 writes this class.
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ToneCurveRenderer implements GLSurfaceView.Renderer {
    public ToneCurveRenderer(Context context, Bitmap bitmap, ToneControlActivity.ToneSettings toneSettings) {
    }

    public static ArrayList<Float> buildCurveOffsets(PointF[] points) {
        ArrayList<Float> offsets = new ArrayList<Float>();
        for (int i = 0; i < 256; i++) {
            offsets.add(0f);
        }
        return offsets;
    }

    public void updateMasterCurve() {
    }

    public void updateRedCurve() {
    }

    public void updateGreenCurve() {
    }

    public void updateBlueCurve() {
    }

    public void updateVertices() {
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
