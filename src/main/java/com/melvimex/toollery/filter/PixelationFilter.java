/*
 * Draws a textured quad through the pixelation fragment shader, passing the texel size and a fixed
 * pixel value as uniforms. Shader sources load once into static fields on first construction. draw
 * links the GL program whenever the stored id is not a live program. setTexelSize must run before
 * draw, since the texel uniforms are derived from the width and height it stores. All state is
 * static, so every instance shares one program and one texel size.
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

public class PixelationFilter implements Filter {
    private static int program;
    private static ShaderLoader shaderLoader = new ShaderLoader();
    private static String vertexSource = null;
    private static String fragmentSource = null;
    private static String name = "Pixelation";
    private static int backgroundColor = Color.BLACK;
    /**
     * Texture size in texels, set by setTexelSize. Both start at 0.
     */
    private static int width, height;

    public PixelationFilter(Context context) {
        if (vertexSource == null) {
            vertexSource = shaderLoader.readShader(context.getResources().openRawResource(R.raw.vshader_basic));
        }
        if (fragmentSource == null) {
            fragmentSource = shaderLoader.readShader(context.getResources().openRawResource(R.raw.fshader_pixelation));
        }
    }

    /**
     * Stores the size for all instances and returns this, so it can be chained onto the
     * constructor.
     */
    public PixelationFilter setTexelSize(int width, int height) {
        PixelationFilter.width = width;
        PixelationFilter.height = height;

        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void draw(FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer, ShortBuffer drawListBuffer) {
        // Rebuild the program if it was deleted or lost with the GL context
        if (!GLES20.glIsProgram(program)) {
            program = GlProgramUtil.createProgram(vertexSource, fragmentSource);
        }
        GLES20.glUseProgram(program);
        int positionHandle = GLES20.glGetAttribLocation(program, "position");
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        int texCoordHandle = GLES20.glGetAttribLocation(program, "inTexCoord");
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        int texelWidthHandle = GLES20.glGetUniformLocation(program, "texelWidth");
        // Sends the reciprocal of the width: a width of 1080 gives 1f/1080 ≈ 0.000926. A width of
        // 0 gives Infinity, since float division does not throw.
        GLES20.glUniform1f(texelWidthHandle, 1f/width);
        int texelHeightHandle = GLES20.glGetUniformLocation(program, "texelHeight");
        GLES20.glUniform1f(texelHeightHandle, 1f/height);

        int pixelHandle = GLES20.glGetUniformLocation(program, "pixel");
        // Fixed at 20 on every draw. No setter changes it.
        GLES20.glUniform1f(pixelHandle, 20f);

        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, 6,
                GLES20.GL_UNSIGNED_SHORT, drawListBuffer
        );

        GLES20.glDisableVertexAttribArray(positionHandle);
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
        // Once deleted, the id fails glIsProgram, so the next draw relinks from the cached
        // sources.
        GLES20.glDeleteProgram(program);
    }
}
