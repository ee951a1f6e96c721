/*
 * Draws a textured quad through the posterize fragment shader with a fixed colorLevels uniform.
 * The first construction reads the basic vertex shader and the posterize fragment shader into
 * static fields. draw links a program from them whenever the stored id is not a live GL program.
 * createProgram and deleteProgram act on the same static id, so they affect every instance.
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

public class PosterizeFilter implements Filter {
    private static int program;
    private static ShaderLoader shaderLoader = new ShaderLoader();
    private static String vertexSource = null;
    private static String fragmentSource = null;
    private static String name = "Posterize";
    private static int backgroundColor = Color.BLACK;

    public PosterizeFilter(Context context) {
        if (vertexSource == null) {
            vertexSource = shaderLoader.readShader(context.getResources().openRawResource(R.raw.vshader_basic));
        }
        if (fragmentSource == null) {
            fragmentSource = shaderLoader.readShader(context.getResources().openRawResource(R.raw.fshader_posterize));
        }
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
        // The program must be in use before the uniform is set, because glUniform1f applies to the
        // current program.
        GLES20.glUseProgram(program);
        int positionHandle = GLES20.glGetAttribLocation(program, "position");
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        int texCoordHandle = GLES20.glGetAttribLocation(program, "inTexCoord");
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        int colorLevelsHandle = GLES20.glGetUniformLocation(program, "colorLevels");
        // Sent as 10 on every draw. There is no setter for it.
        GLES20.glUniform1f(colorLevelsHandle, 10f);

        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, 6,
                GLES20.GL_UNSIGNED_SHORT, drawListBuffer
        );

        // Disabling the arrays after the draw keeps these attribute slots from staying enabled for
        // whatever draws next.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void createProgram() {
        // Links a new program and overwrites the stored id for all instances.
        program = GlProgramUtil.createProgram(vertexSource, fragmentSource);
    }

    @Override
    public void deleteProgram() {
        GLES20.glDeleteProgram(program);
    }
}
