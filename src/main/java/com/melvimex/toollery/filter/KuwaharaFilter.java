/*
 * Draws two textured triangles from six indices through a Kuwahara shader pair with a fixed
 * integer radius of 3. It keeps no size, since nothing it sets depends on dimensions. The program
 * handle and sources are static and shared by every instance, and they are loaded once in the
 * first constructor. draw compiles the program whenever the handle does not name a live program,
 * so either createProgram or the first draw can build it.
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

public class KuwaharaFilter implements Filter {
    private static ShaderLoader loader = new ShaderLoader();

    private static int program;

    private static String vertexSource = null;
    private static String fragmentSource = null;

    private static String filterName = "Kuwahara";
    private static int backgroundColor = Color.BLACK;

    public KuwaharaFilter(final Context c) {
        if (vertexSource == null)
            vertexSource = loader.readShader(c.getResources().openRawResource(R.raw.vshader_basic));
        if (fragmentSource == null)
            fragmentSource = loader.readShader(c.getResources().openRawResource(R.raw.fshader_kuwahara));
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

        // radius
        int radiusHandle = GLES20.glGetUniformLocation(program, "radius");
        // This is set with glUniform1i, so the shader's radius uniform must be int-typed; a float
        // uniform would reject the call with GL_INVALID_OPERATION.
        GLES20.glUniform1i(radiusHandle, 3);

        // render the indexed triangles
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        // Disabling the arrays afterwards leaves no attribute slot pointing at these buffers for
        // the next program.
        GLES20.glDisableVertexAttribArray(vertexHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void createProgram() {
        // Overwrites the handle shared by every instance of this class.
        program = GlProgramUtil.createProgram(vertexSource, fragmentSource);
    }

    @Override
    public void deleteProgram() {
        GLES20.glDeleteProgram(program);
    }
}
