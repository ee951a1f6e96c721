/*
 * Uploads the bitmap as one texture when a GL surface is created. At each frame it clears to the
 * filter's background color and hands the filter the quad's vertex, texture-coordinate and index
 * buffers to draw. The texture coordinates are fixed at construction from the orientation, and the
 * vertices change only through prepare(). The filter can be swapped between frames, and its
 * program is created again with each new surface.
 */
package com.melvimex.toollery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.melvimex.toollery.filter.Filter;
import com.melvimex.toollery.filter.OriginalFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a bitmap through a filter on one quad that fills the viewport. The preview's GLSurfaceView
 * runs it, and so do the thumbnails and the save through PixelBuffer. The viewport must have the
 * image's shown size: for EXIF orientations 5 to 8 the stored width and height swapped.
 */
public class FilterEffect implements GLSurfaceView.Renderer {
    // Corners of the quad as shown: top left, bottom left, bottom right, top right.
    private static final float[] VERTICES = {
            -1.0f, 1.0f, 0.0f,
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            1.0f, 1.0f, 0.0f
    };
    // Two triangles sharing the top left and bottom right corners.
    private static final short[] INDICES = {0, 1, 2, 0, 2, 3};

    /**
     * Read only in onSurfaceCreated, so it must still be set whenever a surface is created.
     */
    private Bitmap bitmap;
    private Filter filter;
    /**
     * A copy, because prepare() negates its y values in place; flipping VERTICES itself would flip
     * every later FilterEffect too.
     */
    private float[] vertices = VERTICES.clone();
    /**
     * Texture name filled by glGenTextures in onSurfaceCreated; it holds 0 until then.
     */
    private int[] textures = new int[1];

    /**
     * Direct, native-order buffers, because GL reads them from outside the Java heap; each is left
     * at position 0, where the draw call starts reading.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private ShortBuffer indexBuffer;

    public FilterEffect(Context context, Bitmap bitmap, int orientation) {
        // With no filter given, the image is drawn through an OriginalFilter.
        this(context, bitmap, orientation, new OriginalFilter(context));
    }

    public FilterEffect(Context context, Bitmap bitmap, int orientation, Filter filter) {
        this.bitmap = bitmap;
        this.filter = filter;

        vertexBuffer = makeFloatBuffer(vertices);
        texCoordBuffer = makeFloatBuffer(textureCoordinates(orientation));
        // Two bytes per short index, so the six indices take 12 bytes.
        indexBuffer = ByteBuffer.allocateDirect(INDICES.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(INDICES);
        // put moves the position to the end; without this reset the draw would read past the data.
        indexBuffer.position(0);
    }

    /**
     * Readies the effect for an off-screen PixelBuffer, which reads the rows from the bottom up:
     * the quad is turned upside down so that the rows read come out upright. Call it before the
     * renderer is set.
     */
    public void prepare() {
        // Starts at index 1 and steps by 3, so it touches only the y of each corner: indices 1, 4,
        // 7 and 10. A second call flips the quad back.
        for (int i = 1; i < vertices.length; i += 3) {
            vertices[i] = -vertices[i];
        }
        // A fresh buffer is needed because vertexBuffer holds its own copy of the old values.
        vertexBuffer = makeFloatBuffer(vertices);
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * Takes effect at the next frame. ImageFilterView calls it on the GL thread.
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Drops the bitmap; the texture goes with the GL context that holds it.
     */
    public void release() {
        bitmap = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context holds no texture or program yet, so both are made here.
        GLES20.glGenTextures(1, textures, 0);
        // Bound first, so the parameter and upload calls below act on this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Sizes that are not powers of two need clamping in OpenGL ES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The bitmap's first row becomes the texture's row t = 0.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // The filter's program must belong to this context; ToneFilter and VignetteFilter also
        // rebuild theirs in draw when glIsProgram reports it gone.
        filter.createProgram();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The quad spans -1..1, so it always fills whatever size the surface gets; the aspect
        // follows the surface, not the bitmap.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Color ints pack 0..255 channels, and dividing by 255 gives GL's 0..1, so Color.BLACK
        // clears to 0, 0, 0, 1.
        int color = filter.getBackgroundColor();
        GLES20.glClearColor(Color.red(color) / 255.0f, Color.green(color) / 255.0f,
                Color.blue(color) / 255.0f, Color.alpha(color) / 255.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The filters sample the image from texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // The filter binds its own program and attributes and issues the draw from these buffers.
        filter.draw(vertexBuffer, texCoordBuffer, indexBuffer);
    }

    private static FloatBuffer makeFloatBuffer(float[] values) {
        // Four bytes per float: the eight texture floats take 32 bytes, the twelve vertex floats
        // 48.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    /**
     * Texture coordinates (s, t) of the quad's corners, in the order of VERTICES, that show the
     * stored image upright for its EXIF orientation; t runs down the stored rows. For 6 (to be
     * turned 90 degrees clockwise) the shown top left corner is the stored bottom left one. 0 (no
     * tag) and unknown values draw the image as stored.
     */
    static float[] textureCoordinates(int orientation) {
        // Each pair is the (s, t) of one corner in turn; for 3 the shown top left takes (1, 1),
        // the stored bottom right.
        switch (orientation) {
            case 2:     // mirrored left to right
                // The shown left column samples s = 1, the stored right edge, while the rows keep
                // their order.
                return new float[] {1, 0, 1, 1, 0, 1, 0, 0};
            case 3:     // turned 180 degrees
                return new float[] {1, 1, 1, 0, 0, 0, 0, 1};
            case 4:     // mirrored top to bottom
                return new float[] {0, 1, 0, 0, 1, 0, 1, 1};
            case 5:     // mirrored along the top left to bottom right diagonal
                return new float[] {0, 0, 1, 0, 1, 1, 0, 1};
            case 6:     // to be turned 90 degrees clockwise
                return new float[] {0, 1, 1, 1, 1, 0, 0, 0};
            case 7:     // mirrored along the top right to bottom left diagonal
                return new float[] {1, 1, 0, 1, 0, 0, 1, 0};
            case 8:     // to be turned 90 degrees counterclockwise
                // Here the shown top left takes (1, 0), the stored top right corner.
                return new float[] {1, 0, 0, 0, 0, 1, 1, 1};
            default:    // 1: as stored
                // Each corner samples its own stored corner: top left (0, 0), bottom left (0, 1).
                return new float[] {0, 0, 0, 1, 1, 1, 1, 0};
        }
    }
}
