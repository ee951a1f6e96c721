/*
 * Runs the vignette shader over the quad that the renderer hands it. draw binds the shared
 * program, wires position and texture coordinates, and sets the centre, color and radius uniforms.
 * It then draws the two triangles and disables the arrays again. Because draw rebuilds the program
 * whenever the current context does not know it, the first draw works even before createProgram.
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

/**
 * Darkens the image towards its edges. The shader parameters are fixed in draw. Program and
 * sources are static and shared by all instances.
 */
public class VignetteFilter implements Filter {
    /**
     * 0 until created; shared, so deleteProgram on any instance removes it for all.
     */
    private static int program;
    private static ShaderLoader shaderLoader = new ShaderLoader();
    private static String vertexSource = null;
    private static String fragmentSource = null;
    /**
     * Static, so every instance reports the same name.
     */
    private static String name = "Vignette";
    /**
     * FilterEffect clears to this, opaque black, before each draw.
     */
    private static int backgroundColor = Color.BLACK;

    /**
     * Sources are read by the first instance only; the Context is not used after that.
     */
    public VignetteFilter(Context context) {
        if (vertexSource == null) {
            vertexSource = shaderLoader.readShader(context.getResources().openRawResource(R.raw.vshader_basic));
        }
        if (fragmentSource == null) {
            fragmentSource = shaderLoader.readShader(context.getResources().openRawResource(R.raw.fshader_vignette));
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
        // Handles are looked up on every draw, since the program can be rebuilt between draws.
        GLES20.glUseProgram(program);
        int positionHandle = GLES20.glGetAttribLocation(program, "position");
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        int texCoordHandle = GLES20.glGetAttribLocation(program, "inTexCoord");
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // The darkening centres on the middle of the image, starts at 0.3 of the texture from it
        // and reaches the full black at 0.75.
        int centerHandle = GLES20.glGetUniformLocation(program, "vignetteCenter");
        // In texture coordinates, so (0.5, 0.5) is the image's middle whatever its pixel size.
        GLES20.glUniform2fv(centerHandle, 1, new float[]{0.5f, 0.5f}, 0);
        int colorHandle = GLES20.glGetUniformLocation(program, "vignetteColor");
        GLES20.glUniform3fv(colorHandle, 1, new float[]{0.0f, 0.0f, 0.0f}, 0);
        int startHandle = GLES20.glGetUniformLocation(program, "vignetteStart");
        GLES20.glUniform1f(startHandle, 0.3f);
        int endHandle = GLES20.glGetUniformLocation(program, "vignetteEnd");
        GLES20.glUniform1f(endHandle, 0.75f);

        // Six indices, the quad's two triangles.
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, 6,
                GLES20.GL_UNSIGNED_SHORT, drawListBuffer
        );

        // Disabled so these arrays are not left enabled for the next program's draw.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void createProgram() {
        // Sets the program shared by all instances.
        program = GlProgramUtil.createProgram(vertexSource, fragmentSource);
    }

    @Override
    public void deleteProgram() {
        // Deletes the shared program; the next draw rebuilds it because glIsProgram then fails.
        GLES20.glDeleteProgram(program);
    }
}
