/*
 * Draws a textured quad through the nine_step vertex shader and the sobel fragment shader, feeding
 * the shader one texel's width and height as uniforms. On first construction the two sources are
 * read from raw resources into static fields. draw then links a GL program from them whenever the
 * stored id is not a live program. Callers set the texture size with setTexelSize before drawing.
 * Program, sources and size are all static, so every instance shares them.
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

public class SobelFilter implements Filter {
    private static int program;
    private static ShaderLoader shaderLoader = new ShaderLoader();
    private static String vertexSource = null;
    private static String fragmentSource = null;
    private static String name = "Sobel";
    private static int backgroundColor = Color.BLACK;
    /**
     * Size last passed to setTexelSize. It is 0 until then, which makes the texel uniforms
     * Infinity.
     */
    private static int width, height;

    public SobelFilter(Context context) {
        if (vertexSource == null) {
            vertexSource = shaderLoader.readShader(context.getResources().openRawResource(R.raw.vshader_nine_step));
        }
        if (fragmentSource == null) {
            fragmentSource = shaderLoader.readShader(context.getResources().openRawResource(R.raw.fshader_sobel));
        }
    }

    /**
     * Writes the class-wide size and returns this, allowing new SobelFilter(ctx).setTexelSize(w,
     * h).
     */
    public SobelFilter setTexelSize(int width, int height) {
        SobelFilter.width = width;
        SobelFilter.height = height;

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
        // Each texel uniform is the reciprocal of the size, so a 640-wide texture gives 1f/640 =
        // 0.0015625.
        GLES20.glUniform1f(texelWidthHandle, 1f/width);
        int texelHeightHandle = GLES20.glGetUniformLocation(program, "texelHeight");
        GLES20.glUniform1f(texelHeightHandle, 1f/height);

        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, 6,
                GLES20.GL_UNSIGNED_SHORT, drawListBuffer
        );

        // Attributes are disabled once the draw is issued, so later draws do not see these arrays
        // enabled.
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
