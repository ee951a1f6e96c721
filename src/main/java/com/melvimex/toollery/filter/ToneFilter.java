/*
 * Draws the image through the tone shader with the settings' brightness, contrast and saturation.
 * By curveMode it adds either three tints and a vignette strength (1) or the four curves sent as a
 * 256-texel table on unit 1 (2). The running renderer hands it the quad's buffers, and it rebuilds
 * the shared program when the context has lost it. Curves are turned into the table on every
 * curve-mode draw, so edits to the settings need no update call.
 */
package com.melvimex.toollery.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.melvimex.toollery.FilterActivity;
import com.melvimex.toollery.R;
import com.melvimex.toollery.ToneCurveRenderer;
import com.melvimex.toollery.util.GlProgramUtil;
import com.melvimex.toollery.util.ShaderLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * A tone made of FilterActivity.ToneParams. The settings object is kept, not copied, so changes
 * written into it show at the next draw. Program, curve texture and shader sources are static and
 * shared by all instances; name and color belong to each one.
 */
public class ToneFilter implements Filter {
    /**
     * One program name for all instances, whichever of them created it.
     */
    private static int program;
    /**
     * Starts at 0, which glIsTexture reports as no texture, so the first curve draw makes one.
     */
    private static int curveTexture;
    private static ShaderLoader shaderLoader = new ShaderLoader();
    private static String vertexSource = null;
    private static String fragmentSource = null;

    private final FilterActivity.ToneParams settings;
    private String name;
    /**
     * 0 until setColor is called.
     */
    private int color;

    /**
     * Only the first instance reads the sources; later ones do not use the Context.
     */
    public ToneFilter(Context context, FilterActivity.ToneParams settings) {
        this.settings = settings;
        if (vertexSource == null) {
            vertexSource = shaderLoader.readShader(context.getResources().openRawResource(R.raw.vshader_basic));
        }
        if (fragmentSource == null) {
            fragmentSource = shaderLoader.readShader(context.getResources().openRawResource(R.raw.fshader_tone));
        }
    }

    public FilterActivity.ToneParams getSettings() {
        return settings;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The color of the strip under the name on the filter's button.
     */
    public void setColor(int color) {
        this.color = color;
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
        // Handles are looked up on each draw, as the program may have been rebuilt.
        int positionHandle = GLES20.glGetAttribLocation(program, "position");
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        int texCoordHandle = GLES20.glGetAttribLocation(program, "inTexCoord");
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // The adjustments run from -100 to 100 and reach the shader as -1 to 1.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "brightness"), settings.brightness / 100.0f);
        // Example: brightness -50 is sent as -0.5.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "contrast"), settings.contrast / 100.0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "saturation"), settings.saturation / 100.0f);
        // Sent in every mode so the shader can choose; the mode-specific uniforms below are set
        // only for modes 1 and 2.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "curveMode"), settings.curveMode);

        if (settings.curveMode == 1) {
            // Tints are already 0 to 1; the vignette strength of 0 to 100 is sent as 0 to 1.
            GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "shadowTint"), 1, settings.shadowTint, 0);
            GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "highlightTint"), 1, settings.highlightTint, 0);
            GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "midTint"), 1, settings.midTint, 0);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "vignette"), settings.vignette / 100.0f);
        } else if (settings.curveMode == 2) {
            // The curves go to texture unit 1 as one 256 x 1 lookup table, uploaded on every draw
            // because intensity scrolling moves the curve points.
            if (!GLES20.glIsTexture(curveTexture)) {
                // curveTexture names no texture at first or after the context is lost, so a new
                // one is made.
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                curveTexture = textures[0];
            }
            // Unit 1 is made active before binding, so unit 0 keeps the image texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curveTexture);
            // Nearest sampling reads each level's own texel, never a blend of two neighbouring
            // levels.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Replaces the whole 256 x 1 level 0 image each time.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, makeCurveTable());
            // 1 is the unit number, matching the unit made active above.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "curveTexture"), 1);
        }

        // Six indices, the quad's two triangles.
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, 6,
                GLES20.GL_UNSIGNED_SHORT, drawListBuffer
        );

        // Disabled so these arrays are not left enabled for the next program's draw, and unit 0
        // made active again for the next image texture.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * The four curves as lookup tables, one texel per input level: red, green and blue curves in
     * r, g and b, the curve for all channels in a.
     */
    private ByteBuffer makeCurveTable() {
        // Each list holds 256 offsets, one per input level.
        ArrayList<Float> red = ToneCurveRenderer.buildCurveOffsets(settings.redCurve);
        ArrayList<Float> green = ToneCurveRenderer.buildCurveOffsets(settings.greenCurve);
        ArrayList<Float> blue = ToneCurveRenderer.buildCurveOffsets(settings.blueCurve);
        ArrayList<Float> rgb = ToneCurveRenderer.buildCurveOffsets(settings.rgbCurve);

        // 256 texels of four bytes; the relative puts advance four bytes per level, in r, g, b, a
        // order.
        ByteBuffer table = ByteBuffer.allocateDirect(256 * 4).order(ByteOrder.nativeOrder());
        for (int level = 0; level < 256; level++) {
            table.put(curveLevel(level, red.get(level)));
            table.put(curveLevel(level, green.get(level)));
            table.put(curveLevel(level, blue.get(level)));
            table.put(curveLevel(level, rgb.get(level)));
        }
        // Back to 0, since the puts left the position at the end, where GL would find nothing to
        // read.
        table.position(0);
        return table;
    }

    // The output level of a curve: the input level moved by the curve's offset, kept in 0 to 255.
    private static byte curveLevel(int level, float offset) {
        // Example: level 100 with offset 27.6 rounds to 128 and is stored as byte -128, which GL
        // reads as 128.
        int value = Math.round(level + offset);
        return (byte) Math.max(0, Math.min(255, value));
    }

    /**
     * The strip color given by setColor.
     */
    @Override
    public int getBackgroundColor() {
        return color;
    }

    @Override
    public void createProgram() {
        // Replaces the program name shared by every instance.
        program = GlProgramUtil.createProgram(vertexSource, fragmentSource);
    }

    @Override
    public void deleteProgram() {
        // Deletes the program of all instances; the next draw of any of them sees glIsProgram fail
        // and rebuilds it.
        GLES20.glDeleteProgram(program);
    }
}
