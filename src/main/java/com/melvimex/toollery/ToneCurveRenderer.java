/*
 * Uploads the bitmap and a 256-texel curve table as two textures when a surface is created. At
 * every frame it binds them to units 0 and 1, sends the tone settings as uniforms and draws one
 * quad with its own shader program. Curve points are turned into table bytes on the calling
 * thread. A flag under the table's lock then tells the GL thread to upload them again. The
 * constructor needs the settings' curves already filled, since it builds all four channels at
 * once.
 */
package com.melvimex.toollery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.melvimex.toollery.util.GlProgramUtil;
import com.melvimex.toollery.util.ShaderLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the bitmap with the edits of one ToneSettings object: brightness, contrast and saturation
 * always, the color balance tints when menuMode is 1 and the four curves when it is 2. The
 * settings are read at every frame, so the preview follows each change (and the defaults during a
 * compare) after a render request. The curves are the exception: they reach the frame through a
 * lookup table that only the constructor and the update*Curve methods rebuild.
 */
public class ToneCurveRenderer implements GLSurfaceView.Renderer {

    /**
     * One reader serves every renderer in the process.
     */
    private static ShaderLoader loader = new ShaderLoader();

    private static String vertexSource = null;
    private static String fragmentSource = null;

    /**
     * Corners in the order top left, bottom left, bottom right, top right, three floats each.
     */
    private static final float[] VERTICES = {
            -1.0f, 1.0f, 0.0f,
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            1.0f, 1.0f, 0.0f
    };
    /**
     * The bitmap as it is stored: its first row at t = 0 is drawn at the top.
     */
    private static final float[] TEX_COORDS = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
    };
    /**
     * Two triangles, 0-1-2 and 0-2-3, that share the top left to bottom right diagonal.
     */
    private static final short[] INDICES = {0, 1, 2, 0, 2, 3};

    private Bitmap bitmap;
    private ToneControlActivity.ToneSettings toneSettings;

    /**
     * Program name for the current context; it is 0 until onSurfaceCreated and is checked with
     * glIsProgram before each draw.
     */
    private int program;
    /**
     * [0] the image, [1] the curves: 256 x 1 RGBA texels, red, green and blue holding the curves of
     * those channels and alpha the curve of all three (the rgb curve).
     */
    private int[] textures = new int[2];

    /**
     * Direct buffers in native order, read by GL from position 0; texCoordBuffer is the one that
     * updateVertices overwrites.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private ShortBuffer indexBuffer;

    /**
     * Written on the UI thread by the update*Curve methods and sent to the GPU on the GL thread at
     * the next frame; both sides lock it.
     */
    private ByteBuffer curveTable;
    /**
     * Set by every table write and by each new surface, cleared after an upload; read and written
     * only while holding curveTable's lock.
     */
    private boolean curveTableChanged;

    public ToneCurveRenderer(Context context, Bitmap bitmap, ToneControlActivity.ToneSettings toneSettings) {
        // The sources are read once per process, like the filters' sources.
        if (vertexSource == null) {
            // The Context is needed only here; later instances skip the read.
            vertexSource = loader.readShader(context.getResources().openRawResource(R.raw.vshader_tone));
        }
        if (fragmentSource == null) {
            fragmentSource = loader.readShader(context.getResources().openRawResource(R.raw.fshader_tone_curve));
        }

        this.bitmap = bitmap;
        this.toneSettings = toneSettings;

        // Four bytes per float and two per short; each put is followed by position(0) so GL starts
        // at the first value.
        vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(VERTICES).position(0);
        texCoordBuffer = ByteBuffer.allocateDirect(TEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(TEX_COORDS).position(0);
        indexBuffer = ByteBuffer.allocateDirect(INDICES.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(INDICES).position(0);

        // A renderer made for a save never gets the update calls, so all four tables start from
        // the settings' current points.
        curveTable = ByteBuffer.allocateDirect(256 * 4);
        // Order does not matter: each call writes only its own byte of every texel, 0 red, 1
        // green, 2 blue, 3 rgb.
        updateRedCurve();
        updateGreenCurve();
        updateBlueCurve();
        updateMasterCurve();
    }

    /**
     * The natural cubic spline through points (x and y in 0..1, sorted by x), sampled at x = i / 255
     * for i = 0..255. Each value is (y - x) * 255 with y clamped to 0..1, so i + value is the
     * output level of input level i. Left of the first point and right of the last the curve keeps
     * their y. A straight diagonal gives all zeros.
     */
    public static ArrayList<Float> buildCurveOffsets(PointF[] points) {
        // Needs at least one point, since points[0] is read for every level. x must rise strictly,
        // because equal neighbouring x divide by zero and give infinite or NaN values. One point
        // gives a flat curve at its y.
        int n = points.length;
        // Second derivatives at the points, 0 at both ends (natural spline), by the tridiagonal
        // sweep.
        double[] secondDerivatives = new double[n];
        double[] u = new double[n];
        for (int i = 1; i < n - 1; i++) {
            // sig is where point i sits between its neighbours, from 0 to 1; it is 0.5 when they
            // are equally spaced.
            double sig = (points[i].x - points[i - 1].x) / (points[i + 1].x - points[i - 1].x);
            double p = sig * secondDerivatives[i - 1] + 2.0;
            // Forward elimination: secondDerivatives holds each row's factor for back substitution
            // and u its adjusted right side, each built from the previous row.
            secondDerivatives[i] = (sig - 1.0) / p;
            u[i] = (points[i + 1].y - points[i].y) / (points[i + 1].x - points[i].x)
                    - (points[i].y - points[i - 1].y) / (points[i].x - points[i - 1].x);
            u[i] = (6.0 * u[i] / (points[i + 1].x - points[i - 1].x) - sig * u[i - 1]) / p;
        }
        // Back substitution from the right; secondDerivatives[n - 1] stays 0, and so does [0],
        // since both its factor and u[0] were never set.
        for (int k = n - 2; k >= 0; k--) {
            secondDerivatives[k] = secondDerivatives[k] * secondDerivatives[k + 1] + u[k];
        }

        ArrayList<Float> offsets = new ArrayList<Float>(256);
        // segment only moves forward: x rises with i, so each search resumes where the last one
        // stopped.
        int segment = 0;
        for (int i = 0; i < 256; i++) {
            double x = i / 255.0;
            double y;
            if (x <= points[0].x) {
                y = points[0].y;
            } else if (x >= points[n - 1].x) {
                y = points[n - 1].y;
            } else {
                // Ends before the last point, since this branch has x below points[n - 1].x.
                while (x > points[segment + 1].x) {
                    segment++;
                }
                PointF low = points[segment];
                PointF high = points[segment + 1];
                double h = high.x - low.x;
                // a and b weight low and high: at x = low.x, a = 1 and b = 0, so y is exactly
                // low.y.
                double a = (high.x - x) / h;
                double b = (x - low.x) / h;
                // The straight part is written as low.y + b * (high.y - low.y), which gives x
                // exactly on the default diagonal.
                y = low.y + b * (high.y - low.y)
                        + ((a * a * a - a) * secondDerivatives[segment] + (b * b * b - b) * secondDerivatives[segment + 1]) * h * h / 6.0;
            }
            // A spline can overshoot between points; clamping keeps every output level within
            // 0..255.
            y = y < 0 ? 0 : (y > 1 ? 1 : y);
            // Example: points (0, 0.2) and (1, 1) give y = 0.2 at i = 0, so the offset there is
            // (0.2 - 0) * 255 = 51, and 0 at i = 255.
            offsets.add((float) ((y - x) * 255));
        }
        return offsets;
    }

    // Fills one channel of the curve table from points.
    private void updateCurve(PointF[] points, int channel) {
        // Built outside the lock, so the GL thread waits only for the byte writes.
        ArrayList<Float> offsets = buildCurveOffsets(points);
        synchronized (curveTable) {
            for (int i = 0; i < 256; i++) {
                // i + offset equals y * 255, which is 0..255 after rounding. Values over 127 wrap
                // negative in the byte with the same bits, so 200 is stored as -56 and GL reads
                // 200. Absolute put leaves the position unchanged.
                curveTable.put(i * 4 + channel, (byte) Math.round(i + offsets.get(i)));
            }
            // Set inside the same lock, so the upload that sees the flag also sees all 256 new
            // bytes.
            curveTableChanged = true;
        }
    }

    public void updateMasterCurve() {
        // Channel 3 is the alpha byte, which holds the curve for all three colors.
        updateCurve(toneSettings.rgbCurve, 3);
    }

    public void updateRedCurve() {
        updateCurve(toneSettings.redCurve, 0);
    }

    public void updateGreenCurve() {
        updateCurve(toneSettings.greenCurve, 1);
    }

    public void updateBlueCurve() {
        updateCurve(toneSettings.blueCurve, 2);
    }

    /**
     * Readies a render of a bitmap decoded as stored, for the off-screen save: the texture
     * coordinates turn it upright by the settings' EXIF orientation. The preview's bitmap comes
     * already upright and keeps the plain coordinates. Call before the renderer is given to the
     * PixelBuffer, which must be sized width/height swapped for orientations 5 to 8.
     */
    public void updateVertices() {
        // The same corners as the filter screen's FilterEffect.
        texCoordBuffer.put(FilterEffect.textureCoordinates(toneSettings.orientation)).position(0);
    }

    /**
     * Drops the bitmap. The program and textures go with the GL context when the view is
     * detached; a surface made after this gets no image.
     */
    public void release() {
        bitmap = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Made here for the new context; onDrawFrame builds it again if glIsProgram fails.
        program = GlProgramUtil.createProgram(vertexSource, fragmentSource);

        // Two names: [0] for the image, [1] for the curves.
        GLES20.glGenTextures(2, textures, 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Non-power-of-two sizes need clamping and no mipmaps in OpenGL ES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Without a bitmap the image texture gets no texels, but the curve texture and the flag
        // are still set up.
        if (bitmap != null) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }

        // Only parameters are set here; the curve texels are sent from onDrawFrame once the flag
        // is seen.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // A new context has no curve texel yet, so the table is sent at the next frame.
        synchronized (curveTable) {
            curveTableChanged = true;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The quad fills the surface whatever its size.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Cleared first so nothing of an earlier frame remains.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Rebuilds the program when it is not (or no longer) a program of the current context.
        if (!GLES20.glIsProgram(program)) {
            program = GlProgramUtil.createProgram(vertexSource, fragmentSource);
        }
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Sampler uniforms take the unit number, 0 here, not the texture name.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // Bound on unit 1 before the upload, since glTexImage2D writes to the texture bound on the
        // active unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
        synchronized (curveTable) {
            if (curveTableChanged) {
                // GL reads the buffer from its position; absolute puts never move it, and this
                // keeps the upload starting at texel 0.
                curveTable.position(0);
                // Done under the lock, so a UI-thread write cannot change bytes mid-upload; the
                // flag is cleared only after the data is sent.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, curveTable);
                curveTableChanged = false;
            }
        }
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "curveTexture"), 1);

        // brightness, contrast and saturation go from -100..100 to -1..1; the color balance
        // strength from 0..100 to 0..1, the tints stay 0..1 per component.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "brightness"), toneSettings.brightness / 100.0f);
        // Example: contrast 50 reaches the shader as 0.5, and -100 as -1.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "contrast"), toneSettings.contrast / 100.0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "saturation"), toneSettings.saturation / 100.0f);
        // 0 applies neither, 1 the color balance, 2 the curves.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "menuMode"), toneSettings.menuMode);
        // A colorBalance of 75 becomes 0.75.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "colorBalance"), toneSettings.colorBalance / 100.0f);
        // Each tint array is read as one vec3 starting at its index 0.
        GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "shadowsTint"), 1, toneSettings.shadowsRgb, 0);
        GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "midtonesTint"), 1, toneSettings.midtonesRgb, 0);
        GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "highlightsTint"), 1, toneSettings.highlightsRgb, 0);

        // Handles are looked up every frame, since the program can be rebuilt between frames.
        int positionHandle = GLES20.glGetAttribLocation(program, "position");
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        int texCoordHandle = GLES20.glGetAttribLocation(program, "inTexCoord");
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // Six indices, the quad's two triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDICES.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        // Disabled after the draw so these arrays are not left on for a later draw with another
        // program.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        // Unit 0 is left active for whatever binds a texture next.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}
