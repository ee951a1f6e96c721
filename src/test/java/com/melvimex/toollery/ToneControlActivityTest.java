/*
 * Robolectric tests for the tone editing screen. Each test writes a small JPEG into DCIM/Camera,
 * starts the activity with the extras the gallery sends, and waits on the private menuEnabled flag
 * before acting. Private state such as toneSettings, previewView, resultSaved and resultUri is
 * read by reflection. Views are clicked or touched, and the main looper is advanced 300 ms after
 * each step so posted updates land. The tests cover the brightness, contrast and saturation
 * sliders, colour balance, per-channel curves, compare, presets stored under the files directory,
 * saving and leaving, and the spline offsets that ToneCurveRenderer builds.
 */
package com.melvimex.toollery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvimex.toollery.ui.ColorCurveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToneControlActivityTest {
    /**
     * Screen under test; every start call replaces it, and the helpers read it.
     */
    private ToneControlActivity activity;

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared there
     * and not in a superclass; setAccessible lets private fields be read.
     */
    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void idle() {
        // idleFor moves the looper clock forward 300 ms and runs everything due by then, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private ToneControlActivity.ToneSettings settings() throws Exception {
        return (ToneControlActivity.ToneSettings) get(activity, "toneSettings");
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
        idle();
    }

    private void waitFor(String field) throws Exception {
        // Up to 500 rounds of a looper idle plus a 10 ms real sleep, so background work can
        // finish; the final assert names the field if it never became true.
        for (int i = 0; i < 500 && !(Boolean) get(activity, field); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(field, (Boolean) get(activity, field));
    }

    private String title() {
        return ((TextView) view(R.id.actionbar_tone_control)).getText().toString();
    }

    /**
     * Fills the bitmap with one flat colour and writes it as a quality 90 JPEG into DCIM/Camera,
     * creating the folder if needed.
     */
    private static File image(String name, int w, int h) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    // Starts the screen as the gallery does and waits for the preview.
    private void start(File file) throws Exception {
        start(file, 0);
    }

    private void start(File file, int mpl) throws Exception {
        // An explicit intent by class name, with the image's file URI as data.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        intent.setClassName("com.melvimex.toollery", ToneControlActivity.class.getName());
        intent.putExtra("itemPath", file.getAbsolutePath());
        intent.putExtra("image_datetaken", 1234L);
        intent.putExtra("settings_mpl", mpl);
        // Quality 80 and the Edited folder, so saves land in DCIM/Edited.
        intent.putExtra("settings_jpeg_quality", 80);
        intent.putExtra("settings_target_folder", "Edited");
        activity = Robolectric.buildActivity(ToneControlActivity.class, intent).setup().get();
        // Tests act only after the screen sets menuEnabled, and the preview view must exist by
        // then.
        waitFor("menuEnabled");
        assertNotNull(get(activity, "previewView"));
    }

    @Test
    public void slidersSetValuesAndTitlesAndReset() throws Exception {
        start(image("a.jpg", 64, 48));
        assertEquals("Brightness (0)", title());
        int[][] ids = {
                {R.id.button_tone_brightness, R.id.seek_tone_brightness, R.id.button_tone_brightness_reset},
                {R.id.button_tone_contrast, R.id.seek_tone_contrast, R.id.button_tone_contrast_reset},
                {R.id.button_tone_saturation, R.id.seek_tone_saturation, R.id.button_tone_saturation_reset}};
        String[] names = {"Brightness", "Contrast", "Saturation"};
        for (int i = 0; i < 3; i++) {
            click(ids[i][0]);
            SeekBar seekBar = view(ids[i][1]);
            assertEquals(View.VISIBLE, seekBar.getVisibility());
            // Progress is centred on 100: progress 130 gives value 30, 129 gives 29 and 128 gives
            // 28, and the title shows that value.
            seekBar.setProgress(130 - i);
            int[] values = {settings().brightness, settings().contrast, settings().saturation};
            assertEquals(30 - i, values[i]);
            assertEquals(names[i] + " (" + (30 - i) + ")", title());
            click(ids[i][2]);
            // Reset puts the bar back at its centre of 100, which is value 0.
            assertEquals(100, seekBar.getProgress());
            assertEquals(names[i] + " (0)", title());
        }
        ToneControlActivity.ToneSettings s = settings();
        // The sum is 0 only if all three values are back at 0 after their resets.
        assertEquals(0, s.brightness + s.contrast + s.saturation);
    }

    private void touch(View v, int action, float x, float y) {
        // Down time and event time are both 0; the views touched here use only action and
        // position.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    @Test
    public void portraitPreviewKeepsItsAspectWithTheRowOpen() throws Exception {
        start(image("p.jpg", 480, 640));
        idle();
        assertEquals(View.VISIBLE, view(R.id.layout_tone_brightness).getVisibility());
        View preview = (View) get(activity, "previewView");
        // A 480x640 portrait image gives a preview of width over height 0.75, even while the
        // brightness row takes room below it.
        assertEquals(0.75f, (float) preview.getWidth() / preview.getHeight(), 0.01f);
    }

    @Test
    public void colorBalanceOnOffPickerStrengthAndReset() throws Exception {
        start(image("a.jpg", 64, 48));
        click(R.id.button_tone_color_balance);
        // menuMode 1 marks colour balance active, 2 curves and 0 neither, as the following checks
        // show.
        assertEquals(1, settings().menuMode);
        click(R.id.button_tone_midtones);
        assertEquals("Color Balance (MID)", title());
        View picker = view(R.id.picker_tone_color);
        Rect shown = new Rect();
        // The picker must be fully shown, so its visible height equals its laid-out height.
        assertTrue(picker.getGlobalVisibleRect(shown));
        assertEquals(picker.getHeight(), shown.height());
        // A touch at (1,1), at the picker's corner, sets the red component of the midtones to 1.
        touch(picker, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(1f, settings().midtonesRgb[0], 0.01f);
        ((SeekBar) view(R.id.seek_tone_color_balance)).setProgress(40);
        assertEquals(40, settings().colorBalance);
        // Reset while the picker is open clears only the picked colour; the strength stays at 40.
        click(R.id.button_tone_color_balance_reset);
        assertEquals(0f, settings().midtonesRgb[0], 0f);
        assertEquals(40, settings().colorBalance);
        // Back closes the picker; the same reset button then restores the strength to its default
        // of 100.
        activity.onBackPressed();
        assertEquals(View.GONE, picker.getVisibility());
        click(R.id.button_tone_color_balance_reset);
        assertEquals(100, settings().colorBalance);
        // Tapping colour balance again switches it off and returns to mode 0.
        click(R.id.button_tone_color_balance);
        assertEquals(0, settings().menuMode);
        assertEquals("Color Balance OFF", title());
    }

    @Test
    public void curvesChannelsDragSwitchAndReset() throws Exception {
        start(image("a.jpg", 64, 48));
        // Colour balance is turned on first; tapping curves then moves to mode 2.
        click(R.id.button_tone_color_balance);
        click(R.id.button_tone_curves);
        assertEquals(2, settings().menuMode);
        click(R.id.button_tone_red);
        assertEquals("Red Channel", title());
        // On the default 320 dp wide screen every control of the row has its whole width shown.
        int[] row = {R.id.button_tone_switch_curves_points, R.id.button_tone_rgb, R.id.button_tone_red,
                R.id.button_tone_green, R.id.button_tone_blue, R.id.button_tone_curves_reset};
        for (int id : row) {
            Rect shown = new Rect();
            assertTrue(view(id).getGlobalVisibleRect(shown));
            assertTrue(shown.width() > 0 && shown.width() == view(id).getWidth());
        }
        ColorCurveView curve = view(R.id.curve_ui_tone_color);
        Rect shown = new Rect();
        assertTrue(curve.getGlobalVisibleRect(shown));
        // The curve view is square and fully visible: its shown width and height both equal its
        // width.
        assertEquals(curve.getWidth() + "x" + curve.getWidth(), shown.width() + "x" + shown.height());
        // Drag the middle point up: the red curve and the renderer's red table follow.
        float x = curve.getWidth() / 2f, y = x;
        touch(curve, MotionEvent.ACTION_DOWN, x, y);
        touch(curve, MotionEvent.ACTION_MOVE, x, y - curve.getWidth() / 4f);
        touch(curve, MotionEvent.ACTION_UP, x, y - curve.getWidth() / 4f);
        assertTrue(settings().redCurve[1].y > 0.6f);
        // The preview's renderer keeps a curveTable buffer with four bytes per input level.
        Object renderer = get(get(activity, "previewView"), "renderer");
        java.nio.ByteBuffer table = (java.nio.ByteBuffer) get(renderer, "curveTable");
        // At input 128 the first byte follows the raised red curve above 150, while the next byte
        // stays at the identity value 128.
        assertTrue((table.get(128 * 4) & 0xff) > 150);
        assertEquals(128, table.get(128 * 4 + 1) & 0xff);
        // Laid out again at half the width, the handles follow: the middle one is dragged down at
        // its new place. A cancelled drag lets go of it, so a later touch beside it moves nothing.
        int half = curve.getWidth() / 2;
        curve.layout(curve.getLeft(), curve.getTop(), curve.getLeft() + half, curve.getTop() + half);
        // Handles sit inside a 32 dp padding: a point (px, py) is drawn at x = pad + px*size and y
        // = pad + size - py*size, with y flipped so larger values sit higher.
        float pad = 32 * activity.getResources().getDisplayMetrics().density, size = half - 2 * pad;
        PointF middle = settings().redCurve[1];
        float before = middle.y;
        x = pad + middle.x * size;
        y = pad + size - middle.y * size;
        curve.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A move of size/4 downwards lowers the point by 0.25; the cancel keeps that change but
        // lets go of the handle.
        curve.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y + size / 4, 0));
        curve.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y + size / 4, 0));
        assertEquals(before - 0.25f, middle.y, 0.01f);
        // A touch at (1,1) is far from every handle, so the move after it must not change the
        // middle point.
        curve.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        curve.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 1, 0));
        assertEquals(before - 0.25f, middle.y, 0.01f);
        idle();
        // Each press of the points switch adds one point, from 3 up to 7, and then starts again at
        // 3.
        int[] lengths = {4, 5, 6, 7, 3};
        for (int length : lengths) {
            click(R.id.button_tone_switch_curves_points);
            assertEquals(length, settings().redCurve.length);
        }
        click(R.id.button_tone_blue);
        // Set directly, so that the reset has to bring the middle of the blue curve back to 0.5.
        settings().blueCurve[1].y = 0.9f;
        click(R.id.button_tone_curves_reset);
        assertEquals(0.5f, settings().blueCurve[1].y, 0f);
        // Back hides the curve view; tapping curves again then turns curves off, which is mode 0.
        activity.onBackPressed();
        assertEquals(View.GONE, curve.getVisibility());
        click(R.id.button_tone_curves);
        assertEquals(0, settings().menuMode);
    }

    @Test
    public void holdingCompareShowsDefaultsUntilReleased() throws Exception {
        start(image("a.jpg", 64, 48));
        ((SeekBar) view(R.id.seek_tone_brightness)).setProgress(150);
        // Brightness 50 (progress 150) and curves on are set before compare is held.
        click(R.id.button_tone_curves);
        View compare = view(R.id.button_tone_compare);
        // While compare is held, the settings show the defaults: brightness 0 and mode 0.
        touch(compare, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(0, settings().brightness);
        assertEquals(0, settings().menuMode);
        // Release brings back the edited values and the curves mode.
        touch(compare, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(50, settings().brightness);
        assertEquals(2, settings().menuMode);
    }

    private String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text)).getText().toString();
    }

    private Dialog dialogAfterClick(int id) {
        // The latest dialog is the one this click opened only if the click opened one.
        click(id);
        return ShadowDialog.getLatestDialog();
    }

    private void savePreset(String name) {
        // Types the name into the input dialog and presses OK, then idles so the save, its toast
        // or a follow-up dialog appear.
        Dialog dialog = dialogAfterClick(R.id.button_tone_preset_save);
        ((TextView) dialog.findViewById(R.id.edit_dialog_input)).setText(name);
        dialog.findViewById(R.id.button_dialog_input_ok).performClick();
        idle();
    }

    @Test
    public void presetSaveChecksNamesAndAsksBeforeOverwriting() throws Exception {
        start(image("a.jpg", 64, 48));
        click(R.id.button_tone_preset);
        // An empty name is refused with the no_input_preset toast.
        savePreset("");
        assertEquals(activity.getString(R.string.no_input_preset), toast());
        // The name ab01 is refused with the same_filter_name toast.
        savePreset("ab01");
        assertEquals(activity.getString(R.string.same_filter_name), toast());
        // The name is cut to eight characters, mine1234, and stored as a 168-byte .tp2 file under
        // tone in the files directory.
        savePreset("mine123456");
        File file = new File(activity.getFilesDir(), "tone/mine1234.tp2");
        assertEquals(168, file.length());
        ((SeekBar) view(R.id.seek_tone_brightness)).setProgress(150);
        // Saving again under the same name after setting brightness 50 asks before overwriting; OK
        // in that question writes the new settings.
        savePreset("mine1234");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.same_name_exists),
                ((TextView) ask.findViewById(R.id.text_dialog_simple_message)).getText().toString());
        ask.findViewById(R.id.button_dialog_simple_message_ok).performClick();
        idle();
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(file));
        // The file's first int is the brightness, now 50.
        assertEquals(50, in.readInt());
        in.close();
        // One press of Enter in the name field confirms once: no overwrite question follows.
        Dialog dialog = dialogAfterClick(R.id.button_tone_preset_save);
        TextView name = dialog.findViewById(R.id.edit_dialog_input);
        name.setText("enter");
        // Key down and key up of a single Enter confirm the dialog once.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertTrue(new File(activity.getFilesDir(), "tone/enter.tp2").exists());
        // No new dialog has appeared, so the name was new and no overwrite question came up.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    private void loadPreset(int position) {
        Dialog dialog = dialogAfterClick(R.id.button_tone_preset_load);
        ListView list = dialog.findViewById(R.id.list_dialog_file);
        // A negative position leaves the list unselected, so OK is pressed with nothing chosen.
        if (position >= 0) {
            list.performItemClick(null, position, position);
        }
        dialog.findViewById(R.id.button_dialog_file_ok).performClick();
        idle();
    }

    @Test
    public void presetLoadReadsBothFormsAndRemoves() throws Exception {
        start(image("a.jpg", 64, 48));
        ((SeekBar) view(R.id.seek_tone_brightness)).setProgress(150);
        click(R.id.button_tone_curves);
        click(R.id.button_tone_green);
        click(R.id.button_tone_switch_curves_points);
        // Two presses of the points switch take the green curve from 3 to 5 points.
        click(R.id.button_tone_switch_curves_points);
        // The third point is raised to 0.8 so the load can be checked against it.
        settings().greenCurve[2].y = 0.8f;
        click(R.id.button_tone_preset);
        savePreset("rt");
        // The resets and turning curves off leave settings that differ from the saved preset, so
        // the load must restore them.
        click(R.id.button_tone_brightness_reset);
        click(R.id.button_tone_curves_reset);
        click(R.id.button_tone_curves);
        click(R.id.button_tone_preset);
        // An older colour-only preset: four ints and nine floats.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(activity.getFilesDir(), "tone/old.tp")));
        out.writeInt(10);
        out.writeInt(20);
        out.writeInt(30);
        out.writeInt(60);
        for (int i = 0; i < 9; i++) {
            out.writeFloat(i / 10f);
        }
        out.close();

        // OK with nothing selected shows the select_item toast and loads nothing.
        loadPreset(-1);
        assertEquals(activity.getString(R.string.select_item), toast());
        // Position 1 is rt.tp2 here: it restores brightness 50 with the slider at 150, mode 2 and
        // the five-point green curve, and marks curves as on.
        loadPreset(1);
        ToneControlActivity.ToneSettings s = settings();
        assertEquals(50, s.brightness);
        assertEquals(150, ((SeekBar) view(R.id.seek_tone_brightness)).getProgress());
        assertEquals(2, s.menuMode);
        assertEquals(5, s.greenCurve.length);
        assertEquals(0.8f, s.greenCurve[2].y, 0f);
        assertEquals(activity.getColor(R.color.mainText), ((TextView) view(R.id.button_tone_curves)).getCurrentTextColor());

        // Position 0 is the old .tp file: its ints give brightness 10 and colour balance 60, its
        // ninth float 0.8 becomes the last highlights component, colour balance turns on and
        // curves off, and the curve points are left alone, so green keeps five.
        loadPreset(0);
        assertEquals(10, s.brightness);
        assertEquals(60, s.colorBalance);
        assertEquals(0.8f, s.highlightsRgb[2], 1e-6f);
        assertEquals(1, s.menuMode);
        assertEquals(5, s.greenCurve.length);
        assertEquals(activity.getColor(R.color.mainText), ((TextView) view(R.id.button_tone_color_balance)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.bottomMenuOff), ((TextView) view(R.id.button_tone_curves)).getCurrentTextColor());

        Dialog dialog = dialogAfterClick(R.id.button_tone_preset_load);
        ((ListView) dialog.findViewById(R.id.list_dialog_file)).performItemClick(null, 0, 0);
        // Remove deletes only the selected file, old.tp; rt.tp2 stays.
        dialog.findViewById(R.id.button_dialog_file_remove).performClick();
        assertFalse(new File(activity.getFilesDir(), "tone/old.tp").exists());
        assertTrue(new File(activity.getFilesDir(), "tone/rt.tp2").exists());
    }

    @Test
    public void saveWritesUprightCopyOverwritesAndExitReturnsIt() throws Exception {
        File file = image("b.jpg", 64, 48);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // Orientation 6 means the stored 64x48 pixels are shown turned a quarter turn, so the
        // upright image is 48x64.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        start(file);
        click(R.id.button_tone_save);
        click(R.id.button_tone_ok);
        waitFor("resultSaved");
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Edited/b.jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getAbsolutePath(), options);
        // The saved copy has its pixels turned upright to 48x64 and its orientation tag set to 1,
        // the normal orientation.
        assertEquals("48x64", options.outWidth + "x" + options.outHeight);
        assertEquals(1, new ExifInterface(saved.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // After saving, the save menu stays open for another save.
        assertEquals(View.VISIBLE, view(R.id.layout_tone_save).getVisibility());

        // Overwrite: the copy goes to b_0.jpg, then replaces the original.
        view(R.id.check_tone_save).performClick();
        click(R.id.button_tone_ok);
        waitFor("menuEnabled");
        // No b_0.jpg is left in the target folder, and the original file now decodes as upright
        // 48x64.
        assertFalse(new File(saved.getParent(), "b_0.jpg").exists());
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        assertEquals("48x64", options.outWidth + "x" + options.outHeight);

        activity.onBackPressed();
        click(R.id.button_exitview_ok);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result data equals the private resultUri set by the save, and it is not null.
        assertEquals(get(activity, "resultUri"), result.getData());
        assertNotNull(result.getData());
        assertTrue(result.getBooleanExtra("AdShown", false));
    }

    @Test
    public void saveSizeFollowsMaxPixelsSetting() throws Exception {
        File file = image("big.jpg", 1600, 800);
        // Step 1 allows 4 Mi pixels and keeps the size; step 0 (1 Mi) scales down, also after step 1.
        String[] names = {"big_0.jpg", "big.jpg"};
        int[] widths = {1448, 1600};
        // Step 1 runs first: 1600x800 = 1280000 pixels fits under 4194304 and keeps width 1600 as
        // big.jpg; step 0 then limits to 1048576, giving width sqrt(1048576*2) = 1448.2, saved as
        // big_0.jpg because big.jpg is taken.
        for (int mpl = 1; mpl >= 0; mpl--) {
            start(file, mpl);
            click(R.id.button_tone_save);
            click(R.id.button_tone_ok);
            waitFor("resultSaved");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "DCIM/Edited/" + names[mpl]).getPath(), options);
            assertEquals(widths[mpl], options.outWidth);
        }
    }

    @Test
    public void failedSaveIsReportedAndGivesNoResult() throws Exception {
        File file = image("a.jpg", 64, 48);
        // A file stands where the target folder would be, so the JPEG cannot be written.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Edited").createNewFile());
        start(file);
        click(R.id.button_tone_save);
        // Overwrite is ticked too, so the test also shows that the original survives and no
        // MediaStore entry is deleted when writing fails.
        view(R.id.check_tone_save).performClick();
        click(R.id.button_tone_ok);
        waitFor("menuEnabled");
        assertEquals(activity.getString(R.string.save_failed), toast());
        assertEquals(View.VISIBLE, view(R.id.layout_tone_save).getVisibility());
        assertEquals(View.GONE, view(R.id.progress_tone).getVisibility());
        // resultSaved stays false, so leaving now would give no result.
        assertFalse((Boolean) get(activity, "resultSaved"));
        assertTrue(file.exists());
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().isEmpty());
    }

    @Test
    public void cancelledSaveAndExitWithoutSaveGiveNoResult() throws Exception {
        start(image("a.jpg", 64, 48));
        click(R.id.button_tone_save);
        // Cancel closes the save menu and brings the brightness row back.
        click(R.id.button_tone_cancel);
        assertEquals(View.GONE, view(R.id.layout_tone_save).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_tone_brightness).getVisibility());
        View exit = view(R.id.layout_exitview);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, exit.getVisibility());
        click(R.id.button_exitview_cancel);
        assertEquals(View.GONE, exit.getVisibility());
        activity.onBackPressed();
        click(R.id.button_exitview_ok);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Nothing was saved, so the target folder was never created.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM/Edited").exists());
    }

    /**
     * Pairs consecutive values into points, e.g. points(0, 0, 1, 1) gives (0,0) and (1,1); an odd
     * last value is dropped.
     */
    private static PointF[] points(float... xy) {
        PointF[] points = new PointF[xy.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(xy[2 * i], xy[2 * i + 1]);
        }
        return points;
    }

    @Test
    public void curveOffsetsFollowTheSplineThroughThePoints() {
        // Points on the diagonal give a straight line, so every offset is 0.
        for (float value : ToneCurveRenderer.buildCurveOffsets(points(0, 0, 0.5f, 0.5f, 1, 1))) {
            assertEquals(0f, value, 0f);
        }
        java.util.List<Float> offsets = ToneCurveRenderer.buildCurveOffsets(points(0, 0, 1 / 3f, 1 / 3f, 2 / 3f, 2 / 3f, 1, 1));
        // One offset per level 0 to 255; each is 255 times the curve's y minus x, so the identity
        // curve gives zeros everywhere.
        assertEquals(256, offsets.size());
        for (float value : offsets) {
            assertEquals(0f, value, 1e-3f);
        }
        // Natural spline through (0,0), (0.5,0.75), (1,1): second derivative -3 at the middle,
        // so x = 0.2 (i = 51) gives y = 0.3 + 0.042.
        offsets = ToneCurveRenderer.buildCurveOffsets(points(0, 0, 0.5f, 0.75f, 1, 1));
        assertEquals(0f, offsets.get(0), 1e-4f);
        // At i = 51, x is 0.2 and y is 0.342, so the offset is (0.342 - 0.2) * 255 = 0.142 * 255.
        assertEquals(0.142f * 255, offsets.get(51), 1e-3f);
        assertEquals(0f, offsets.get(255), 1e-4f);
        // Overshoot above 1 is clamped; left of the first point the curve keeps its y.
        offsets = ToneCurveRenderer.buildCurveOffsets(points(0, 0, 0.5f, 1, 1, 1));
        // At i = 191 the clamped y is 1, so the offset is 255 - 191 = 64.
        assertEquals(255 - 191, offsets.get(191), 1e-3f);
        offsets = ToneCurveRenderer.buildCurveOffsets(points(0.2f, 0.3f, 1, 1));
        // Before x = 0.2 the y stays 0.3, so offset i is 0.3*255 - i: 76.5 at i = 0 and 66.5 at i
        // = 10.
        assertEquals(0.3f * 255, offsets.get(0), 1e-3f);
        assertEquals(0.3f * 255 - 10, offsets.get(10), 1e-3f);
    }
}
