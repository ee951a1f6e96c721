/*
 * Tests MainActivity's gallery under Robolectric. setUp puts a.jpg and an empty b.mp4 into
 * DCIM/Camera. Tests then tap grid cells, pick rows in choice dialogs and press dialog buttons,
 * idling the main looper after each step. They check the Intents sent to the three editors and to
 * the video screen, and the grid refresh after an editor result. They also check that settings and
 * the rate answer survive a fresh activity, and the folder dialog's add, refuse and open paths.
 */
package com.melvimex.toollery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvimex.toollery.ui.FolderDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Recreated for every test in setUp, under the emulated external DCIM/Camera.
     */
    private File camera, image;

    @Before
    public void setUp() throws Exception {
        camera = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        camera.mkdirs();
        image = jpeg("a.jpg");
        // Empty file; only its name matters for the video path.
        new FileOutputStream(new File(camera, "b.mp4")).close();
    }

    private File jpeg(String name) throws Exception {
        File file = new File(camera, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void idle() {
        // Runs posted main-thread work so the grid and dialogs reflect the last action.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GridView grid(Activity activity) {
        // Idles first, so adapter updates posted by the previous action are visible.
        idle();
        return activity.findViewById(R.id.grid_gallery);
    }

    // Taps the grid cell of the named file or folder.
    private static void tap(Activity activity, String name) {
        GridView grid = grid(activity);
        for (int p = 0; p < grid.getCount(); p++) {
            if (((File) grid.getItemAtPosition(p)).getName().equals(name)) {
                // Passes a null view and uses the position as the id.
                grid.performItemClick(null, p, p);
                return;
            }
        }
        // Fails with the name when no cell matches.
        throw new AssertionError(name + " not shown");
    }

    private static void choose(int index) {
        // Expects the latest dialog to be a ChoiceDialog; index is the row position handed to its
        // listener.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_choice);
        list.performItemClick(null, index, index);
        idle();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text)).getText().toString();
    }

    private static Activity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Opens Camera, taps a.jpg and picks the editor; answers the started Intent.
    private ShadowActivity.IntentForResult edit(Activity activity, int editor) {
        tap(activity, "Camera");
        tap(activity, "a.jpg");
        choose(editor);
        // Editor row index 0 to 2, in the order the first test checks.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void folderOpensAndItemsOpenEditorsAndVideo() throws Exception {
        Activity activity = start();
        // At the top level only the Camera folder is shown.
        assertEquals(1, grid(activity).getCount());
        tap(activity, "Camera");
        // Inside Camera: a.jpg and b.mp4.
        assertEquals(2, grid(activity).getCount());
        // Three columns in a folder by default.
        assertEquals(3, grid(activity).getNumColumns());
        activity.onBackPressed();
        assertEquals(1, grid(activity).getCount());

        Class<?>[] editors = {FilterActivity.class, ToneControlActivity.class, RotateCropActivity.class};
        for (int e = 0; e < 3; e++) {
            ShadowActivity.IntentForResult started = edit(activity, e);
            Intent intent = started.intent;
            assertEquals(editors[e].getName(), intent.getComponent().getClassName());
            assertEquals(Uri.fromFile(image), intent.getData());
            assertEquals(image.getAbsolutePath(), intent.getStringExtra("itemPath"));
            // The date taken is the file's modification time.
            assertEquals(image.lastModified(), intent.getLongExtra("image_datetaken", 0));
            // Defaults: step 1, quality 90, folder Toollery.
            assertEquals(1, intent.getIntExtra("settings_mpl", -1));
            assertEquals(90, intent.getIntExtra("settings_jpeg_quality", -1));
            assertEquals("Toollery", intent.getStringExtra("settings_target_folder"));
            // Back returns to the top level so the next round's edit can tap Camera again; after
            // the last round the folder is reopened and stays open for the video tap.
            activity.onBackPressed();
            if (e == 2) {
                // The editor's RESULT_OK shows the saved image in the open folder.
                tap(activity, "Camera");
                // c.jpg is written after the folder is listed, so only the reload triggered by the
                // result can show 3 cells.
                jpeg("c.jpg");
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
                assertEquals(3, grid(activity).getCount());
            }
        }

        tap(activity, "b.mp4");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // The video screen gets its Uri under itemUri, not as the Intent data.
        assertEquals(Uri.fromFile(new File(camera, "b.mp4")), video.getParcelableExtra("itemUri"));
    }

    @Test
    public void settingsAndRateAnswerAreStoredAndSurviveRestart() {
        Activity activity = start();
        activity.findViewById(R.id.button_gallery_rate).performClick();
        // Answering no hides the rate button.
        click(ShadowDialog.getLatestDialog(), R.id.button_dialog_rate_us_pre_no);
        assertEquals(View.GONE, activity.findViewById(R.id.button_gallery_rate).getVisibility());
        // The answer is saved first, so each setting below is stored only its own way: the column
        // picker at once, the quality when the dialog closes.
        activity.findViewById(R.id.button_gallery_settings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        click(settings, R.id.button_dialog_settings_albumset_column);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Row index plus 2 gives the column count: row 2 gives 4, and row 3 below gives 5.
        choose(2);
        // The picker dismisses itself after a pick.
        assertFalse(picker.isShowing());
        assertEquals(4, grid(activity).getNumColumns());
        // Each column picker shows its pick in its row while the dialog stays open.
        assertEquals("4", ((TextView) settings.findViewById(R.id.text_dialog_settings_albumset_column)).getText().toString());
        click(settings, R.id.button_dialog_settings_album_column);
        choose(3);
        assertEquals("5", ((TextView) settings.findViewById(R.id.text_dialog_settings_album_column)).getText().toString());
        assertTrue(settings.isShowing());
        click(settings, R.id.button_dialog_settings_jpeg_quality);
        // Row 1 of the quality picker is 100, as the Intent after restart shows.
        choose(1);
        click(settings, R.id.button_dialog_settings_about);
        assertEquals("1.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog_about_version)).getText().toString());
        settings.dismiss();
        idle();

        // A fresh activity reads the stored values.
        activity = start();
        assertEquals(4, grid(activity).getNumColumns());
        assertEquals(100, edit(activity, 0).intent.getIntExtra("settings_jpeg_quality", -1));
        assertEquals(View.GONE, activity.findViewById(R.id.button_gallery_rate).getVisibility());
    }

    private static void addFolder(Dialog folders, String name) {
        click(folders, R.id.button_dialog_folder_add);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.edit_dialog_input)).setText(name);
        click(input, R.id.button_dialog_input_ok);
    }

    @Test
    public void folderAddedInFolderDialogIsShownAndChosenFolderOpens() {
        Activity activity = start();
        activity.findViewById(R.id.button_gallery_folders).performClick();
        FolderDialog folders = (FolderDialog) ShadowDialog.getLatestDialog();
        addFolder(folders, "Trip");
        ListView list = folders.findViewById(R.id.list_dialog_folder);
        // Camera plus the new Trip.
        assertEquals(2, list.getCount());
        click(folders, R.id.button_dialog_folder_cancel);
        assertFalse(folders.isShowing());
        // tap throws if Trip is not in the grid, so this checks the grid shows the new folder.
        tap(activity, "Trip");
        activity.onBackPressed();

        activity.findViewById(R.id.button_gallery_folders).performClick();
        folders = (FolderDialog) ShadowDialog.getLatestDialog();
        list = folders.findViewById(R.id.list_dialog_folder);
        // Row 0 then OK opens a folder showing 2 cells, Camera's a.jpg and b.mp4.
        list.performItemClick(null, 0, 0);
        click(folders, R.id.button_dialog_folder_ok);
        assertEquals(2, grid(activity).getCount());
    }

    @Test
    public void folderDialogRefusesEmptyOrExistingNameAndOkWithoutSelection() {
        Activity activity = start();
        activity.findViewById(R.id.button_gallery_folders).performClick();
        FolderDialog folders = (FolderDialog) ShadowDialog.getLatestDialog();
        addFolder(folders, "");
        // An empty name is refused with a toast.
        assertEquals(activity.getString(R.string.no_input_folder), toast());
        addFolder(folders, "Camera");
        // An existing name is refused, and the list stays at one row.
        assertEquals(activity.getString(R.string.same_name_exists), toast());
        assertEquals(1, ((ListView) folders.findViewById(R.id.list_dialog_folder)).getCount());
        click(folders, R.id.button_dialog_folder_ok);
        // OK without a selected row shows a toast and keeps the dialog open.
        assertEquals(activity.getString(R.string.should_select_folder), toast());
        assertTrue(folders.isShowing());
    }
}
