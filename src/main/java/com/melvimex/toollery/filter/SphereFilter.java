/*
 * Draws a textured quad through the basic vertex shader and the sphere fragment shader, setting
 * four uniforms to fixed values on every draw. Shader sources load once, on first construction,
 * into static fields. draw links the GL program whenever the stored id is not a live program, then
 * binds attributes, sets uniforms and draws two triangles. Since the program id is static,
 * deleteProgram on any instance affects all of them.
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

public class SphereFilter implements Filter {
    private static int program;
    private static ShaderLoader shaderLoader = new ShaderLoader();
    private static String vertexSource = null;
    private static String fragmentSource = null;
    private static String name = "Sphere";
    private static int backgroundColor = Color.BLACK;

    public SphereFilter(Context context) {
        if (vertexSource == null) {
            vertexSource = shaderLoader.readShader(context.getResources().openRawResource(R.raw.vshader_basic));
        }
        if (fragmentSource == null) {
            fragmentSource = shaderLoader.readShader(context.getResources().openRawResource(R.raw.fshader_sphere));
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
        GLES20.glUseProgram(program);
        int positionHandle = GLES20.glGetAttribLocation(program, "position");
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        int texCoordHandle = GLES20.glGetAttribLocation(program, "inTexCoord");
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // The four uniforms are constants: center (0.5, 0.5), radius 0.5, aRatio 1.00 and rIndex
        // 0.71. No method changes them.
        int centerHandle = GLES20.glGetUniformLocation(program, "center");
        // glUniform2fv reads one vec2, which is two floats from offset 0 of the new array.
        GLES20.glUniform2fv(centerHandle, 1, new float[]{0.5f, 0.5f}, 0);
        int radiusHandle = GLES20.glGetUniformLocation(program, "radius");
        GLES20.glUniform1f(radiusHandle, 0.5f);
        int aRatioHandle = GLES20.glGetUniformLocation(program, "aRatio");
        GLES20.glUniform1f(aRatioHandle, 1.00f);
        int rIndexHandle = GLES20.glGetUniformLocation(program, "rIndex");
        GLES20.glUniform1f(rIndexHandle, 0.71f);

        // Six unsigned-short indices form two triangles, so drawListBuffer needs at least six
        // entries.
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
        // Overwrites the shared id with a freshly linked program, used by every instance.
        program = GlProgramUtil.createProgram(vertexSource, fragmentSource);
    }

    @Override
    public void deleteProgram() {
        GLES20.glDeleteProgram(program);
    }
}
