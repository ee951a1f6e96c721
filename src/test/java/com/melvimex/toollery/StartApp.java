/*
 * Launches the main gallery under Robolectric, optionally seeding DCIM with a copied folder and
 * opening it from the grid. It then prints every view with its id, text, on-screen bounds and
 * visibility, and renders the decor view to a PNG, so the laid-out screen can be inspected without
 * a device.
 */
package com.melvimex.toollery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the program under Robolectric; not a test (the suite runs only *Test classes):
 * mvn -q test -Dtest=StartApp -Dfolder=<dir with photos/videos> -Dpng=<out.png>
 * The folder's files are copied into DCIM/<folder name>, MainActivity starts and opens that folder,
 * the view tree is printed and the screen is drawn into the PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String folder = System.getProperty("folder");
        File target = null;
        if (folder != null) {
            File source = new File(folder).getAbsoluteFile();
            target = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/" + source.getName());
            target.mkdirs();
            // Only plain files are copied and subfolders are skipped; Files.copy throws if a file
            // of that name is already in the target.
            for (File file : source.listFiles()) {
                if (file.isFile()) {
                    Files.copy(file.toPath(), new File(target, file.getName()).toPath());
                }
            }
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        GridView grid = activity.findViewById(R.id.grid_gallery);
        // Grid items are compared with the target File, so a click happens only for an item equal
        // to that folder; with no folder property the loop does not run.
        for (int p = 0; target != null && p < grid.getCount(); p++) {
            if (target.equals(grid.getItemAtPosition(p))) {
                grid.performItemClick(null, p, p);
            }
        }
        // Idling runs the click's posted work, so the opened folder is laid out before printing.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        print(decor, "");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Without a png property the image goes to start.png in the working directory.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Prints one line per view, indented two spaces per depth, then recurses into the children of
     * view groups.
     */
    private static void print(View view, String indent) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for ids that no resource defines, and then the raw
                // number is printed instead.
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = " #" + view.getId();
            }
        }
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " " + r.toShortString()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                print(((ViewGroup) view).getChildAt(c), indent + "  ");
            }
        }
    }
}
