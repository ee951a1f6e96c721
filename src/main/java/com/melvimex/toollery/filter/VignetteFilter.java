package com.melvimex.toollery.filter;

// SKELETON: issue 4 writes this class.
import android.content.Context;
import android.graphics.Color;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class VignetteFilter implements Filter {
    public VignetteFilter(Context context) {
    }

    @Override
    public String getName() {
        return "Vignette";
    }

    @Override
    public void draw(FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer, ShortBuffer indexBuffer) {
    }

    @Override
    public int getBackgroundColor() {
        return Color.BLACK;
    }

    @Override
    public void createProgram() {
    }

    @Override
    public void deleteProgram() {
    }
}
