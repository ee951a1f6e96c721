/*
 * Draws two textured triangles from six indices through a blur shader pair, and hands the shader
 * the size of one texel from the dimensions set by setSize. The program handle, sources and size
 * are static and shared by all instances, and the sources load once in the first constructor. draw
 * rebuilds the program when its handle is not a live program. It then binds the position and
 * texture-coordinate arrays, sets the two texel uniforms, draws, and disables the arrays again.
 */
package com.melvimex.toollery.filter;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;

import com.melvimex.toollery.R;
import com.melvimex.toollery.util.GlProgramUtil;
import com.melvimex.toollery.util.ShaderLoader;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BlurFilter implements Filter {
    private static ShaderLoader loader = new ShaderLoader();

    private static int program;
    private static int width, height;

    private static String vertexSource = null;
    private static String fragmentSource = null;

    private static String filterName = "Blur";
    private static int backgroundColor = Color.BLACK;

    public BlurFilter(final Context c) {
        // Later instances skip the resource read because the static strings are already filled.
        if (vertexSource == null)  // the vertex source has not been loaded yet
            vertexSource = loader.readShader(c.getResources().openRawResource(R.raw.vshader_blur_step));
        if (fragmentSource == null)
            fragmentSource = loader.readShader(c.getResources().openRawResource(R.raw.fshader_blur));
    }

    public BlurFilter setSize(int w, int h) {
        width = w;
        height = h;
        return this;
    }

    @Override
    public String getName() {
        return filterName;
    }

    @Override
    public void draw(FloatBuffer vertexBuffer, FloatBuffer texBuffer, ShortBuffer indexBuffer) {
        // Covers both the initial handle 0 and a handle already passed to deleteProgram, so draw
        // works without an explicit createProgram.
        if (!GLES20.glIsProgram(program))
            program = GlProgramUtil.createProgram(vertexSource, fragmentSource);

        GLES20.glUseProgram(program);

        // vertex position
        int vertexHandle = GLES20.glGetAttribLocation(program, "position");
        // Stride 0 means the buffer holds three tightly packed floats per vertex.
        GLES20.glVertexAttribPointer(vertexHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(vertexHandle);

        // vertex texture coordinate
        int texCoordHandle = GLES20.glGetAttribLocation(program, "inTexCoord");
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // texel width
        int texelWidthHandle = GLES20.glGetUniformLocation(program, "texelWidth");
        // With a width of 720 this is 1/720, about 0.00139. A width of 0 gives Infinity rather
        // than an exception.
        GLES20.glUniform1f(texelWidthHandle, 1.0f / width);

        // texel height
        int texelHeightHandle = GLES20.glGetUniformLocation(program, "texelHeight");
        GLES20.glUniform1f(texelHeightHandle, 1.0f / height);

        // render the indexed triangles
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        GLES20.glDisableVertexAttribArray(vertexHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void createProgram() {
        program = GlProgramUtil.createProgram(vertexSource, fragmentSource);
    }

    @Override
    public void deleteProgram() {
        GLES20.glDeleteProgram(program);
    }
}
