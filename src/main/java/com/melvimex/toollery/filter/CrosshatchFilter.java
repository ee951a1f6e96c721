/*
 * Draws two textured triangles from six indices through a crosshatch shader pair. Its line spacing
 * and line width are computed from the pixel area given to setSize. The size, program handle and
 * sources are static and shared by every instance. The constructor loads the sources once, and
 * draw builds the program itself when the stored handle is not a live program, so createProgram is
 * optional before the first frame.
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

public class CrosshatchFilter implements Filter {

    private static ShaderLoader loader = new ShaderLoader();

    private static int program;
    private static int width, height;

    private static String vertexSource = null;
    private static String fragmentSource = null;

    private static String filterName = "Crosshatch";
    private static int backgroundColor = Color.BLACK;

    public CrosshatchFilter(final Context c) {
        if (vertexSource == null)  // the vertex source has not been loaded yet
            vertexSource = loader.readShader(c.getResources().openRawResource(R.raw.vshader_basic));
        if (fragmentSource == null)
            fragmentSource = loader.readShader(c.getResources().openRawResource(R.raw.fshader_crosshatch));
    }

    /**
     * Values land in static fields, so a later call from any instance changes what every instance
     * draws with.
     */
    public CrosshatchFilter setSize(int w, int h) {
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

        // crosshatch spacing
        int chSpaceHandle = GLES20.glGetUniformLocation(program, "chSpace");
        // The area is an int product: 1080 by 1920 gives 2,073,600, so chSpace is about 0.00145. A
        // zero size divides by zero and gives Infinity, and sizes whose product passes
        // Integer.MAX_VALUE wrap around before the float division.
        GLES20.glUniform1f(chSpaceHandle, 3000f / (width * height));

        int lWidthHandle = GLES20.glGetUniformLocation(program, "lWidth");
        // This is always one tenth of chSpace, about 0.000145 for the same 1080 by 1920 target.
        GLES20.glUniform1f(lWidthHandle, 300f / (width * height));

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
