/*
 * Draws a textured quad using the nine_step vertex shader and the sketch fragment shader, with the
 * texel size passed as uniforms. Both sources are read from raw resources once, on first
 * construction, and kept in static fields. draw links the program if the stored id is not a live
 * GL program. It then binds position and texture coordinates, sets the texel uniforms from the
 * size given to setTexelSize, and draws six indices. Because every field is static, all instances
 * share the program and the size.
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

public class SketchFilter implements Filter {
    private static int program;
    private static ShaderLoader shaderLoader = new ShaderLoader();
    private static String vertexSource = null;
    private static String fragmentSource = null;
    private static String name = "Sketch";
    private static int backgroundColor = Color.BLACK;
    private static int width, height;

    public SketchFilter(Context context) {
        if (vertexSource == null) {
            vertexSource = shaderLoader.readShader(context.getResources().openRawResource(R.raw.vshader_nine_step));
        }
        if (fragmentSource == null) {
            fragmentSource = shaderLoader.readShader(context.getResources().openRawResource(R.raw.fshader_sketch));
        }
    }

    /**
     * Must be called before draw. Width and height start at 0 and are shared by all instances.
     */
    public SketchFilter setTexelSize(int width, int height) {
        SketchFilter.width = width;
        SketchFilter.height = height;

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
        // Each uniform is the reciprocal of the size: a width of 1920 gives 1f/1920 ≈ 0.000521. A
        // zero size yields Infinity, since float division does not throw.
        GLES20.glUniform1f(texelWidthHandle, 1f/width);
        int texelHeightHandle = GLES20.glGetUniformLocation(program, "texelHeight");
        GLES20.glUniform1f(texelHeightHandle, 1f/height);

        // Six indices, read as unsigned shorts, draw two triangles.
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
        GLES20.glDeleteProgram(program);
    }
}
