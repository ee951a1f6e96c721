/*
 * Renders two textured triangles from six indices with a shader pair read once from raw resources,
 * and passes a step offset taken from the size given to setSize. Every field is static, so all
 * instances share one program handle, one pair of sources and one size. The constructor fills the
 * sources, and setSize should run before draw so the offset is finite. draw compiles the program
 * itself whenever the stored handle does not name a live program.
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

public class BeautyFilter implements Filter {

    private static ShaderLoader loader = new ShaderLoader();

    /**
     * Starts at 0, which glIsProgram rejects, so the first draw builds the program even if
     * createProgram was never called.
     */
    private static int program;
    private static int width, height;

    private static String vertexSource = null;
    private static String fragmentSource = null;

    private static String filterName = "Beauty";
    private static int backgroundColor = Color.BLACK;

    public BeautyFilter(final Context c) {
        if (vertexSource == null) {  // the vertex source has not been loaded yet
            // load the vertex source
            vertexSource = loader.readShader(c.getResources().openRawResource(R.raw.vshader_basic));
        }
        if (fragmentSource == null) {
            fragmentSource = loader.readShader(c.getResources().openRawResource(R.raw.fshader_beauty));
        }
    }

    /**
     * Sets the size shared by all instances and returns this, so the call can be chained onto the
     * constructor.
     */
    public BeautyFilter setSize(int w, int h) {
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
        if (!GLES20.glIsProgram(program)) {
            program = GlProgramUtil.createProgram(vertexSource, fragmentSource);
        }
        GLES20.glUseProgram(program);

        // vertex position
        int vertexHandle = GLES20.glGetAttribLocation(program, "position");
        GLES20.glVertexAttribPointer(vertexHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(vertexHandle);

        // vertex texture coordinate
        int texCoordHandle = GLES20.glGetAttribLocation(program, "inTexCoord");
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // stepOffset
        int stepOffsetHandle = GLES20.glGetUniformLocation(program, "stepOffset");
        float[] stepOffsetArr = new float[2];
        // For a width of 1080 this is 2/1080, about 0.00185. A width of 0, the default before any
        // setSize call, yields Infinity because float division does not throw.
        stepOffsetArr[0] = 2.0f / width;
        stepOffsetArr[1] = 2.0f / height;
        GLES20.glUniform2fv(stepOffsetHandle, 1, FloatBuffer.wrap(stepOffsetArr));

        // render the indexed triangles
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        // Disabling the arrays after the draw stops the next program from reading these buffers
        // through stale attribute slots.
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
