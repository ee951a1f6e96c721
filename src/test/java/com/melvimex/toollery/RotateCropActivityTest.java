/*
 * Robolectric tests drive the rotate and crop screen the way the gallery starts it. Each test
 * writes a JPEG under the emulated DCIM/Camera folder and launches the activity with an intent
 * that carries the item path, date taken, pixel limit step, JPEG quality and target folder. It
 * then turns the main looper in real time until the uCrop view has loaded. Taps, drags and back
 * presses go through the real views, and results are read back from the written files, the shadow
 * content resolver's insert and delete records, the latest toast and the activity result. The
 * helpers rely on one order: start, then interact, then settle or save, before asserting.
 */
package com.melvimex.toollery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RotateCropActivityTest {
    /**
     * DCIM folder of the emulated external storage; source images are written under its Camera
     * subfolder and edited copies are looked for under the folder named by the target-folder
     * extra.
     */
    private File dcim;

    @Before
    public void setUp() throws Exception {
        // A 1080x1920 screen lets uCrop load the test images at full size.
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp");
        dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
    }

    // The MediaStore rows the screen inserted.
    private static List<ContentValues> rows(Activity activity) {
        List<ContentValues> rows = new ArrayList<>();
        // Each insert statement recorded by the shadow resolver gives one row, in the order the
        // screen made them, so index 0 is the first save and index 1 the second.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(activity.getContentResolver()).getInsertStatements()) {
            rows.add(insert.getContentValues());
        }
        return rows;
    }

    /**
     * Writes a JPEG of the given size into DCIM/Camera, creating the folder if needed; the yellow
     * circle of radius h/3 on blue keeps the image from being one flat colour, e.g. 1600x1200 gets
     * a circle of radius 400 at its centre.
     */
    private File jpeg(String name, int w, int h) throws Exception {
        File file = new File(dcim, "Camera/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(w / 2f, h / 2f, h / 3f, paint);
        // try-with-resources closes the stream, so the file is complete before the activity reads
        // it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Idles the main looper and sleeps 10 ms per round, for at most 1000 rounds (about 10
     * seconds); it returns without failing if the condition never holds, so callers assert
     * afterwards. The real sleeps give uCrop's background work time to post its results.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last idle runs whatever the final round's background work posted after the condition
        // turned true.
        ShadowLooper.idleMainLooper();
    }

    /** Lets uCrop's 500 ms wrap animation finish. */
    private static void settle() throws InterruptedException {
        // A 600 ms wall-clock wait leaves 100 ms of margin over the animation while waitUntil
        // keeps the looper turning.
        long end = System.currentTimeMillis() + 600;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Starts the editor as the gallery does and waits for the image to load. */
    private RotateCropActivity start(Uri data, File item, int mpl, String folder) throws Exception {
        // The extras carry the item path, a date taken of 1234 that later shows up in the inserted
        // MediaStore row, the pixel limit step, quality 100 and, if given, the target folder name
        // under DCIM.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RotateCropActivity.class).setData(data)
                .putExtra("itemPath", item.getPath()).putExtra("image_datetaken", 1234L)
                .putExtra("settings_mpl", mpl).putExtra("settings_jpeg_quality", 100);
        // With a null folder the extra is left out and the screen falls back to its default
        // folder, as outputNameTakesNextFreeCounterInDefaultFolder checks.
        if (folder != null) intent.putExtra("settings_target_folder", folder);
        // visible() attaches the window so the views are laid out and isShown reflects what the
        // user would see.
        RotateCropActivity activity = Robolectric.buildActivity(RotateCropActivity.class, intent).setup().visible().get();
        View crop = activity.findViewById(R.id.ucrop);
        // Either condition ends the wait: a loaded image makes the crop view visible, while an
        // unreadable or missing image makes the activity finish, and each test then asserts which
        // of the two happened.
        waitUntil(() -> crop.getVisibility() == View.VISIBLE || activity.isFinishing());
        return activity;
    }

    /**
     * Shorthand for the usual case: a file URI and the Edited folder, so saves land in
     * DCIM/Edited.
     */
    private RotateCropActivity start(File image, int mpl) throws Exception {
        return start(Uri.fromFile(image), image, mpl, "Edited");
    }

    private static GestureCropImageView cropImage(Activity a) {
        return ((UCropView) a.findViewById(R.id.ucrop)).getCropImageView();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.actionbar_rotate_crop)).getText().toString();
    }

    /**
     * Every click is followed by settle, so uCrop's rotate, scale or frame animation has ended
     * before the next assertion reads angles, scales or the crop rectangle.
     */
    private static void click(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        settle();
    }

    /**
     * Sends down, a single move straight to the end point and up, 10 ms apart with one shared down
     * time, so the view sees the whole distance in one step; callers must settle on their own.
     */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Taps Save then OK and waits until a crop callback brings the save menu back and the source is reloaded and shown. */
    private static void save(Activity a) throws InterruptedException {
        // The first tap opens the save menu; OK is then clicked without settling, so the next line
        // can see the menu hidden while the crop is still running.
        click(a, R.id.button_rotate_crop_save);
        a.findViewById(R.id.button_rotate_crop_ok).performClick();
        // The save menu being gone right after OK shows that the save started.
        assertFalse(a.findViewById(R.id.layout_rotate_crop_save).isShown());
        // Both views visible at once marks the end: the crop callback has shown the menu again and
        // the source image has been reloaded into the crop view.
        waitUntil(() -> a.findViewById(R.id.layout_rotate_crop_save).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.ucrop).getVisibility() == View.VISIBLE);
    }

    /**
     * Reads the message from the app's custom toast layout of the most recent toast.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text)).getText().toString();
    }

    /**
     * inJustDecodeBounds decodes only the header, so width, height and MIME type are read without
     * allocating pixels.
     */
    private static BitmapFactory.Options size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    @Test
    public void loadsImageIntoCropViewAndClosesWhenLoadingFails() throws Exception {
        // Step 0 limits saved images, but loading keeps the full 1600x1200, as the drawable's
        // intrinsic size shows.
        RotateCropActivity activity = start(jpeg("IMG.jpg", 1600, 1200), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ucrop).getVisibility());
        assertEquals(1600, cropImage(activity).getDrawable().getIntrinsicWidth());
        assertEquals(1200, cropImage(activity).getDrawable().getIntrinsicHeight());
        assertTrue(activity.findViewById(R.id.layout_rotate_crop_rotate).isShown());
        // uCrop reports the unrotated angle as -0.0.
        assertTrue(title(activity).matches("Rotate \\(-?0\\.0\u00B0\\)"));
        assertFalse(activity.isFinishing());

        // A text file with a .jpg name cannot be decoded, so the screen must close itself instead
        // of staying open with an empty crop view.
        File text = new File(dcim, "Camera/note.jpg");
        Files.write(text.toPath(), "not an image".getBytes());
        RotateCropActivity broken = start(Uri.fromFile(text), text, 0, "Edited");
        assertTrue(broken.isFinishing());
        // With no data URI at all the screen finishes as well, even though the item path is set.
        assertTrue(start(null, text, 0, "Edited").isFinishing());
    }

    @Test
    public void rotatesBy90ByWheelAndResets() throws Exception {
        RotateCropActivity activity = start(jpeg("IMG.jpg", 1600, 1200), 0);
        GestureCropImageView image = cropImage(activity);
        // The loaded image just fits the frame; the minimum scale lets it turn at any angle.
        float fitScale = image.getCurrentScale();
        assertTrue(image.getMinScale() < fitScale);
        // A quarter turn of a 4:3 image has to zoom in so that the turned image still covers the
        // 4:3 frame, hence the larger scale afterwards.
        click(activity, R.id.button_rotate_crop_perpendicular);
        assertEquals(90f, image.getCurrentAngle(), 0.01f);
        assertEquals("Rotate (90.0\u00B0)", title(activity));
        assertTrue(image.getCurrentScale() > fitScale);

        click(activity, R.id.button_rotate_crop_reset);
        assertEquals(0f, image.getCurrentAngle(), 0.01f);
        // Zoomed out to the minimum scale, then wrapped back around the frame.
        assertEquals(fitScale, image.getCurrentScale(), 0.001f * fitScale);
        assertTrue(title(activity).matches("Rotate \\(-?0\\.0\u00B0\\)"));

        // The wheel turns the image by the dragged distance over 42: 420 px to the left is 10°.
        drag(activity.findViewById(R.id.wheel_rotate_crop), 500, 20, 80, 20);
        // settle is needed here because drag does not wait on its own, unlike click.
        settle();
        assertEquals(10f, image.getCurrentAngle(), 0.01f);
        assertEquals("Rotate (10.0\u00B0)", title(activity));
    }

    @Test
    public void ratioButtonsToggleWithTitlesAndResizedFrameIsFree() throws Exception {
        RotateCropActivity activity = start(jpeg("IMG.jpg", 1600, 1200), 0);
        UCropView cropView = activity.findViewById(R.id.ucrop);
        // Switching to the crop menu replaces the rotate controls; the title starts at Original,
        // the 4:3 of the 1600x1200 source.
        click(activity, R.id.button_rotate_crop_crop);
        assertTrue(activity.findViewById(R.id.layout_rotate_crop_crop).isShown());
        assertFalse(activity.findViewById(R.id.layout_rotate_crop_rotate).isShown());
        assertEquals("Crop (Original)", title(activity));
        // Each button: the ratio of the first tap, then of the second tap (button text, title, frame).
        Object[][] taps = {
                {R.id.button_rotate_crop_ratio_one, "3:4", 3 / 4f, "4:3", 4 / 3f},
                {R.id.button_rotate_crop_ratio_three, "3:2", 3 / 2f, "2:3", 2 / 3f},
                {R.id.button_rotate_crop_ratio_four, "16:9", 16 / 9f, "9:16", 9 / 16f},
                {R.id.button_rotate_crop_ratio_two, "1:1", 1f, "1:1", 1f},
                {R.id.button_rotate_crop_ratio_original, "Original", 4 / 3f, "Original", 4 / 3f}};
        // tap[1 + 2*i] and tap[2 + 2*i] pick the label and ratio expected after the i-th tap; for
        // 1:1 and Original both taps give the same result, since those buttons have no second
        // orientation.
        for (Object[] tap : taps) {
            Button button = activity.findViewById((Integer) tap[0]);
            for (int i = 0; i < 2; i++) {
                click(activity, button.getId());
                RectF frame = cropView.getOverlayView().getCropViewRect();
                assertEquals(tap[1 + 2 * i], button.getText().toString());
                assertEquals("Crop (" + tap[1 + 2 * i] + ")", title(activity));
                // The frame ratio is width over height, so 3:4 expects 0.75 and 16:9 about 1.78,
                // within 0.01.
                assertEquals((Float) tap[2 + 2 * i], frame.width() / frame.height(), 0.01f);
            }
        }
        // The 3:4 toggle goes on from its last state.
        click(activity, R.id.button_rotate_crop_ratio_one);
        assertEquals("Crop (3:4)", title(activity));

        // A drag inside a 1:1 frame moves it and keeps the ratio.
        click(activity, R.id.button_rotate_crop_ratio_two);
        // Copied so the old position stays fixed while the drag changes the frame.
        RectF square = new RectF(cropView.getOverlayView().getCropViewRect());
        drag(cropView, square.centerX(), square.centerY(), square.centerX(), square.centerY() + 30);
        settle();
        // Moving the frame down by 30 px shifts its top by the same amount, within half a pixel,
        // while its width and height stay equal.
        assertEquals(square.top + 30, cropView.getOverlayView().getCropViewRect().top, 0.5f);
        assertEquals(square.width(), cropView.getOverlayView().getCropViewRect().height(), 0.5f);
        assertEquals("Crop (1:1)", title(activity));

        // Dragging the frame's bottom right corner makes the ratio free; a ratio button brings its ratio back.
        RectF frame = new RectF(cropView.getOverlayView().getCropViewRect());
        // Pulling the bottom right corner 200 px left and 100 px up shrinks the frame by exactly
        // that much: a square of side s becomes (s-200) x (s-100), no longer 1:1.
        drag(cropView, frame.right, frame.bottom, frame.right - 200, frame.bottom - 100);
        settle();
        RectF resized = cropView.getOverlayView().getCropViewRect();
        assertEquals("Crop (Free)", title(activity));
        assertEquals(frame.width() - 200, resized.width(), 1f);
        assertEquals(frame.height() - 100, resized.height(), 1f);
        // The image view's target ratio follows the freely resized frame, so a save would crop to
        // that shape.
        assertEquals(resized.width() / resized.height(), cropImage(activity).getTargetAspectRatio(), 0.001f);
        // The 3:4 button keeps its label through a free resize.
        assertEquals("3:4", ((Button) activity.findViewById(R.id.button_rotate_crop_ratio_one)).getText().toString());
        click(activity, R.id.button_rotate_crop_ratio_two);
        assertEquals("Crop (1:1)", title(activity));
    }

    @Test
    public void savesLimitedJpegToTargetFolderRegistersItAndNextSaveGoesToNewName() throws Exception {
        File image = jpeg("IMG.jpg", 1600, 1200);
        RotateCropActivity activity = start(image, 0);
        // The first save writes DCIM/Edited/IMG.jpg under the 1048576 pixel limit of step 0.
        save(activity);
        assertEquals("The image was saved.", toast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_rotate_crop).getVisibility());
        // The original 4:3 at 1048576 pixels: sqrt(P*4/3) x sqrt(P*3/4) = 1182 x 886.
        File saved = new File(dcim, "Edited/IMG.jpg");
        BitmapFactory.Options size = size(saved);
        assertEquals("image/jpeg", size.outMimeType);
        // A delta of 1 allows the size to be rounded either way.
        assertEquals(1182, size.outWidth, 1);
        assertEquals(886, size.outHeight, 1);
        // The product must stay within the limit: 1182 x 886 = 1047252, under 1048576.
        assertTrue(size.outWidth * size.outHeight <= 1048576);
        // Quality 100: every entry of the first quantization table is 1.
        byte[] bytes = Files.readAllBytes(saved.toPath());
        // Starts after the two-byte start-of-image marker and scans for the JPEG
        // define-quantization-table marker 0xFF 0xDB.
        int dqt = 2;
        while (!(bytes[dqt] == (byte) 0xFF && bytes[dqt + 1] == (byte) 0xDB)) dqt++;
        // Five bytes past the marker, after the two-byte segment length and one precision-and-id
        // byte, the 64 entries of the first table begin.
        for (int i = dqt + 5; i < dqt + 5 + 64; i++) assertEquals(1, bytes[i]);
        // Exactly one MediaStore row is expected, holding the saved path and the date taken passed
        // in the intent.
        assertEquals(1, rows(activity).size());
        assertEquals(saved.getPath(), rows(activity).get(0).getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals(1234L, (long) rows(activity).get(0).getAsLong(MediaStore.Images.ImageColumns.DATE_TAKEN));
        // Without overwrite the source file is left in place.
        assertTrue(image.exists());

        // The second save finds IMG.jpg taken and writes IMG_0.jpg, at the same size, since the
        // reloaded source is unchanged.
        save(activity);
        File next = new File(dcim, "Edited/IMG_0.jpg");
        assertEquals(1182, size(next).outWidth, 1);
        assertEquals(next.getPath(), rows(activity).get(1).getAsString(MediaStore.Images.ImageColumns.DATA));
    }

    @Test
    public void overwriteMovesCropOntoOriginal() throws Exception {
        File image = jpeg("IMG.jpg", 1600, 1200);
        RotateCropActivity activity = start(image, 0);
        click(activity, R.id.button_rotate_crop_crop);
        // 1:1 on a 1600x1200 image crops 1200x1200 = 1440000 pixels, over the 1048576 limit, so
        // the output is scaled to sqrt(1048576) = 1024 per side.
        click(activity, R.id.button_rotate_crop_ratio_two);
        click(activity, R.id.button_rotate_crop_save);
        ((CheckBox) activity.findViewById(R.id.check_rotate_crop_save)).setChecked(true);
        save(activity);
        assertEquals("The image was saved.", toast());
        // With overwrite ticked nothing is left in the target folder: the crop replaces the
        // original file.
        assertFalse(new File(dcim, "Edited/IMG.jpg").exists());
        assertEquals(1024, size(image).outWidth, 1);
        assertEquals(1024, size(image).outHeight, 1);
        // The original's entry is deleted by its file URI, and a new row is inserted under the
        // same path that keeps date taken 1234.
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().contains(Uri.fromFile(image)));
        assertEquals(image.getPath(), rows(activity).get(0).getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals(1234L, (long) rows(activity).get(0).getAsLong(MediaStore.Images.ImageColumns.DATE_TAKEN));

        // The overwritten image is shown at its own size, and the next save crops all of it to a new file.
        assertEquals(1024, cropImage(activity).getDrawable().getIntrinsicHeight(), 1);
        ((CheckBox) activity.findViewById(R.id.check_rotate_crop_save)).setChecked(false);
        // Unticking overwrite sends the next save back to the target folder; IMG.jpg is free
        // there, and the whole 1024x1024 image fits the 1:1 frame, so the size stays.
        save(activity);
        assertEquals("The image was saved.", toast());
        File next = new File(dcim, "Edited/IMG.jpg");
        assertEquals(1024, size(next).outWidth, 1);
        assertEquals(1024, size(next).outHeight, 1);
        assertEquals(next.getPath(), rows(activity).get(1).getAsString(MediaStore.Images.ImageColumns.DATA));
    }

    @Test
    public void failedSaveShowsToastAndAllowsAnotherTry() throws Exception {
        RotateCropActivity activity = start(jpeg("IMG.jpg", 1600, 1200), 0);
        File folder = new File(dcim, "Edited");
        // The target folder exists once the screen has started; deleting it makes the JPEG write
        // fail.
        assertTrue(folder.delete());
        save(activity);
        assertEquals("Saving failed.", toast());
        // The progress spinner is hidden again and no MediaStore row was inserted.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_rotate_crop).getVisibility());
        assertTrue(rows(activity).isEmpty());
        // Back still brings up the exit view, so the screen stays usable after the failure.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_exitview).getVisibility());
    }

    @Test
    public void backTogglesExitViewWhoseOkReturnsSavedUri() throws Exception {
        // Leaving without a save: back shows the exit view and OK finishes with RESULT_CANCELED.
        RotateCropActivity unsaved = start(jpeg("IMG.jpg", 1600, 1200), 0);
        unsaved.onBackPressed();
        unsaved.findViewById(R.id.button_exitview_ok).performClick();
        assertTrue(unsaved.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unsaved).getResultCode());

        RotateCropActivity activity = start(jpeg("IMG.jpg", 1600, 1200), 0);
        save(activity);
        View exit = activity.findViewById(R.id.layout_exitview);
        // Back toggles the exit view: the first press shows it, the second hides it, the third
        // shows it again for the Cancel check.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, exit.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, exit.getVisibility());
        activity.onBackPressed();
        activity.findViewById(R.id.button_exitview_cancel).performClick();
        assertEquals(View.GONE, exit.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        activity.findViewById(R.id.button_exitview_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // After a save, OK returns RESULT_OK with a content URI instead of the file URI, plus the
        // AdShown extra set to true.
        assertEquals("content://media/external/images/media/1", String.valueOf(result.getData()));
        assertTrue(result.getBooleanExtra("AdShown", false));
    }

    @Test
    public void outputNameTakesNextFreeCounterInDefaultFolder() throws Exception {
        File image = jpeg("IMG.jpg", 1600, 1200);
        File folder = new File(dcim, "Toollery");
        folder.mkdirs();
        // IMG.jpg and IMG_0.jpg already exist in the default folder, so the counter moves on to 1.
        assertTrue(new File(folder, "IMG.jpg").createNewFile());
        assertTrue(new File(folder, "IMG_0.jpg").createNewFile());
        // Passing a null folder leaves out the target-folder extra.
        RotateCropActivity activity = start(Uri.fromFile(image), image, 0, null);
        save(activity);
        assertEquals(new File(folder, "IMG_1.jpg").getPath(), rows(activity).get(0).getAsString(MediaStore.Images.ImageColumns.DATA));
        // Each later save takes the next free number, here IMG_2.jpg.
        save(activity);
        assertEquals(new File(folder, "IMG_2.jpg").getPath(), rows(activity).get(1).getAsString(MediaStore.Images.ImageColumns.DATA));
    }

    @Test
    public void maxPixelsSettingOneAllowsFourMegapixels() throws Exception {
        // 1:1 at 4*1024*1024 pixels: 2048 x 2048 out of a 2200 x 2200 crop.
        RotateCropActivity activity = start(jpeg("BIG.jpg", 2200, 2200), 1);
        save(activity);
        BitmapFactory.Options size = size(new File(dcim, "Edited/BIG.jpg"));
        // Both sides fall from 2200 to 2048, keeping the square shape.
        assertEquals(2048, size.outWidth, 1);
        assertEquals(2048, size.outHeight, 1);
    }
}
