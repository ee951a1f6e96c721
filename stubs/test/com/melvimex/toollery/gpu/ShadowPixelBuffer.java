/* Stand-in for the GPU: a Robolectric shadow of GPUImage's PixelBuffer, whose EGL surface cannot be made
   here. It hands the renderer its surface callbacks and a frame, and returns a bitmap of the buffer's
   size; the filtered pixels themselves are not computed. */
package com.melvimex.toollery.gpu;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import jp.co.cyberagent.android.gpuimage.PixelBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PixelBuffer.class)
public class ShadowPixelBuffer {
    private int width, height;
    private GLSurfaceView.Renderer renderer;

    @Implementation
    protected void __constructor__(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    @Implementation
    protected Bitmap getBitmap() {
        renderer.onDrawFrame(null);
        // Returns a blank bitmap of the buffer's size, whereas the real PixelBuffer reads the
        // rendered pixels back from its GL surface.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected void destroy() {
    }
}
