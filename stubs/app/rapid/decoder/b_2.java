/* Stand-in for the image decoder library this app calls as rapid.decoder.b_2 (not served): it decodes
   a file, optionally scaled to a given size, with the platform's BitmapFactory. */
package rapid.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class b_2 {
    private final String path;
    private int width, height;

    private b_2(String path) {
        this.path = path;
    }

    /** A decoder for the file at path. */
    public static b_2 a(String path) {
        return new b_2(path);
    }

    /** Scale the decoded image to width x height. */
    public b_2 a(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** Decodes the file; null when it cannot be read. */
    public Bitmap g() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || width <= 0 || height <= 0
                || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
