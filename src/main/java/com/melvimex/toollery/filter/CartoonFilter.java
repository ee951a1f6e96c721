/*
 * Draws two textured triangles from six indices through a cartoon shader pair. It passes the texel
 * size from setSize plus a fixed threshold of 0.2 and a qLevels value of 10. Width, height,
 * program handle and shader sources are static, so instances share them and the last setSize call
 * applies to all. The constructor loads the sources once. draw creates the program whenever the
 * handle does not name a live program, binds the two vertex arrays, sets four uniforms, draws and
 * unbinds.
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

public class CartoonFilter implements Filter {

    private static ShaderLoader loader = new ShaderLoader();

    private static int program;
    private static int width, height;

    private static String vertexSource = null;
    private static String fragmentSource = null;

    private static String filterName = "Cartoon";
    private static int backgroundColor = Color.BLACK;

    public CartoonFilter(final Context c) {
        if (vertexSource == null)  // the vertex source has not been loaded yet
            vertexSource = loader.readShader(c.getResources().openRawResource(R.raw.vshader_nine_step));
        if (fragmentSource == null)
            fragmentSource = loader.readShader(c.getResources().openRawResource(R.raw.fshader_cartoon));
    }

    /**
     * Must run before draw, because with the default size of 0 the texel uniforms become Infinity.
     */
    public CartoonFilter setSize(int w, int h) {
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
        if (!GLES20.glIsProgram(program))
            program = GlProgramUtil.createProgram(vertexSource, fragmentSource);
        GLES20.glUseProgram(program);

        // vertex position
        int vertexHandle = GLES20.glGetAttribLocation(program, "position");
        GLES20.glVertexAttribPointer(vertexHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(vertexHandle);

        // vertex texture coordinate
        int texCoordHandle = GLES20.glGetAttribLocation(program, "inTexCoord");
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // texel size
        int texelWidthHandle = GLES20.glGetUniformLocation(program, "texelWidth");
        // For a target 1080 wide the shader gets 1/1080, about 0.000926.
        GLES20.glUniform1f(texelWidthHandle, 1.0f / width);

        int texelHeightHandle = GLES20.glGetUniformLocation(program, "texelHeight");
        GLES20.glUniform1f(texelHeightHandle, 1.0f / height);

        // If the shader has no uniform by this name, its location is -1 and the glUniform call is
        // silently ignored.
        int thresholdHandle = GLES20.glGetUniformLocation(program, "threshold");
        GLES20.glUniform1f(thresholdHandle, 0.2f);

        int levelsHandle = GLES20.glGetUniformLocation(program, "qLevels");
        // The int literal 10 widens to 10.0f, so the shader's qLevels uniform must be a float for
        // this call to apply.
        GLES20.glUniform1f(levelsHandle, 10);

        // render the indexed triangles
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        // Disabling both arrays keeps later draws from reading these client buffers through stale
        // attribute state.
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
