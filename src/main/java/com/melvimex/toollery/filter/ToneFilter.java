package com.melvimex.toollery.filter;

// SKELETON: issue 4 writes this class.
import android.content.Context;
import android.graphics.Color;

import com.melvimex.toollery.FilterActivity;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class ToneFilter implements Filter {
    private final FilterActivity.ToneParams settings;
    private String name;
    private int color;

    public ToneFilter(Context context, FilterActivity.ToneParams settings) {
        this.settings = settings;
    }

    public FilterActivity.ToneParams getSettings() {
        return settings;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public String getName() {
        return name;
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
