/*
 * Draws two textured triangles from six indices through a bulge shader pair with fixed parameters:
 * center (0.5, 0.5), radius 0.5, aRatio 1 and scale 0.5. Unlike the sized filters it has no
 * setSize, so nothing needs to run between construction and draw. The program handle and both
 * sources are static and shared by all instances. draw compiles the program on demand whenever the
 * handle is not a live program.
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

public class BulgeFilter implements Filter {

    private static ShaderLoader loader = new ShaderLoader();

    /**
     * Shared by all instances, so calling deleteProgram on any one of them affects every other.
     */
    private static int program;

    private static String vertexSource = null;
    private static String fragmentSource = null;

    private static String filterName = "Bulge";
    private static int backgroundColor = Color.BLACK;

    public BulgeFilter(final Context c) {
        if (vertexSource == null)
            vertexSource = loader.readShader(c.getResources().openRawResource(R.raw.vshader_basic));
        if (fragmentSource == null)
            fragmentSource = loader.readShader(c.getResources().openRawResource(R.raw.fshader_bulge));
    }

    @Override
    public String getName() {
        return filterName;
    }

    @Override
    public void draw(FloatBuffer vertexBuffer, FloatBuffer texBuffer, ShortBuffer indexBuffer) {
        if (!GLES20.glIsProgram(program))
            program = GlProgramUtil.createProgram(vertexSource, fragmentSource);
        // The uniforms below are set after glUseProgram because glUniform calls apply to the
        // program currently in use.
        GLES20.glUseProgram(program);

        // vertex position
        int vertexHandle = GLES20.glGetAttribLocation(program, "position");
        GLES20.glVertexAttribPointer(vertexHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(vertexHandle);

        // vertex texture coordinate
        int texCoordHandle = GLES20.glGetAttribLocation(program, "inTexCoord");
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // bulge parameters
        int centerHandle = GLES20.glGetUniformLocation(program, "center");
        // The array holds two floats for a single vec2, read starting at offset 0.
        GLES20.glUniform2fv(centerHandle, 1, new float[]{0.5f, 0.5f}, 0);

        int radiusHandle = GLES20.glGetUniformLocation(program, "radius");
        GLES20.glUniform1f(radiusHandle, 0.5f);

        int aRatioHandle = GLES20.glGetUniformLocation(program, "aRatio");
        // An aRatio of 1 is passed whatever the target's shape, since this class keeps no size.
        GLES20.glUniform1f(aRatioHandle, 1f);

        int scaleHandle = GLES20.glGetUniformLocation(program, "scale");
        GLES20.glUniform1f(scaleHandle, 0.5f);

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
        // Assigns a fresh shared handle. draw then skips its own compile as long as the handle
        // names a program.
        program = GlProgramUtil.createProgram(vertexSource, fragmentSource);
    }

    @Override
    public void deleteProgram() {
        GLES20.glDeleteProgram(program);
    }
}
