/*
 * Drives FilterActivity through the same Intent the gallery sends. Each test writes a JPEG, and
 * sometimes a favorites file or tone presets, into emulated storage, then starts the activity and
 * waits until it reports ready. It then taps, long-presses, drags and saves through the activity's
 * views. Private fields such as ready, saved, savedUri and previewView are read or reset by
 * reflection. waitFor idles the main looper between polls so that background results posted to the
 * UI thread can land. The helpers are meant to run in order: start, select, then drag or
 * saveImage.
 */
package com.melvimex.toollery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvimex.toollery.filter.Filter;
import com.melvimex.toollery.filter.OriginalFilter;
import com.melvimex.toollery.filter.ToneFilter;
import com.melvimex.toollery.ui.FilterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {
    /**
     * Root for source images under DCIM/Camera and for the target folder names given in the
     * Intent, as the saved-path assertions show.
     */
    private final File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
    /**
     * The tests put settings_f.cfg and the tone preset folder here before the activity starts.
     */
    private final File filesDir = RuntimeEnvironment.getApplication().getFilesDir();

    // A JPEG of w x h stored pixels under DCIM/Camera with a few EXIF tags.
    private File jpeg(String name, int w, int h, int orientation) throws Exception {
        File file = new File(dcim, "Camera/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // One solid color; tests only check sizes, names and EXIF tags, never pixel values.
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Stored as the EXIF number; other tests pass 6 or 3 here to check that saving writes 1.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.setAttribute(ExifInterface.TAG_ARTIST, "Tester");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:01:02 03:04:05");
        // Rewrites the file in place, so the returned file already carries the tags.
        exif.saveAttributes();
        return file;
    }

    // Started the way the gallery starts it; returns once the image is shown and the tone row filled.
    private FilterActivity start(File image, int mpl, String folder) throws InterruptedException {
        // setup() runs the activity through create, start and resume before the wait begins.
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class, intent(image, mpl, folder)).setup().get();
        // Loading and thumbnail rendering finish asynchronously, so both the ready flag and a
        // fully drawn tone row are polled.
        waitFor(() -> ready(activity) && shown(row(activity, R.id.layout_filter_tone)));
        return activity;
    }

    /**
     * The extras the activity reads; mpl goes under settings_mpl, and the folder is a name under
     * DCIM.
     */
    private static Intent intent(File image, int mpl, String folder) {
        return new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class)
                .setData(Uri.fromFile(image))
                .putExtra("itemPath", image.getPath())
                .putExtra("image_datetaken", 1234L)
                .putExtra("settings_mpl", mpl)
                .putExtra("settings_jpeg_quality", 80)
                .putExtra("settings_target_folder", folder);
    }

    private FilterActivity start() throws Exception {
        // A small 60 x 40 upright image, saved to DCIM/Toollery by default.
        return start(jpeg("IMG_1.jpg", 60, 40, 1), 0, "Toollery");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 4000 rounds of 5 ms sleep plus looper work before the final assert fails the
        // test.
        for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
            // Runs everything posted to the main thread, which is where background work delivers
            // its results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean ready(FilterActivity activity) {
        return ReflectionHelpers.getField(activity, "ready");
    }

    private static LinearLayout row(Activity activity, int id) {
        return activity.findViewById(id);
    }

    // Every button of the row shows its thumbnail.
    private static boolean shown(LinearLayout row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            FilterButton button = (FilterButton) row.getChildAt(i);
            // A button counts only once it is visible and holds a BitmapDrawable, meaning its
            // thumbnail has been set.
            if (button.getVisibility() != View.VISIBLE || !(button.getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
        }
        // An empty row does not count as shown, so waitFor keeps polling until buttons exist.
        return row.getChildCount() > 0;
    }

    private static FilterButton button(LinearLayout row, String name) {
        for (int i = 0; i < row.getChildCount(); i++) {
            FilterButton button = (FilterButton) row.getChildAt(i);
            if (button.getFilter().getName().equals(name)) {
                return button;
            }
        }
        // Null when no button in the row has that filter name; callers then fail on their first
        // use of it.
        return null;
    }

    private static Filter preview(FilterActivity activity) {
        // The preview view's current filter tells which filter is applied at that moment.
        ImageFilterView view = ReflectionHelpers.getField(activity, "previewView");
        return view.getFilter();
    }

    private static FilterActivity.ToneParams select(FilterActivity activity, int rowId, String name) throws InterruptedException {
        FilterButton button = button(row(activity, rowId), name);
        button.performClick();
        // Compares identity, so the preview must hold this button's own Filter object, not just
        // one with the same name.
        waitFor(() -> ready(activity) && preview(activity) == button.getFilter());
        // Returns the live settings object of a tone filter, so later drags can be observed
        // through it; null for other filters such as Vignette.
        return button.getFilter() instanceof ToneFilter ? ((ToneFilter) button.getFilter()).getSettings() : null;
    }

    // A vertical drag on the image by dy pixels (positive: downwards), in moves of 10 pixels.
    private static void drag(FilterActivity activity, float dy) {
        View layout = activity.findViewById(R.id.layout_filter_image);
        long t = SystemClock.uptimeMillis();
        // y 5000 only sets a base point; every later event is offset from it.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5000, 0));
        // For dy 400 this sends 40 moves of 10 px; when |dy| is below 10, no move is sent at all.
        for (int i = 1; i <= Math.abs(dy) / 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 50, 5000 + Math.signum(dy) * 10 * i, 0));
        }
        // The up event lands at exactly 5000 + dy, even when dy is not a multiple of 10.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 50, 5000 + dy, 0));
    }

    private static String toastText() {
        // The activity shows a custom toast view, so the text is read from that view's text field.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text))
                .getText().toString();
    }

    private static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_simple_message_ok).performClick();
        // Clears the recorded latest dialog, so the next getLatestDialog call can only see a newer
        // dialog.
        ShadowDialog.reset();
    }

    private static void saveImage(FilterActivity activity, boolean overwrite) throws InterruptedException {
        // Opens the save panel; the check box chooses overwrite and OK starts the save.
        activity.findViewById(R.id.button_filter_save).performClick();
        ((CheckBox) activity.findViewById(R.id.check_filter_save)).setChecked(overwrite);
        activity.findViewById(R.id.button_filter_ok).performClick();
        // Reset after OK is clicked, so the wait depends on the save finishing later through the
        // looper; this also lets a second save in one test be told apart from the first.
        ReflectionHelpers.setField(activity, "saved", false);
        waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "saved") && ready(activity));
    }

    @Test
    public void rowsFillWithThumbnails() throws Exception {
        // Two favorites, written as pairs of a number line and a filter name line.
        Files.write(new File(filesDir, "settings_f.cfg").toPath(), "2\nVignette\n1\nAB03\n".getBytes());
        FilterActivity activity = start();
        LinearLayout tones = row(activity, R.id.layout_filter_tone);
        // 25 tone filters, with Original always first.
        assertEquals(25, tones.getChildCount());
        assertEquals("Original", ((FilterButton) tones.getChildAt(0)).getFilter().getName());
        // Thumbnails are square at the button height, whatever the 60 x 40 source is.
        Bitmap thumb = ((BitmapDrawable) ((FilterButton) tones.getChildAt(3)).getDrawable()).getBitmap();
        int size = activity.getResources().getDimensionPixelSize(R.dimen.filter_image_button_height);
        assertEquals(size, thumb.getWidth());
        assertEquals(size, thumb.getHeight());

        activity.findViewById(R.id.button_filter_scene).performClick();
        waitFor(() -> shown(row(activity, R.id.layout_filter_scene)));
        // 16 scene filters, loaded only when the scene row is opened.
        assertEquals(16, row(activity, R.id.layout_filter_scene).getChildCount());
        assertNotNull(button(row(activity, R.id.layout_filter_scene), "Vignette"));

        activity.findViewById(R.id.button_filter_favorite).performClick();
        waitFor(() -> shown(row(activity, R.id.layout_filter_favorite)));
        // Both entries from the settings file appear in the favorites row.
        assertEquals(2, row(activity, R.id.layout_filter_favorite).getChildCount());
    }

    @Test
    public void portraitPreviewKeepsItsAspectWithTheRowOpen() throws Exception {
        // A 480 x 640 portrait image with orientation 1, so no rotation is applied.
        FilterActivity activity = start(jpeg("P.jpg", 480, 640, 1), 0, "Toollery");
        shadowOf(Looper.getMainLooper()).idle();
        View preview = ReflectionHelpers.getField(activity, "previewView");
        // 480 / 640 = 0.75, and the preview keeps this ratio to within 0.01 while the tone row
        // takes up space.
        assertEquals(0.75f, (float) preview.getWidth() / preview.getHeight(), 0.01f);
    }

    @Test
    public void tapSelectsFilterAndScreenIsReadyAgain() throws Exception {
        FilterActivity activity = start();
        // Before any tap the preview uses Original.
        assertTrue(preview(activity) instanceof OriginalFilter);
        select(activity, R.id.layout_filter_tone, "AB04");
        activity.findViewById(R.id.button_filter_scene).performClick();
        waitFor(() -> shown(row(activity, R.id.layout_filter_scene)));
        select(activity, R.id.layout_filter_scene, "Vignette");
        // Choosing a scene filter replaces the tone filter in the preview.
        assertEquals("Vignette", preview(activity).getName());
    }

    @Test
    public void holdingCompareShowsOriginal() throws Exception {
        FilterActivity activity = start();
        select(activity, R.id.layout_filter_tone, "AB04");
        View compare = activity.findViewById(R.id.button_filter_compare);
        // While the finger is down the preview shows Original; on release it goes back to AB04.
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        waitFor(() -> preview(activity) instanceof OriginalFilter);
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> "AB04".equals(preview(activity).getName()));
    }

    @Test
    public void verticalDragScalesToneByCurveMode() throws Exception {
        FilterActivity activity = start();
        // Mode 0: the three adjustments; 400 px down is 20 steps, so 80 %, cut towards zero.
        FilterActivity.ToneParams an01 = select(activity, R.id.layout_filter_tone, "AN01");
        drag(activity, 400);
        // AN01's contrast is -34 at full strength, the restored value asserted below: -34 × 0.8 =
        // -27.2, cut to -27.
        assertEquals(-12, an01.brightness);
        assertEquals(-27, an01.contrast);
        assertEquals(-80, an01.saturation);
        assertTrue(((TextView) activity.findViewById(R.id.actionbar_filter)).getText().toString().endsWith("(80)"));
        // Small moves count their whole travel upwards as well: 200 px up is 10 steps.
        drag(activity, -200);
        // The strength goes from 80 to 90 percent, and the title bar ends with the new percentage.
        assertEquals(-90, an01.saturation);
        assertTrue(((TextView) activity.findViewById(R.id.actionbar_filter)).getText().toString().endsWith("(90)"));

        // Mode 1 scales the vignette too, not the tints; the previous tone is back at full strength.
        FilterActivity.ToneParams ab01 = select(activity, R.id.layout_filter_tone, "AB01");
        // Choosing AB01 puts AN01's contrast back at its full -34.
        assertEquals(-34, an01.contrast);
        drag(activity, 400);
        assertEquals(31, ab01.vignette);
        // AB01's contrast is -15 at full strength, as the favorites test shows: -15 × 0.8 = -12.
        assertEquals(-12, ab01.contrast);
        // In mode 1 the shadow tint stays at its full 31/255 and is not scaled.
        assertEquals(31 / 255f, ab01.shadowTint[0], 1e-6);

        // Mode 2 blends each curve point towards y = x; a long drag stops at 0 %.
        FilterActivity.ToneParams ac01 = select(activity, R.id.layout_filter_tone, "AC01");
        drag(activity, 400);
        // rgbCurve point 1 is (0.322, 0.358) at full strength; at 80 percent y = 0.322 + 0.036 ×
        // 0.8 = 0.3508, and x is unchanged.
        assertEquals(0.322f + (0.358f - 0.322f) * 0.8f, ac01.rgbCurve[1].y, 1e-5);
        assertEquals(0.322f, ac01.rgbCurve[1].x, 0);
        // 5000 px would be 250 steps, but the scale stops at 0 percent: blue point 1 lies on y = x
        // at 0.25, and saturation reaches 0.
        drag(activity, 5000);
        assertEquals(0.25f, ac01.blueCurve[1].y, 1e-6);
        assertEquals(0, ac01.saturation);
        select(activity, R.id.layout_filter_tone, "Original");
        // Leaving AC01 restores its curve, so blue point 1 is back at y 0.307.
        assertEquals(0.307f, ac01.blueCurve[1].y, 1e-6);
    }

    @Test
    public void longPressRegistersAndRemovesFavorites() throws Exception {
        File settings = new File(filesDir, "settings_f.cfg");
        Files.write(settings.toPath(), "1\nAB02\n1\nGone\n2\nVignette\n".getBytes());
        FilterActivity activity = start();
        LinearLayout tones = row(activity, R.id.layout_filter_tone);
        LinearLayout favorites = row(activity, R.id.layout_filter_favorite);
        // The file has three entries but only two buttons appear, because Gone names no known
        // filter.
        assertEquals(2, favorites.getChildCount());

        button(tones, "Original").performLongClick();
        // Original cannot be registered, and a toast says so.
        assertEquals(activity.getString(R.string.cannot_register), toastText());
        button(tones, "AB02").performLongClick();
        assertEquals(activity.getString(R.string.already_registered), toastText());
        // Neither refusal opens a confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());

        button(tones, "AB04").performLongClick();
        confirmDialog();
        // After confirming, AB04 is appended as 1/AB04, and the file is rewritten without the Gone
        // entry.
        assertEquals("1\nAB02\n2\nVignette\n1\nAB04\n", new String(Files.readAllBytes(settings.toPath())));

        // Taking the new favorite puts the tone chosen before back at full strength.
        FilterActivity.ToneParams ab01 = select(activity, R.id.layout_filter_tone, "AB01");
        drag(activity, 400);
        // Selected through its favorites-row button, whose ToneParams are the ones returned here.
        FilterActivity.ToneParams ab04 = select(activity, R.id.layout_filter_favorite, "AB04");
        assertEquals(-15, ab01.contrast);
        drag(activity, 400);
        select(activity, R.id.layout_filter_tone, "Original");
        assertEquals(-15, ab01.contrast);
        // AB04 was dragged to 80 percent and is restored on leaving it: full contrast -32.
        assertEquals(-32, ab04.contrast);

        // A new activity reads the rewritten file, so three favorites now show.
        FilterActivity again = start();
        LinearLayout kept = row(again, R.id.layout_filter_favorite);
        assertEquals(3, kept.getChildCount());
        again.findViewById(R.id.button_filter_favorite).performClick();
        waitFor(() -> shown(kept));
        // Removing a favorite before the chosen one, or the chosen one, keeps its restore right.
        FilterActivity.ToneParams kept04 = select(again, R.id.layout_filter_favorite, "AB04");
        // AB02 comes before the chosen AB04 in the row, so removing it shifts AB04's position.
        button(kept, "AB02").performLongClick();
        confirmDialog();
        assertEquals(2, kept.getChildCount());
        // The file is rewritten without AB02.
        assertEquals("2\nVignette\n1\nAB04\n", new String(Files.readAllBytes(settings.toPath())));
        select(again, R.id.layout_filter_favorite, "AB04");
        drag(again, 400);
        // Removes the chosen favorite while it is at 80 percent; its settings go back to full
        // strength.
        button(kept, "AB04").performLongClick();
        confirmDialog();
        assertEquals(-32, kept04.contrast);
        // Leaves the preview on Original, and select still finds the screen ready.
        select(again, R.id.layout_filter_tone, "Original");
    }

    @Test
    public void tonePresetsJoinEndOfToneRow() throws Exception {
        // Tone presets are read from the tone folder in the app's files directory.
        File tones = new File(filesDir, "tone");
        // A directory named like a preset, a file without .tp2 and a dot file are all ignored; the
        // 27-button assert counts only Curvy and Warm beyond the 25 built-in filters.
        new File(tones, "sub.tp2").mkdirs();
        Files.write(new File(tones, "notes.txt").toPath(), new byte[4]);
        Files.write(new File(tones, ".hidden.tp2").toPath(), new byte[4]);
        // As the tone screen writes a preset: four ints, shadow, mid and highlight RGB, the mode, curves.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(tones, "Warm.tp2")))) {
            // The first value becomes brightness (10) and the last becomes vignette (70).
            for (int v : new int[] {10, -20, 30, 70}) {
                out.writeInt(v);
            }
            // Three RGB triples for shadow, mid and highlight tint, starting at 0.1, 0.4 and 0.7.
            for (float v : new float[] {0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f}) {
                out.writeFloat(v);
            }
            // Mode 1 carries no curve data, so the file can end here and still load.
            out.writeInt(1);
        }
        // Cut short after the mode that announces curves: not a filter.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(tones, "Cut.tp2")))) {
            // 13 zero values of 4 bytes each: the four ints and nine floats.
            out.write(new byte[13 * 4]);
            // Mode 2 promises curves but none follow, so this preset is skipped.
            out.writeInt(2);
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(tones, "Curvy.tp2")))) {
            out.write(new byte[13 * 4]);
            out.writeInt(2);
            // Each curve has 2 points, (0, curve / 10) and (1, 1); blueCurve[0].y = 0.3 shows that
            // the fourth curve is read as blue.
            for (int curve = 0; curve < 4; curve++) {
                out.writeInt(2);
                out.writeFloat(0);
                out.writeFloat(curve / 10f);
                out.writeFloat(1);
                out.writeFloat(1);
            }
        }
        FilterActivity activity = start();
        LinearLayout row = row(activity, R.id.layout_filter_tone);
        // 25 built-in filters plus Curvy and Warm, with Curvy placed before Warm.
        assertEquals(27, row.getChildCount());
        assertEquals("Curvy", ((FilterButton) row.getChildAt(25)).getFilter().getName());
        FilterActivity.ToneParams warm = ((ToneFilter) ((FilterButton) row.getChildAt(26)).getFilter()).getSettings();
        assertEquals("Warm", ((FilterButton) row.getChildAt(26)).getFilter().getName());
        assertEquals(1, warm.curveMode);
        assertEquals(10, warm.brightness);
        assertEquals(70, warm.vignette);
        assertEquals(0.1f, warm.shadowTint[0], 1e-6);
        assertEquals(0.4f, warm.midTint[0], 1e-6);
        assertEquals(0.7f, warm.highlightTint[0], 1e-6);
        FilterActivity.ToneParams curvy = select(activity, R.id.layout_filter_tone, "Curvy");
        assertEquals(0.3f, curvy.blueCurve[0].y, 1e-6);
    }

    @Test
    public void saveWritesNumberedJpegWithExif() throws Exception {
        // 1600 x 800 stored pixels with orientation 6 (rotate 90 degrees), so the image is shown
        // as 800 x 1600.
        File image = jpeg("IMG_7.jpg", 1600, 800, 6);
        new File(dcim, "Saved").mkdirs();
        // An existing IMG_7.jpg in the target folder forces the numbered name IMG_7_0.jpg; the
        // second save gives IMG_7_1.jpg.
        Files.write(new File(dcim, "Saved/IMG_7.jpg").toPath(), new byte[1]);
        FilterActivity activity = start(image, 0, "Saved");
        // The loader hands the bitmap over upright, so the preview draws it as it is.
        Object renderer = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "previewView"), "renderer");
        assertEquals(0, ReflectionHelpers.<FloatBuffer>getField(renderer, "texCoordBuffer").get(1), 0);
        select(activity, R.id.layout_filter_tone, "AB04");
        saveImage(activity, false);
        File saved = new File(dcim, "Saved/IMG_7_0.jpg");
        // Shown 800 x 1600 and scaled to about 1 Mi pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), options);
        // 800 × 1600 = 1,280,000 pixels, over 1 Mi (1,048,576). Scale factor sqrt(0.8192) ≈ 0.905,
        // giving 800 → 724 and 1600 → 1448.
        assertEquals(724, options.outWidth);
        assertEquals(1448, options.outHeight);
        ExifInterface exif = new ExifInterface(saved.getPath());
        assertEquals("Tester", exif.getAttribute(ExifInterface.TAG_ARTIST));
        assertEquals("2020:01:02 03:04:05", exif.getAttribute(ExifInterface.TAG_DATETIME));
        // The stored pixels are upright, so orientation is reset to 1 while the other tags are
        // copied over.
        assertEquals("1", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        // The saved file is registered in MediaStore with its path and the date taken from the
        // Intent extra.
        ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(saved.getPath(), row.getAsString(MediaStore.Images.Media.DATA));
        assertEquals(1234L, (long) row.getAsLong(MediaStore.Images.Media.DATE_TAKEN));

        saveImage(activity, false);
        assertTrue(new File(dcim, "Saved/IMG_7_1.jpg").exists());
    }

    @Test
    public void saveSizeFollowsMaxPixelsSetting() throws Exception {
        File image = jpeg("IMG_8.jpg", 1600, 800, 1);
        // Step 1 allows 4 Mi pixels and keeps the size; step 0 (1 Mi) scales down, also after step 1.
        int[] widths = {1448, 1600};
        for (int mpl = 1; mpl >= 0; mpl--) {
            FilterActivity activity = start(image, mpl, "Size" + mpl);
            saveImage(activity, false);
            // No file exists yet in the Size folders, so the saved name has no number suffix.
            Bitmap saved = BitmapFactory.decodeFile(new File(dcim, "Size" + mpl + "/IMG_8.jpg").getPath());
            assertEquals(widths[mpl], saved.getWidth());
        }
    }

    @Test
    public void failedSaveRegistersNothingAndScreenIsReadyAgain() throws Exception {
        File image = jpeg("IMG_5.jpg", 60, 40, 1);
        // A file stands where the target folder would be, so the JPEG cannot be written.
        Files.write(new File(dcim, "Blocked").toPath(), new byte[1]);
        FilterActivity activity = start(image, 0, "Blocked");
        activity.findViewById(R.id.button_filter_save).performClick();
        // The overwrite box is left untouched here, unlike in saveImage.
        activity.findViewById(R.id.button_filter_ok).performClick();
        waitFor(() -> ready(activity));
        assertEquals(activity.getString(R.string.save_failed), toastText());
        // After the failure the progress view is hidden and the save panel stays open for another
        // try.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_filter).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_filter_save).getVisibility());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        // saved stays false, so a later exit would have no saved image to report.
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "saved"));
    }

    @Test
    public void unreadableImageFinishesAndIsDestroyedCleanly() throws Exception {
        File image = new File(dcim, "Camera/BAD.jpg");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), "not an image".getBytes());
        // Built directly, because start would wait for a tone row that never fills.
        ActivityController<FilterActivity> controller = Robolectric.buildActivity(FilterActivity.class, intent(image, 0, "Toollery")).setup();
        // A load failure finishes the activity on its own.
        waitFor(() -> controller.get().isFinishing());
        assertEquals(controller.get().getString(R.string.load_failed), toastText());
        // Running through pause, stop and destroy after a failed load must not throw.
        controller.pause().stop().destroy();
    }

    @Test
    public void overwriteReplacesOriginal() throws Exception {
        // Orientation 3 means a 180 degree rotation.
        File image = jpeg("IMG_9.jpg", 60, 40, 3);
        FilterActivity activity = start(image, 0, "Over");
        saveImage(activity, true);
        // Overwriting writes no copy into the target folder.
        assertFalse(new File(dcim, "Over/IMG_9.jpg").exists());
        // The source file is rewritten upright, with orientation 1.
        assertEquals("1", new ExifInterface(image.getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
        // The old MediaStore entry is deleted by the file Uri.
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().contains(Uri.fromFile(image)));
    }

    @Test
    public void exitViewReturnsSavedUri() throws Exception {
        FilterActivity activity = start();
        saveImage(activity, false);
        // Back opens the exit view instead of finishing.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_exitview).getVisibility());
        activity.findViewById(R.id.button_exitview_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertNotNull(result.getData());
        // The result carries the very Uri object stored when saving.
        assertSame(ReflectionHelpers.getField(activity, "savedUri"), result.getData());
        assertTrue(result.getBooleanExtra("AdShown", false));
    }
}
