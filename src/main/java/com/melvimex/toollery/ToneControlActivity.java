/*
 * Runs an image tone editor: it takes an image path, URI and save options from the launching
 * intent, shows a live preview, and lets the user change brightness, contrast, saturation, colour
 * balance per tonal range, and RGB or per-channel curves. All edits live in one ToneSettings
 * object that the preview and, at save time, an offscreen renderer both read; sliders, the colour
 * picker and the curve view write into it and then request a redraw. A compare button swaps that
 * object to defaults and later restores it from a backup copy, and most edit handlers end any such
 * comparison first. Saving runs in a background task that renders a size-capped copy to a JPEG in
 * a DCIM subfolder, can replace the source, and registers the file with the media store. Presets
 * are written to and read from a fixed binary layout in app storage, and the menuEnabled flag, off
 * while loading, saving or animating the details panel, gates menu taps, back handling and the
 * compare button.
 */
package com.melvimex.toollery;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.melvimex.toollery.animation.ViewHeightAnimation;
import com.melvimex.toollery.ui.ColorCurveView;
import com.melvimex.toollery.ui.ColorShiftButton;
import com.melvimex.toollery.ui.CustomToast;
import com.melvimex.toollery.ui.FileSelectDialog;
import com.melvimex.toollery.ui.FloatingActionBar;
import com.melvimex.toollery.ui.InputDialog;
import com.melvimex.toollery.ui.MessageDialog;
import com.melvimex.toollery.util.ExifHelper;
import com.yalantis.ucrop.callback.BitmapLoadCallback;
import com.yalantis.ucrop.model.ExifInfo;
import com.yalantis.ucrop.util.BitmapLoadUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.margaritov.preference.colorpicker.ColorPickerView;

import jp.co.cyberagent.android.gpuimage.PixelBuffer;

public class ToneControlActivity extends Activity {
    /**
     * Renders the full edit off the main thread and writes it to disk; onPreExecute and
     * onPostExecute run on the main thread and disable and re-enable the menu around the work.
     * Each save creates a new task, because an AsyncTask instance can run only once.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Void> {

        /**
         * Absolute path of the written JPEG; it stays null unless the output stream opened, and
         * onPostExecute reads null as the failure signal.
         */
        private String outputPath;

        @Override
        protected Void doInBackground(Void... param) {
            // AsyncTask worker threads run at background priority by default; this raises the
            // thread to default priority for the decode and render.
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);

            // The size target keeps the upright aspect ratio while bringing the pixel count to
            // about MAX_PIXELS: width = sqrt(MAX * aspect) and height = sqrt(MAX / aspect), so
            // their product is close to MAX. Example with MAX_PIXELS 1,048,576 and a 4000x3000
            // image: aspect 1.333, outputWidth 1182, outputHeight 886, product 1,047,252, which is
            // below 12,000,000, so the image is reduced.
            float inputAspect = (float) imageWidth / imageHeight;
            int outputWidth = (int) Math.sqrt(MAX_PIXELS * inputAspect);
            int outputHeight = (int) Math.sqrt(MAX_PIXELS / inputAspect);

            Bitmap inputBitmap = null;
            // Compares areas, not single sides, in int arithmetic; imageWidth and imageHeight
            // already describe the upright image.
            if (imageWidth * imageHeight < outputWidth * outputHeight) {
                // When the input image is smaller then determined size, it is not resized.
                inputBitmap = rapid.decoder.b_2.a(imagePath).g();
            } else {
                // The orientations that pass this test are the remaining standard values
                // (TRANSPOSE, ROTATE_90, TRANSVERSE, ROTATE_270), whose stored pixels are turned a
                // quarter turn, so the target pair is passed with the height first to match the
                // stored layout.
                if (orientation != ExifInterface.ORIENTATION_UNDEFINED
                        && orientation != ExifInterface.ORIENTATION_NORMAL
                        && orientation != ExifInterface.ORIENTATION_ROTATE_180
                        && orientation != ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                        && orientation != ExifInterface.ORIENTATION_FLIP_VERTICAL) {
                    inputBitmap = rapid.decoder.b_2.a(imagePath)
                            .a(outputHeight, outputWidth)
                            .g();
                } else {
                    inputBitmap = rapid.decoder.b_2.a(imagePath)
                            .a(outputWidth, outputHeight)
                            .g();
                }
            }

            PixelBuffer imageProcessor = null;
            // Same quarter-turn test as above; for those orientations the offscreen buffer gets
            // the decoded bitmap's dimensions swapped, which matches the upright imageWidth by
            // imageHeight shape set in onCreate.
            if (orientation != ExifInterface.ORIENTATION_UNDEFINED
                    && orientation != ExifInterface.ORIENTATION_NORMAL
                    && orientation != ExifInterface.ORIENTATION_ROTATE_180
                    && orientation != ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                    && orientation != ExifInterface.ORIENTATION_FLIP_VERTICAL) {
                imageProcessor = new PixelBuffer(inputBitmap.getHeight(), inputBitmap.getWidth());
            } else {
                imageProcessor = new PixelBuffer(inputBitmap.getWidth(), inputBitmap.getHeight());
            }

            // The renderer reads toneSettings directly, so the save reflects whatever settings are
            // current when the task runs; the OK button ends any comparison first, so the defaults
            // swapped in by beginCompare are not what gets saved.
            ToneCurveRenderer renderer = new ToneCurveRenderer(ToneControlActivity.this, inputBitmap, toneSettings);
            renderer.updateVertices();
            imageProcessor.setRenderer(renderer);

            // The result is taken from the buffer once, and the buffer is destroyed immediately
            // after, so each save builds and tears down its own offscreen surface.
            Bitmap resultBitmap = imageProcessor.getBitmap();

            imageProcessor.destroy();

            Log.i(TAG, "The width of the edited image: " + resultBitmap.getWidth());
            Log.i(TAG, "The height of the edited image: " + resultBitmap.getHeight());

            // Output goes to external storage under DCIM/targetFolder. The mkdir below creates
            // only the last path element, and a failed mkdir is only logged; the FileOutputStream
            // constructor then throws and the catch below reports the failure.
            String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM + "/" + targetFolder;
            File directory = new File(directoryPath);

            if (!directory.exists()) {
                boolean directoryCreated = directory.mkdir();
                if (directoryCreated) {
                    Log.i(TAG, "Target directory was made successfully.");
                } else {
                    Log.w(TAG, "Target directory wasn't made unfortunately.");
                }
            }

            File sourceFile = new File(imagePath);
            File outputFile = new File(directory.getAbsolutePath() + "/" + sourceFile.getName());

            // Finds a free name by adding _N before the extension, starting from duplicateIndex.
            // The field only grows, so later saves in the same session continue the count: with
            // photo.jpg taken and duplicateIndex 0 the file becomes photo_0.jpg and duplicateIndex
            // is left at 1.
            while (outputFile.exists()) {
                String fileName = sourceFile.getName();
                int extensionIndex = fileName.lastIndexOf(".");
                String namePart = fileName.substring(0, extensionIndex);
                String extension = fileName.substring(extensionIndex + 1);
                outputFile = new File(directory.getAbsolutePath() + "/" + namePart + "_" + duplicateIndex + "." + extension);
                duplicateIndex++;
            }

            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(outputFile);
                // JPEG quality comes from the launching intent, 90 when the extra is absent.
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fileOutputStream);
                // outputPath is set right after compress and before the EXIF copy, so an
                // IOException from the EXIF copy still leaves it set and onPostExecute treats the
                // save as done.
                outputPath = outputFile.getAbsolutePath();
                ExifHelper.copyExifAttributes(imagePath, outputPath);
            } catch (IOException e) {
                Log.e(TAG, "The edited image was not saved.");
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException fe) {
                        Log.e(TAG, "FileOutputStream cannot be closed.");
                    }
                }
                // The result bitmap is recycled in the finally block, on success and failure
                // alike, after the stream is closed.
                resultBitmap.recycle();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Blocks menu taps, back and the compare button until onPostExecute turns it back on.
            menuEnabled = false;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void v) {
            // outputPath stays null when the write threw: nothing is registered and the save panel
            // comes back with a failure notice.
            if (outputPath == null) {
                progressBar.setVisibility(View.GONE);
                showSave();
                CustomToast.show(ToneControlActivity.this, R.string.save_failed);
                menuEnabled = true;
                return;
            }

            // Overwrite mode: the source's media-store entry is deleted first, then the new file
            // is moved onto the source path and registered there with the original date taken. If
            // the move fails, an entry is created for the file in the target folder instead; by
            // then the source entry has already been deleted.
            if (overwriteCheckBox.isChecked()) {
                getContentResolver().delete(sourceUri, null, null);
                File outputFile = new File(outputPath);
                File renamedFile = new File(imagePath);

                if (outputFile.renameTo(renamedFile)) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, imagePath);
                    values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
                    // resultUri is what the exit button hands back to the caller, and it does so
                    // only when resultSaved is true.
                    resultUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    Log.i(TAG, "Overwriting was succeed!");
                } else {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, outputPath);
                    values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
                    resultUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    Log.w(TAG, "Overwriting was failed!");
                }
            } else {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, outputPath);
                values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
                resultUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                Log.i(TAG, "New file was saved successfully!");
            }

            progressBar.setVisibility(View.GONE);
            showSave();
            CustomToast.show(ToneControlActivity.this, R.string.save_success);
            // Marks resultUri as valid for the exit result; a later failed save in the same
            // session returns early and leaves both this flag and the earlier resultUri as they
            // were.
            resultSaved = true;
            menuEnabled = true;
        }
    }

    /**
     * Expands the details extension panel to menuDetailsHeight, but only from fully collapsed
     * (height 0), so a call while it is open does nothing. menuDetailsHeight must already have
     * been measured by the post callback in onCreate. The listener keeps menuEnabled off for the
     * 200 ms animation and turns it back on at the end.
     */
    private void slideInDetails() {
        final int parentHeight = detailsExtLayout.getHeight();
        if (parentHeight == 0) {
            Animation animation = new ViewHeightAnimation(detailsExtLayout, menuDetailsHeight, 0);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    menuEnabled = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    menuEnabled = false;
                }
            });
            detailsExtLayout.startAnimation(animation);
        }
    }

    /**
     * Collapses the panel only when its height equals the measured full height, so a call while it
     * is closed does nothing; onClickButton relies on this by calling it on every tab change.
     */
    private void slideOutDetails() {
        final int parentHeight = detailsExtLayout.getHeight();
        if (parentHeight == menuDetailsHeight) {
            Animation animation = new ViewHeightAnimation(detailsExtLayout, -menuDetailsHeight, menuDetailsHeight);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    menuEnabled = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    menuEnabled = false;
                }
            });
            detailsExtLayout.startAnimation(animation);
        }
    }

    /**
     * The picker edits whichever tone range colorChannelId names, storing the colour as three
     * floats in 0..1; for example rgb(255, 128, 0) becomes 1.0, about 0.502 and 0.0. With
     * colorChannelId at -1 no case matches and only a redraw is requested.
     */
    private void initColorPicker() {
        colorPicker = (ColorPickerView) findViewById(R.id.picker_tone_color);
        colorPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                switch (colorChannelId) {
                    case R.id.button_tone_shadows:
                        shadowsButton.setColor(color);
                        toneSettings.shadowsRgb[0] = ((float) Color.red(color)) / 255;
                        toneSettings.shadowsRgb[1] = ((float) Color.green(color)) / 255;
                        toneSettings.shadowsRgb[2] = ((float) Color.blue(color)) / 255;
                        break;
                    case R.id.button_tone_midtones:
                        midtonesButton.setColor(color);
                        toneSettings.midtonesRgb[0] = ((float) Color.red(color)) / 255;
                        toneSettings.midtonesRgb[1] = ((float) Color.green(color)) / 255;
                        toneSettings.midtonesRgb[2] = ((float) Color.blue(color)) / 255;
                        break;
                    case R.id.button_tone_highlights:
                        highlightsButton.setColor(color);
                        toneSettings.highlightsRgb[0] = ((float) Color.red(color)) / 255;
                        toneSettings.highlightsRgb[1] = ((float) Color.green(color)) / 255;
                        toneSettings.highlightsRgb[2] = ((float) Color.blue(color)) / 255;
                        break;
                }
                previewView.requestRender();
            }
        });
    }

    /**
     * Each show and hide helper acts only when the view is in the opposite state, so repeated
     * calls neither replay the fade animation nor change anything.
     */
    private void showColorPicker() {
        if (colorPicker.getVisibility() == View.GONE) {
            colorPicker.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_in_fast));
            colorPicker.setVisibility(View.VISIBLE);
        }
    }

    private void hideColorPicker() {
        if (colorPicker.getVisibility() == View.VISIBLE) {
            colorPicker.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_out_fast));
            colorPicker.setVisibility(View.GONE);
            // A value of -1 here is what onBackPressed and the colour-balance reset read as a
            // closed picker; it is set only when the picker was visible.
            colorChannelId = -1;
        }
    }

    /**
     * Each curve channel button is paired with its own preview apply call: rgb with applyRgbCurve,
     * red with applyRedCurve, green with applyGreenCurve, blue with applyBlueCurve. The same
     * pairing is repeated in the switch handler, the reset handler and loadPreset, and all of them
     * must change together.
     */
    private void initCurveView() {
        curveView = (ColorCurveView) findViewById(R.id.curve_ui_tone_color);

        // The apply calls take no arguments: the preview was built with the shared toneSettings,
        // and curveView was handed that object's array for the channel, so the listener only names
        // which channel to rebuild.
        curveView.setOnCurveChangedListener(new ColorCurveView.OnCurveChangedListener() {
            @Override
            public void onCurveChanged() {
                switch (curveChannelId) {
                    case R.id.button_tone_rgb:
                        previewView.applyRgbCurve();
                        break;
                    case R.id.button_tone_red:
                        previewView.applyRedCurve();
                        break;
                    case R.id.button_tone_green:
                        previewView.applyGreenCurve();
                        break;
                    case R.id.button_tone_blue:
                        previewView.applyBlueCurve();
                        break;
                }
                previewView.requestRender();
            }
        });
    }

    private void showCurveView() {
        if (curveView.getVisibility() == View.GONE) {
            curveView.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_in_fast));
            curveView.setVisibility(View.VISIBLE);
        }
        if (curvesSwitchButton.getVisibility() == View.GONE) {
            curvesSwitchButton.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_in_fast));
            curvesSwitchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * curveChannelId goes back to -1 only when the curve view was visible, so the next channel tap
     * reloads that channel's points and colours.
     */
    private void hideCurveView() {
        if (curveView.getVisibility() == View.VISIBLE) {
            curveView.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_out_fast));
            curveView.setVisibility(View.GONE);
            curveChannelId = -1;
        }
        if (curvesSwitchButton.getVisibility() == View.VISIBLE) {
            curvesSwitchButton.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_out_fast));
            curvesSwitchButton.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the live edit into backupSettings, then shows the defaults. A second call without
     * endCompare in between would copy the defaults over the backup; the compare button calls it
     * only on ACTION_DOWN.
     */
    private void beginCompare() {
        comparing = true;
        backupSettings.copyFrom(toneSettings);
        toneSettings.reset();
        previewView.requestRender();
    }

    /**
     * Restores the backup only while a comparison is active, so every edit handler can call it.
     * They call it before changing anything, because a change made during a comparison would go
     * into the default settings and then be overwritten here.
     */
    private void endCompare() {
        if (comparing) {
            comparing = false;
            toneSettings.copyFrom(backupSettings);
            previewView.requestRender();
        }
    }

    /**
     * menuMode 1 is colour balance and 2 is curves; this hides that mode's floating editor, dims
     * its menu label and sets the mode to 0.
     */
    private void deselectSubMenu() {
        switch (toneSettings.menuMode) {
            case 1:
                hideColorPicker();
                colorBalanceButton.setTextColor(getResources().getColor(R.color.bottomMenuOff));
                break;
            case 2:
                hideCurveView();
                curvesButton.setTextColor(getResources().getColor(R.color.bottomMenuOff));
                break;
        }
        toneSettings.menuMode = 0;
    }

    /**
     * Big-endian binary layout through DataOutputStream: four ints (brightness, contrast,
     * saturation, colour balance), nine floats (shadows, midtones and highlights RGB), then the
     * tp2 part, which holds the menu mode int and, for the rgb, red, green and blue curves in that
     * order, a point count followed by x,y float pairs. With default three-point curves that is 52
     * + 4 + 4 x (4 + 24) = 168 bytes. loadPreset reads the same order, so the two must change
     * together.
     */
    private void savePreset(File outputFile) {
        try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(outputFile));

            dos.writeInt(toneSettings.brightness);
            dos.writeInt(toneSettings.contrast);
            dos.writeInt(toneSettings.saturation);

            dos.writeInt(toneSettings.colorBalance);

            dos.writeFloat(toneSettings.shadowsRgb[0]);
            dos.writeFloat(toneSettings.shadowsRgb[1]);
            dos.writeFloat(toneSettings.shadowsRgb[2]);

            dos.writeFloat(toneSettings.midtonesRgb[0]);
            dos.writeFloat(toneSettings.midtonesRgb[1]);
            dos.writeFloat(toneSettings.midtonesRgb[2]);

            dos.writeFloat(toneSettings.highlightsRgb[0]);
            dos.writeFloat(toneSettings.highlightsRgb[1]);
            dos.writeFloat(toneSettings.highlightsRgb[2]);

            // TP2 format
            dos.writeInt(toneSettings.menuMode);

            int pointCount = toneSettings.rgbCurve.length;
            dos.writeInt(pointCount);
            for (int i = 0; i < pointCount; i++) {
                dos.writeFloat(toneSettings.rgbCurve[i].x);
                dos.writeFloat(toneSettings.rgbCurve[i].y);
            }

            pointCount = toneSettings.redCurve.length;
            dos.writeInt(pointCount);
            for (int i = 0; i < pointCount; i++) {
                dos.writeFloat(toneSettings.redCurve[i].x);
                dos.writeFloat(toneSettings.redCurve[i].y);
            }

            pointCount = toneSettings.greenCurve.length;
            dos.writeInt(pointCount);
            for (int i = 0; i < pointCount; i++) {
                dos.writeFloat(toneSettings.greenCurve[i].x);
                dos.writeFloat(toneSettings.greenCurve[i].y);
            }

            pointCount = toneSettings.blueCurve.length;
            dos.writeInt(pointCount);
            for (int i = 0; i < pointCount; i++) {
                dos.writeFloat(toneSettings.blueCurve[i].x);
                dos.writeFloat(toneSettings.blueCurve[i].y);
            }

            dos.close();

            CustomToast.show(this, R.string.save_preset_success);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the layout written by savePreset. Files whose extension is exactly tp2 carry the menu
     * mode and the curves; any other extension stops after the 52-byte base, switches colour
     * balance on and keeps the current curves. Fields are assigned as they are read, so if reading
     * throws partway the earlier fields keep the file's values and the rest keep their previous
     * ones, and the UI below is refreshed from that state either way.
     */
    private void loadPreset(String inputFilePath) {
        // Clears the active sub-menu first, so the mode read from the file starts from a closed
        // editor and dimmed labels.
        deselectSubMenu();

        final int extensionIndex = inputFilePath.lastIndexOf(".");
        String extension = inputFilePath.substring(extensionIndex + 1);

        try (DataInputStream dis = new DataInputStream(new FileInputStream(inputFilePath))) {

            toneSettings.brightness = dis.readInt();
            toneSettings.contrast = dis.readInt();
            toneSettings.saturation = dis.readInt();

            toneSettings.colorBalance = dis.readInt();

            toneSettings.shadowsRgb[0] = dis.readFloat();
            toneSettings.shadowsRgb[1] = dis.readFloat();
            toneSettings.shadowsRgb[2] = dis.readFloat();

            toneSettings.midtonesRgb[0] = dis.readFloat();
            toneSettings.midtonesRgb[1] = dis.readFloat();
            toneSettings.midtonesRgb[2] = dis.readFloat();

            toneSettings.highlightsRgb[0] = dis.readFloat();
            toneSettings.highlightsRgb[1] = dis.readFloat();
            toneSettings.highlightsRgb[2] = dis.readFloat();

            if (extension.equals("tp2")) {
                toneSettings.menuMode = dis.readInt();

                int pointCount = dis.readInt();
                // A stored count of 0 gives an empty curve array; a negative count throws
                // NegativeArraySizeException, which the catch below handles.
                toneSettings.rgbCurve = new PointF[pointCount];
                for (int i = 0; i < pointCount; i++) {
                    toneSettings.rgbCurve[i] = new PointF(dis.readFloat(), dis.readFloat());
                }

                pointCount = dis.readInt();
                toneSettings.redCurve = new PointF[pointCount];
                for (int i = 0; i < pointCount; i++) {
                    toneSettings.redCurve[i] = new PointF(dis.readFloat(), dis.readFloat());
                }

                pointCount = dis.readInt();
                toneSettings.greenCurve = new PointF[pointCount];
                for (int i = 0; i < pointCount; i++) {
                    toneSettings.greenCurve[i] = new PointF(dis.readFloat(), dis.readFloat());
                }

                pointCount = dis.readInt();
                toneSettings.blueCurve = new PointF[pointCount];
                for (int i = 0; i < pointCount; i++) {
                    toneSettings.blueCurve[i] = new PointF(dis.readFloat(), dis.readFloat());
                }
            } else {
                toneSettings.menuMode = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // setProgress runs each seek bar listener when the value changes, and the listener writes
        // the value back into toneSettings and updates the title. SeekBar clamps to 0..200 first,
        // so a stored brightness of 150 becomes progress 200 and is written back as 100.
        brightnessSeekBar.setProgress(toneSettings.brightness + 100);
        contrastSeekBar.setProgress(toneSettings.contrast + 100);
        saturationSeekBar.setProgress(toneSettings.saturation + 100);
        // Colour balance uses the seek bar value directly, in 0..100.
        colorBalanceSeekBar.setProgress(toneSettings.colorBalance);

        // Converts the 0..1 floats back to 0..255 components; the int cast truncates rather than
        // rounds.
        shadowsButton.setColor(Color.rgb((int) (toneSettings.shadowsRgb[0] * 255), (int) (toneSettings.shadowsRgb[1] * 255), (int) (toneSettings.shadowsRgb[2] * 255)));
        midtonesButton.setColor(Color.rgb((int) (toneSettings.midtonesRgb[0] * 255), (int) (toneSettings.midtonesRgb[1] * 255), (int) (toneSettings.midtonesRgb[2] * 255)));
        highlightsButton.setColor(Color.rgb((int) (toneSettings.highlightsRgb[0] * 255), (int) (toneSettings.highlightsRgb[1] * 255), (int) (toneSettings.highlightsRgb[2] * 255)));

        // All four channels are rebuilt, because a tp2 file replaces every curve array.
        previewView.applyRgbCurve();
        previewView.applyRedCurve();
        previewView.applyGreenCurve();
        previewView.applyBlueCurve();
        previewView.requestRender();

        // Highlights the menu label of the mode read from the preset. deselectSubMenu at the start
        // left both labels dimmed.
        switch (toneSettings.menuMode) {
            case 1:
                colorBalanceButton.setTextColor(getResources().getColor(R.color.mainText));
                break;
            case 2:
                curvesButton.setTextColor(getResources().getColor(R.color.mainText));
                break;
        }
    }

    private void initMenuButtons() {
        brightnessButton = (Button) findViewById(R.id.button_tone_brightness);
        contrastButton = (Button) findViewById(R.id.button_tone_contrast);
        saturationButton = (Button) findViewById(R.id.button_tone_saturation);
        colorBalanceButton = (Button) findViewById(R.id.button_tone_color_balance);
        curvesButton = (Button) findViewById(R.id.button_tone_curves);
        presetButton = (Button) findViewById(R.id.button_tone_preset);
        saveButton = (Button) findViewById(R.id.button_tone_save);
    }

    /**
     * Clears the selected state of all seven bottom-menu buttons; onClickButton then selects the
     * one tapped.
     */
    private void deselectAllMenuButtons() {
        brightnessButton.setSelected(false);
        contrastButton.setSelected(false);
        saturationButton.setSelected(false);
        colorBalanceButton.setSelected(false);
        curvesButton.setSelected(false);
        presetButton.setSelected(false);
        saveButton.setSelected(false);
    }

    /**
     * Brightness is kept in -100..100 and shown on a 0..200 seek bar offset by 100, so progress
     * 130 means brightness 30. The initial progress is set before the listener is attached, so the
     * listener does not run while previewView is still null.
     */
    private void initBrightness() {
        brightnessLayout = (LinearLayout) findViewById(R.id.layout_tone_brightness);

        brightnessSeekBar = (SeekBar) findViewById(R.id.seek_tone_brightness);
        brightnessSeekBar.setMax(200);
        brightnessSeekBar.setProgress(toneSettings.brightness + 100);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                toneSettings.brightness = progress - 100;
                actionBar.setActionBarTitle(getText(R.string.brightness) + " (" + toneSettings.brightness + ")");
                previewView.requestRender();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Ends any comparison before the drag changes the value, so the change lands on
                // the real settings.
                endCompare();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        brightnessResetButton = (ImageButton) findViewById(R.id.button_tone_brightness_reset);
        brightnessResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCompare();
                // Setting progress to 100 fires the listener, which re-renders and updates the
                // title; when brightness is already 0 the progress would not change, so nothing is
                // done.
                if (toneSettings.brightness != 0) {
                    toneSettings.brightness = 0;
                    brightnessSeekBar.setProgress(toneSettings.brightness + 100);
                }
            }
        });
    }

    private void showBrightness() {
        if (brightnessLayout.getVisibility() == View.GONE) {
            brightnessLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_in_fast));
            brightnessLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideBrightness() {
        if (brightnessLayout.getVisibility() == View.VISIBLE) {
            brightnessLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_out_fast));
            brightnessLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same -100..100 over 0..200 mapping, listener and reset pattern as brightness.
     */
    private void initContrast() {
        contrastLayout = (LinearLayout) findViewById(R.id.layout_tone_contrast);

        contrastSeekBar = (SeekBar) findViewById(R.id.seek_tone_contrast);
        contrastSeekBar.setMax(200);
        contrastSeekBar.setProgress(toneSettings.contrast + 100);
        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                toneSettings.contrast = progress - 100;
                actionBar.setActionBarTitle(getText(R.string.contrast) + " (" + toneSettings.contrast + ")");
                previewView.requestRender();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                endCompare();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        contrastResetButton = (ImageButton) findViewById(R.id.button_tone_contrast_reset);
        contrastResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCompare();
                if (toneSettings.contrast != 0) {
                    toneSettings.contrast = 0;
                    contrastSeekBar.setProgress(toneSettings.contrast + 100);
                }
            }
        });
    }

    private void showContrast() {
        if (contrastLayout.getVisibility() == View.GONE) {
            contrastLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_in_fast));
            contrastLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideContrast() {
        if (contrastLayout.getVisibility() == View.VISIBLE) {
            contrastLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_out_fast));
            contrastLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same -100..100 over 0..200 mapping, listener and reset pattern as brightness.
     */
    private void initSaturation() {
        saturationLayout = (LinearLayout) findViewById(R.id.layout_tone_saturation);

        saturationSeekBar = (SeekBar) findViewById(R.id.seek_tone_saturation);
        saturationSeekBar.setMax(200);
        saturationSeekBar.setProgress(toneSettings.saturation + 100);
        saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                toneSettings.saturation = progress - 100;
                actionBar.setActionBarTitle(getText(R.string.saturation) + " (" + toneSettings.saturation + ")");
                previewView.requestRender();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                endCompare();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        saturationResetButton = (ImageButton) findViewById(R.id.button_tone_saturation_reset);
        saturationResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCompare();
                if (toneSettings.saturation != 0) {
                    toneSettings.saturation = 0;
                    saturationSeekBar.setProgress(toneSettings.saturation + 100);
                }
            }
        });
    }

    private void showSaturation() {
        if (saturationLayout.getVisibility() == View.GONE) {
            saturationLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_in_fast));
            saturationLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideSaturation() {
        if (saturationLayout.getVisibility() == View.VISIBLE) {
            saturationLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_out_fast));
            saturationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Three tone-range buttons open the colour picker on their own range, the seek bar sets
     * colorBalance in 0..100 with 100 as the default, and the reset button clears either
     * everything or only the range the picker is on.
     */
    private void initColorBalance() {
        colorBalanceLayout = (LinearLayout) findViewById(R.id.layout_tone_color_balance);

        shadowsButton = (ColorShiftButton) findViewById(R.id.button_tone_shadows);
        midtonesButton = (ColorShiftButton) findViewById(R.id.button_tone_midtones);
        highlightsButton = (ColorShiftButton) findViewById(R.id.button_tone_highlights);

        shadowsButton.setText(getText(R.string.shadows).toString());
        midtonesButton.setText(getText(R.string.midtones).toString());
        highlightsButton.setText(getText(R.string.highlights).toString());

        shadowsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while menuEnabled is false. colorChannelId is set before the picker is
                // loaded with this range's current colour, so the picker listener writes its edits
                // to this range.
                if (menuEnabled) {
                    actionBar.setActionBarTitle(getText(R.string.color_balance) + " (SHAD)");
                    colorChannelId = R.id.button_tone_shadows;
                    colorPicker.setColor(Color.rgb((int) (toneSettings.shadowsRgb[0] * 255), (int) (toneSettings.shadowsRgb[1] * 255), (int) (toneSettings.shadowsRgb[2] * 255)));
                    showColorPicker();
                }
            }
        });

        midtonesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuEnabled) {
                    actionBar.setActionBarTitle(getText(R.string.color_balance) + " (MID)");
                    colorChannelId = R.id.button_tone_midtones;
                    colorPicker.setColor(Color.rgb((int) (toneSettings.midtonesRgb[0] * 255), (int) (toneSettings.midtonesRgb[1] * 255), (int) (toneSettings.midtonesRgb[2] * 255)));
                    showColorPicker();
                }
            }
        });

        highlightsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuEnabled) {
                    actionBar.setActionBarTitle(getText(R.string.color_balance) + " (HIGH)");
                    colorChannelId = R.id.button_tone_highlights;
                    colorPicker.setColor(Color.rgb((int) (toneSettings.highlightsRgb[0] * 255), (int) (toneSettings.highlightsRgb[1] * 255), (int) (toneSettings.highlightsRgb[2] * 255)));
                    showColorPicker();
                }
            }
        });

        colorBalanceSeekBar = (SeekBar) findViewById(R.id.seek_tone_color_balance);
        colorBalanceSeekBar.setMax(100);
        colorBalanceSeekBar.setProgress(toneSettings.colorBalance);
        colorBalanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                toneSettings.colorBalance = progress;
                actionBar.setActionBarTitle(getText(R.string.color_balance) + " (" + toneSettings.colorBalance + ")");
                previewView.requestRender();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                endCompare();
                // Dragging the balance strength also closes the picker, which sets colorChannelId
                // back to -1.
                hideColorPicker();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        colorBalanceResetButton = (ImageButton) findViewById(R.id.button_tone_color_balance_reset);
        colorBalanceResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCompare();
                // With the picker closed (-1) everything is reset: strength to 100 and all nine
                // tone components to 0, shown as black buttons. With a range open, only that range
                // is zeroed and the picker shows black as well.
                switch (colorChannelId) {
                    case -1:
                        // Guarded because setProgress fires the listener only on a change; the
                        // render request after the switch covers both cases.
                        if (toneSettings.colorBalance != 100) {
                            toneSettings.colorBalance = 100;
                            colorBalanceSeekBar.setProgress(toneSettings.colorBalance);
                        }
                        for (int i = 0; i < 3; i++) {
                            toneSettings.shadowsRgb[i] = 0;
                            toneSettings.midtonesRgb[i] = 0;
                            toneSettings.highlightsRgb[i] = 0;
                        }
                        shadowsButton.setColor(Color.BLACK);
                        midtonesButton.setColor(Color.BLACK);
                        highlightsButton.setColor(Color.BLACK);
                        break;
                    case R.id.button_tone_shadows:
                        toneSettings.shadowsRgb[0] = 0;
                        toneSettings.shadowsRgb[1] = 0;
                        toneSettings.shadowsRgb[2] = 0;
                        colorPicker.setColor(Color.rgb((int) (toneSettings.shadowsRgb[0] * 255), (int) (toneSettings.shadowsRgb[1] * 255), (int) (toneSettings.shadowsRgb[2] * 255)));
                        shadowsButton.setColor(Color.BLACK);
                        break;
                    case R.id.button_tone_midtones:
                        toneSettings.midtonesRgb[0] = 0;
                        toneSettings.midtonesRgb[1] = 0;
                        toneSettings.midtonesRgb[2] = 0;
                        colorPicker.setColor(Color.rgb((int) (toneSettings.midtonesRgb[0] * 255), (int) (toneSettings.midtonesRgb[1] * 255), (int) (toneSettings.midtonesRgb[2] * 255)));
                        midtonesButton.setColor(Color.BLACK);
                        break;
                    case R.id.button_tone_highlights:
                        toneSettings.highlightsRgb[0] = 0;
                        toneSettings.highlightsRgb[1] = 0;
                        toneSettings.highlightsRgb[2] = 0;
                        colorPicker.setColor(Color.rgb((int) (toneSettings.highlightsRgb[0] * 255), (int) (toneSettings.highlightsRgb[1] * 255), (int) (toneSettings.highlightsRgb[2] * 255)));
                        highlightsButton.setColor(Color.BLACK);
                        break;
                }
                previewView.requestRender();
            }
        });
    }

    private void showColorBalance() {
        if (colorBalanceLayout.getVisibility() == View.GONE) {
            colorBalanceLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_in_fast));
            colorBalanceLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideColorBalance() {
        if (colorBalanceLayout.getVisibility() == View.VISIBLE) {
            colorBalanceLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_out_fast));
            colorBalanceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the curve channel buttons, the point-count switch and the curve reset. curveChannelId
     * holds the selected channel button id, or -1 while the curve view is closed.
     */
    private void initCurves() {
        curvesLayout = (LinearLayout) findViewById(R.id.layout_tone_curves);

        curvesSwitchButton = (FloatingActionButton) findViewById(R.id.button_tone_switch_curves_points);

        rgbButton = (Button) findViewById(R.id.button_tone_rgb);
        redButton = (Button) findViewById(R.id.button_tone_red);
        greenButton = (Button) findViewById(R.id.button_tone_green);
        blueButton = (Button) findViewById(R.id.button_tone_blue);

        curvesResetButton = (ImageButton) findViewById(R.id.button_tone_curves_reset);

        // Cycles the open channel's point count through 3, 4, 5, 6, 7 and back to 3. Below 7
        // points the curve is rebuilt with one more point, evenly spaced on the diagonal, and any
        // edits are discarded; 3 points become (0,0), (1/3,1/3), (2/3,2/3), (1,1). At 7 points it
        // resets to the three-point default. The icon then shows reset at 7 points and add
        // otherwise.
        curvesSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (curveChannelId) {
                    case R.id.button_tone_rgb:
                        if (toneSettings.rgbCurve.length == 7) {
                            toneSettings.resetRgbCurve();
                        } else {
                            toneSettings.makeRgbCurve(toneSettings.rgbCurve.length);
                        }
                        if (toneSettings.rgbCurve.length == 7) {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_reset);
                        } else {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_add);
                        }
                        previewView.applyRgbCurve();
                        curveView.setPoints(toneSettings.rgbCurve);
                        break;
                    case R.id.button_tone_red:
                        if (toneSettings.redCurve.length == 7) {
                            toneSettings.resetRedCurve();
                        } else {
                            toneSettings.makeRedCurve(toneSettings.redCurve.length);
                        }
                        if (toneSettings.redCurve.length == 7) {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_reset);
                        } else {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_add);
                        }
                        previewView.applyRedCurve();
                        curveView.setPoints(toneSettings.redCurve);
                        break;
                    case R.id.button_tone_green:
                        if (toneSettings.greenCurve.length == 7) {
                            toneSettings.resetGreenCurve();
                        } else {
                            toneSettings.makeGreenCurve(toneSettings.greenCurve.length);
                        }
                        if (toneSettings.greenCurve.length == 7) {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_reset);
                        } else {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_add);
                        }
                        previewView.applyGreenCurve();
                        curveView.setPoints(toneSettings.greenCurve);
                        break;
                    case R.id.button_tone_blue:
                        if (toneSettings.blueCurve.length == 7) {
                            toneSettings.resetBlueCurve();
                        } else {
                            toneSettings.makeBlueCurve(toneSettings.blueCurve.length);
                        }
                        if (toneSettings.blueCurve.length == 7) {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_reset);
                        } else {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_add);
                        }
                        previewView.applyBlueCurve();
                        curveView.setPoints(toneSettings.blueCurve);
                        break;
                }
                previewView.requestRender();
                curveView.invalidate();
            }
        });

        rgbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuEnabled) {
                    actionBar.setActionBarTitle(getText(R.string.rgb) + " " + getText(R.string.channel));
                    // Points and colours are reloaded only when the channel changes, so tapping
                    // the open channel again leaves the view as it is.
                    if (curveChannelId != R.id.button_tone_rgb) {
                        curveChannelId = R.id.button_tone_rgb;
                        curveView.setPoints(toneSettings.rgbCurve);
                        curveView.setColors(Color.WHITE, Color.BLACK);
                        curveView.invalidate();

                        if (toneSettings.rgbCurve.length == 7) {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_reset);
                        } else {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_add);
                        }
                    }
                    showCurveView();
                }
            }
        });

        redButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuEnabled) {
                    actionBar.setActionBarTitle(getText(R.string.red) + " " + getText(R.string.channel));
                    if (curveChannelId != R.id.button_tone_red) {
                        curveChannelId = R.id.button_tone_red;
                        curveView.setPoints(toneSettings.redCurve);
                        curveView.setColors(Color.WHITE, Color.RED);
                        curveView.invalidate();

                        if (toneSettings.redCurve.length == 7) {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_reset);
                        } else {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_add);
                        }
                    }
                    showCurveView();
                }
            }
        });

        greenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuEnabled) {
                    actionBar.setActionBarTitle(getText(R.string.green) + " " + getText(R.string.channel));
                    if (curveChannelId != R.id.button_tone_green) {
                        curveChannelId = R.id.button_tone_green;
                        curveView.setPoints(toneSettings.greenCurve);
                        curveView.setColors(Color.WHITE, Color.GREEN);
                        curveView.invalidate();

                        if (toneSettings.greenCurve.length == 7) {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_reset);
                        } else {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_add);
                        }
                    }
                    showCurveView();
                }
            }
        });

        blueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuEnabled) {
                    actionBar.setActionBarTitle(getText(R.string.blue) + " " + getText(R.string.channel));
                    if (curveChannelId != R.id.button_tone_blue) {
                        curveChannelId = R.id.button_tone_blue;
                        curveView.setColors(Color.WHITE, Color.BLUE);
                        curveView.setPoints(toneSettings.blueCurve);
                        curveView.invalidate();

                        if (toneSettings.blueCurve.length == 7) {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_reset);
                        } else {
                            curvesSwitchButton.setImageResource(R.drawable.toollery_ic_add);
                        }
                    }
                    showCurveView();
                }
            }
        });

        // With the curve view closed (-1) all four curves reset. With a channel open only that one
        // resets, and the view is given the new array, because a reset replaces the array instead
        // of editing the one the view holds.
        curvesResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCompare();
                switch (curveChannelId) {
                    case -1:
                        toneSettings.resetRgbCurve();
                        toneSettings.resetRedCurve();
                        toneSettings.resetGreenCurve();
                        toneSettings.resetBlueCurve();

                        previewView.applyRgbCurve();
                        previewView.applyRedCurve();
                        previewView.applyGreenCurve();
                        previewView.applyBlueCurve();
                        break;
                    case R.id.button_tone_rgb:
                        toneSettings.resetRgbCurve();
                        curveView.setPoints(toneSettings.rgbCurve);
                        curveView.invalidate();

                        previewView.applyRgbCurve();
                        break;
                    case R.id.button_tone_red:
                        toneSettings.resetRedCurve();
                        curveView.setPoints(toneSettings.redCurve);
                        curveView.invalidate();

                        previewView.applyRedCurve();
                        break;
                    case R.id.button_tone_green:
                        toneSettings.resetGreenCurve();
                        curveView.setPoints(toneSettings.greenCurve);
                        curveView.invalidate();

                        previewView.applyGreenCurve();
                        break;
                    case R.id.button_tone_blue:
                        toneSettings.resetBlueCurve();
                        curveView.setPoints(toneSettings.blueCurve);
                        curveView.invalidate();

                        previewView.applyBlueCurve();
                        break;
                }
                previewView.requestRender();
            }
        });
    }

    private void showCurves() {
        if (curvesLayout.getVisibility() == View.GONE) {
            curvesLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_in_fast));
            curvesLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideCurves() {
        if (curvesLayout.getVisibility() == View.VISIBLE) {
            curvesLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_out_fast));
            curvesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Presets are stored as tone/<name>.tp2 under the app's files directory. A name must be
     * non-empty, at most 8 characters and not among the names loaded from the raw filters
     * resource. An existing file of the same name is replaced only after confirmation.
     */
    private void initPreset() {
        presetLayout = (LinearLayout) findViewById(R.id.layout_tone_preset);

        presetSaveButton = (ImageButton) findViewById(R.id.button_tone_preset_save);
        presetLoadButton = (ImageButton) findViewById(R.id.button_tone_preset_load);

        presetSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final InputDialog dialog = new InputDialog(ToneControlActivity.this, R.drawable.toollery_ic_tone_preset);
                dialog.setCallback(new InputDialog.InputCallback() {
                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(final String inputText) {
                        if (inputText.length() == 0) {
                            CustomToast.show(ToneControlActivity.this, R.string.no_input_preset);
                        } else {
                            if (dialog.containsName(inputText)) {
                                CustomToast.show(ToneControlActivity.this, R.string.same_filter_name);
                            } else {
                                // A failed mkdir is only logged; savePreset then cannot open the
                                // file and prints the IOException without a toast.
                                File saveFolder = new File(getFilesDir() + "/tone");
                                if (!saveFolder.exists()) {
                                    if (saveFolder.mkdir()) {
                                        Log.i(TAG, "Tone preset directory was made successfully.");
                                    } else {
                                        Log.w(TAG, "Tone preset directory wasn't made unfortunately.");
                                    }
                                }
                                final File outputFile = new File(saveFolder.getAbsolutePath() + "/" + inputText + ".tp2");
                                if (outputFile.exists()) {
                                    final MessageDialog messageDialog = new MessageDialog(ToneControlActivity.this, R.drawable.toollery_ic_tone_preset);

                                    messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dlg) {
                                            messageDialog.setMessageText(R.string.same_name_exists);
                                        }
                                    });

                                    messageDialog.setListener(new MessageDialog.MessageDialogListener() {
                                        @Override
                                        public void onOk() {
                                            // Both dialogs close only after the overwrite is
                                            // written; cancelling the confirmation returns to the
                                            // name dialog.
                                            savePreset(outputFile);
                                            messageDialog.dismiss();
                                            dialog.dismiss();
                                        }

                                        @Override
                                        public void onCancel() {
                                            messageDialog.dismiss();
                                        }
                                    });

                                    messageDialog.show();
                                } else {
                                    savePreset(outputFile);
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                });
                dialog.show();
                dialog.setMaxLength(8);
                dialog.setHintRes(R.string.input_preset_name);
                dialog.loadExistingNames(getResources().openRawResource(R.raw.filters));
            }
        });

        presetLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FileSelectDialog dialog = new FileSelectDialog(ToneControlActivity.this);
                dialog.setListener(new FileSelectDialog.FileSelectListener() {
                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onFileSelected(String filePath) {
                        // A null path means nothing was selected; the dialog stays open and shows
                        // a hint.
                        if (filePath == null) {
                            CustomToast.show(ToneControlActivity.this, R.string.select_item);
                        } else {
                            loadPreset(filePath);
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    private void showPreset() {
        if (presetLayout.getVisibility() == View.GONE) {
            presetLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_in_fast));
            presetLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hidePreset() {
        if (presetLayout.getVisibility() == View.VISIBLE) {
            presetLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_out_fast));
            presetLayout.setVisibility(View.GONE);
        }
    }

    /**
     * OK closes the save panel and starts a save; Cancel returns to the brightness tab and scrolls
     * the menu strip back to its start.
     */
    private void initSave() {
        saveLayout = (LinearLayout) findViewById(R.id.layout_tone_save);

        overwriteCheckBox = (CheckBox) findViewById(R.id.check_tone_save);
        okButton = (ImageButton) findViewById(R.id.button_tone_ok);
        cancelButton = (ImageButton) findViewById(R.id.button_tone_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends any comparison so the task renders the real settings and not the defaults
                // that beginCompare swapped in.
                endCompare();
                hideSave();
                // The save panel stays hidden until onPostExecute shows it again, on success or
                // failure.
                new SaveImageTask().execute();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSave();
                // onClickButton switches to the brightness tab only when menuEnabled is true.
                onClickButton(brightnessButton);
                scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
            }
        });
    }

    private void showSave() {
        if (saveLayout.getVisibility() == View.GONE) {
            saveLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_in_fast));
            saveLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideSave() {
        if (saveLayout.getVisibility() == View.VISIBLE) {
            saveLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_out_fast));
            saveLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onResume, so the listeners are set again and a new ad request is made each time
     * the activity resumes.
     */
    private void initExit() {
        exitLayout = (LinearLayout) findViewById(R.id.layout_exitview);
        final Button exitOkButton = (Button) findViewById(R.id.button_exitview_ok);
        final Button exitCancelButton = (Button) findViewById(R.id.button_exitview_cancel);
        adView = (NativeExpressAdView) findViewById(R.id.adview_exitview_ad);

        exitOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent, carrying AdShown and the saved URI, goes back only after a
                // successful save; otherwise setResult is not called and the caller receives the
                // default RESULT_CANCELED with no data.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("AdShown", true);
                if (resultSaved) {
                    resultIntent.setData(resultUri);
                    setResult(Activity.RESULT_OK, resultIntent);
                }
                finish();
            }
        });

        exitCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExit();
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .a(true)
                .a();
        adView.setVideoOptions(videoOptions);

        videoController = adView.getVideoController();
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void d() {
                super.d();
            }
        });

        adView.setAdListener(new AdListener() {
            @Override
            public void a() {
                if (videoController.hasVideoContent()) {
                    Log.d(TAG, "Received an ad that contains a video asset.");
                } else {
                    Log.d(TAG, "Received an ad that does not contain a video asset.");
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Flips the exit overlay between shown and hidden; back and the overlay's cancel button both
     * use it.
     */
    private void toggleExit() {
        if (exitLayout.getVisibility() == View.GONE) {
            exitLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_in_fast));
            exitLayout.setVisibility(View.VISIBLE);
        } else {
            exitLayout.setAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_out_fast));
            exitLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Back closes the innermost open editor first: the colour picker, then the curve view, and
     * only after that toggles the exit overlay. The -1 channel ids mark those editors as closed.
     * It does nothing while menuEnabled is false, for example during loading or saving.
     */
    @Override
    public void onBackPressed() {
        if (menuEnabled) {
            if (colorChannelId != -1) {
                hideColorPicker();
            } else if (curveChannelId != -1) {
                hideCurveView();
            } else {
                toggleExit();
            }
        }
    }

    /**
     * Switches bottom-menu tabs. Tapping a different tab first hides every panel and editor and
     * collapses the details extension; tapping the current tab skips that, so colour balance and
     * curves can toggle in place. selectedButtonId starts at -1, so the first call from the load
     * callback also hides everything.
     */
    public void onClickButton(View v) {
        if (menuEnabled) {
            if (selectedButtonId != v.getId()) {
                deselectAllMenuButtons();
                hideBrightness();
                hideContrast();
                hideSaturation();
                hideColorBalance();
                slideOutDetails();
                hideColorPicker();
                hideCurves();
                hideCurveView();
                hidePreset();
                hideSave();
            }
            // Runs on every tap, including repeat taps on the current tab.
            endCompare();
            switch (v.getId()) {
                case R.id.button_tone_brightness:
                    selectedButtonId = R.id.button_tone_brightness;
                    brightnessButton.setSelected(true);
                    actionBar.setActionBarTitle(getText(R.string.brightness) + " (" + toneSettings.brightness + ")");
                    showBrightness();
                    break;
                case R.id.button_tone_contrast:
                    selectedButtonId = R.id.button_tone_contrast;
                    contrastButton.setSelected(true);
                    actionBar.setActionBarTitle(getText(R.string.contrast) + " (" + toneSettings.contrast + ")");
                    showContrast();
                    break;
                case R.id.button_tone_saturation:
                    selectedButtonId = R.id.button_tone_saturation;
                    saturationButton.setSelected(true);
                    actionBar.setActionBarTitle(getText(R.string.saturation) + " (" + toneSettings.saturation + ")");
                    showSaturation();
                    break;
                case R.id.button_tone_color_balance:
                    selectedButtonId = R.id.button_tone_color_balance;
                    colorBalanceButton.setSelected(true);

                    // Tapping colour balance while it is the active mode turns it off (menuMode 0,
                    // title shows OFF). Otherwise it replaces any curves mode with mode 1 and
                    // highlights its label. The panel opens in both cases.
                    if (toneSettings.menuMode == 1) {
                        deselectSubMenu();
                        actionBar.setActionBarTitle(getText(R.string.color_balance) + " OFF");
                    } else {
                        if (toneSettings.menuMode != 0) {
                            deselectSubMenu();
                        }
                        toneSettings.menuMode = 1;
                        colorBalanceButton.setTextColor(getResources().getColor(R.color.mainText));
                        actionBar.setActionBarTitle(getText(R.string.color_balance) + " (" + toneSettings.colorBalance + ")");
                    }

                    // Only the colour-balance tab expands the details extension; any tab change
                    // collapses it through slideOutDetails.
                    slideInDetails();
                    showColorBalance();
                    // A redraw is requested because menuMode in the shared settings may have
                    // changed.
                    previewView.requestRender();
                    break;
                case R.id.button_tone_curves:
                    selectedButtonId = R.id.button_tone_curves;
                    curvesButton.setSelected(true);

                    // Same toggle as colour balance, here for menuMode 2; the curves tab does not
                    // expand the details extension.
                    if (toneSettings.menuMode == 2) {
                        deselectSubMenu();
                        actionBar.setActionBarTitle(getText(R.string.curves) + " OFF");
                    } else {
                        if (toneSettings.menuMode != 0) {
                            deselectSubMenu();
                        }
                        toneSettings.menuMode = 2;
                        curvesButton.setTextColor(getResources().getColor(R.color.mainText));
                        actionBar.setActionBarTitle(getText(R.string.curves));
                    }

                    showCurves();
                    previewView.requestRender();
                    break;
                case R.id.button_tone_preset:
                    selectedButtonId = R.id.button_tone_preset;
                    presetButton.setSelected(true);
                    actionBar.setActionBarTitle(R.string.preset);
                    showPreset();
                    break;
                case R.id.button_tone_save:
                    selectedButtonId = R.id.button_tone_save;
                    saveButton.setSelected(true);
                    actionBar.setActionBarTitle(R.string.save);
                    showSave();
                    break;
            }
        }
    }

    /**
     * Reads launch options from the intent, measures the source image, builds the layout and
     * editors, and waits to load the bitmap until the image area has been laid out.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // setNavigationBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.bottomMenuSelected));
        }

        Intent intent = getIntent();
        // Code 1 selects 4,194,304 pixels and code 2 selects 16,777,216. Any other code selects
        // MAX_PIXELS_FOR_SMALL_IMAGE.
        int maxPixelsCode = intent.getIntExtra("settings_mpl", 0);
        if (maxPixelsCode == 1) {
            MAX_PIXELS = MAX_PIXELS_FOR_FULLHD_IMAGE;
        } else if (maxPixelsCode == 2) {
            MAX_PIXELS = MAX_PIXELS_FOR_QHD_IMAGE;
        } else {
            MAX_PIXELS = MAX_PIXELS_FOR_SMALL_IMAGE;
        }

        Log.i(TAG, "MAX_PIXELS : " + MAX_PIXELS);

        // sourceUri is what the preview decodes and, in overwrite mode, the media entry that gets
        // deleted; imagePath is the file the saved image is rendered from.
        sourceUri = intent.getData();

        imagePath = intent.getStringExtra("itemPath");
        // Defaults when the extras are absent: date taken 0, JPEG quality 90 and the folder
        // Toollery, set just below. imagePath has no default.
        dateTaken = intent.getLongExtra("image_datetaken", 0);
        jpegQuality = intent.getIntExtra("settings_jpeg_quality", 90);
        targetFolder = intent.getStringExtra("settings_target_folder");

        if (targetFolder == null) {
            targetFolder = "Toollery";
        }

        orientation = ExifHelper.readOrientation(imagePath);
        // Only the bounds are decoded here, so no pixels are allocated. For the quarter-turn
        // orientations, width and height are swapped so that imageWidth by imageHeight is the
        // upright size; a 4000x3000 file tagged ROTATE_90 gives imageWidth 3000 and imageHeight
        // 4000.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        if (orientation != ExifInterface.ORIENTATION_UNDEFINED
                && orientation != ExifInterface.ORIENTATION_NORMAL
                && orientation != ExifInterface.ORIENTATION_ROTATE_180
                && orientation != ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                && orientation != ExifInterface.ORIENTATION_FLIP_VERTICAL) {
            imageWidth = options.outHeight;
            imageHeight = options.outWidth;
        } else {
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
        }

        setContentView(R.layout.toollery_activity_tone_control);

        actionBar = (FloatingActionBar) findViewById(R.id.actionbar_tone_control);
        actionBar.setShowAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_in_slow));
        actionBar.setHideAnimation(AnimationUtils.loadAnimation(ToneControlActivity.this, R.anim.toollery_fade_out_slow));

        imageLayout = (RelativeLayout) findViewById(R.id.layout_tone_image);
        // Tapping the image area closes the colour picker and the curve view if they are open.
        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideColorPicker();
                hideCurveView();
            }
        });

        // The runnable runs after onCreate has returned and imageLayout has been laid out, so the
        // canvas size is real and toneSettings, created further down, already exists when the
        // preview is built. The sourceBitmap check keeps a second run from loading the image
        // again.
        imageLayout.post(new Runnable() {
            @Override
            public void run() {
                canvasWidth = imageLayout.getWidth();
                canvasHeight =  imageLayout.getHeight();

                if (sourceBitmap == null) {
                    progressBar.setVisibility(View.VISIBLE);
                    // The preview is decoded only up to the device's maximum bitmap size,
                    // regardless of MAX_PIXELS, which bounds only the saved image.
                    int maxSize = BitmapLoadUtils.calculateMaxBitmapSize(ToneControlActivity.this);
                    BitmapLoadUtils.decodeBitmapInBackground(ToneControlActivity.this, sourceUri, null, maxSize, maxSize, new BitmapLoadCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, ExifInfo exif, String imageInputPath, String imageOutputPath) {
                            sourceBitmap =  bitmap;

                            previewView = new ToneControlView(ToneControlActivity.this, sourceBitmap, toneSettings);
                            RelativeLayout.LayoutParams layoutParams;
                            // Fits the preview inside the canvas while keeping the bitmap's
                            // aspect: if the canvas is relatively wider, the height fills it,
                            // otherwise the width does. A 1080x1500 canvas with a 2000x1500 bitmap
                            // gives 1080x810; the same canvas with a 1000x2000 bitmap gives
                            // 750x1500.
                            if ((float) canvasWidth / canvasHeight > (float) sourceBitmap.getWidth() / sourceBitmap.getHeight()) {
                                layoutParams = new RelativeLayout.LayoutParams((int) (canvasHeight * ((float) sourceBitmap.getWidth() / sourceBitmap.getHeight())), canvasHeight);
                            } else {
                                layoutParams = new RelativeLayout.LayoutParams(canvasWidth, (int) (canvasWidth * ((float) sourceBitmap.getHeight() / sourceBitmap.getWidth())));
                            }

                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                            previewView.setLayoutParams(layoutParams);
                            // Index 0 places the preview first among imageLayout's children, so
                            // the others are drawn over it.
                            imageLayout.addView(previewView, 0);

                            progressBar.setVisibility(View.GONE);
                            // Editing becomes possible only here; the following onClickButton call
                            // opens the brightness tab.
                            menuEnabled = true;
                            onClickButton(brightnessButton);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            CustomToast.show(ToneControlActivity.this, R.string.load_failed);
                            finish();
                        }
                    });
                }
            }
        });

        scrollView = (HorizontalScrollView) findViewById(R.id.scroll_tone_menu);

        menuDetailsLayout = (RelativeLayout) findViewById(R.id.layout_tone_menu_details);
        // Measures the full details height once it is laid out; the slide animations use it as the
        // open height.
        menuDetailsLayout.post(new Runnable() {
            @Override
            public void run() {
                menuDetailsHeight = menuDetailsLayout.getHeight();
            }
        });

        detailsExtLayout = (LinearLayout) findViewById(R.id.layout_tone_menu_details_ext);
        progressBar = (ProgressBar) findViewById(R.id.progress_tone);
        // toneSettings is the live edit shared with the preview and the save task, and
        // backupSettings holds that edit during a comparison.
        toneSettings = new ToneSettings(orientation);
        backupSettings = new ToneSettings(orientation);

        // colorPicker and curveView are read only inside listeners, so they can be set after
        // initColorBalance and initCurves, which register those listeners.
        initMenuButtons();
        initBrightness();
        initContrast();
        initSaturation();
        initColorBalance();
        initColorPicker();
        initCurves();
        initCurveView();
        initPreset();
        initSave();

        compareButton = (FloatingActionButton) findViewById(R.id.button_tone_compare);
        // Holding the compare button shows the unedited image: ACTION_DOWN starts the comparison
        // and ACTION_UP ends it. Other actions, ACTION_CANCEL among them, return false and leave a
        // running comparison in place until the next endCompare. While menuEnabled is false every
        // event is consumed and ignored.
        compareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = true;
                if (menuEnabled) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            beginCompare();
                            break;
                        case MotionEvent.ACTION_UP:
                            endCompare();
                            break;
                        default:
                            handled = false;
                            break;
                    }
                }
                return handled;
            }
        });
    }

    /**
     * Releases the preview only if it was created, then drops references to views and state;
     * System.gc is only a request to the runtime.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        sourceBitmap = null;

        // The preview is only created once the image has been loaded
        if (previewView != null) {
            previewView.release();
        }
        previewView = null;

        toneSettings = null;
        backupSettings = null;

        imagePath = null;
        targetFolder = null;

        videoController = null;
        adView = null;
        exitLayout = null;

        sourceUri = null;
        resultUri = null;

        progressBar = null;

        overwriteCheckBox = null;

        brightnessSeekBar = null;
        contrastSeekBar = null;
        saturationSeekBar = null;
        colorBalanceSeekBar = null;

        curveView = null;
        colorPicker = null;
        shadowsButton = null;
        midtonesButton = null;
        highlightsButton = null;

        presetSaveButton = null;
        presetLoadButton = null;

        okButton = null;
        cancelButton = null;

        brightnessResetButton = null;
        contrastResetButton = null;
        saturationResetButton = null;
        colorBalanceResetButton = null;
        curvesResetButton = null;

        blueButton = null;
        redButton = null;
        greenButton = null;
        rgbButton = null;

        brightnessButton = null;
        contrastButton = null;
        saturationButton = null;
        colorBalanceButton = null;
        curvesButton = null;
        presetButton = null;
        saveButton = null;
        compareButton = null;
        curvesSwitchButton = null;

        scrollView = null;

        saveLayout = null;
        presetLayout = null;
        curvesLayout = null;
        colorBalanceLayout = null;
        saturationLayout = null;
        contrastLayout = null;
        brightnessLayout = null;
        detailsExtLayout = null;
        imageLayout = null;
        menuDetailsLayout = null;

        actionBar = null;

        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initExit();
    }

    /**
     * Full edit state shared by the preview, the save renderer and presets. brightness, contrast
     * and saturation range over -100..100; colorBalance over 0..100 with 100 as the default; the
     * three tone colours are RGB in 0..1, all 0 by default. menuMode is 0 for none, 1 for colour
     * balance or 2 for curves, and each curve is a PointF array from (0,0) to (1,1) with three
     * points by default.
     */
    public class ToneSettings {
        /**
         * EXIF orientation of the source image, given at construction.
         */
        int orientation = 0;
        int brightness = 0;
        int contrast = 0;
        int saturation = 0;
        int colorBalance = 100;
        float[] shadowsRgb = {0, 0, 0};
        float[] midtonesRgb = {0, 0, 0};
        float[] highlightsRgb = {0, 0, 0};
        int menuMode = 0;
        PointF[] rgbCurve = null;
        PointF[] redCurve = null;
        PointF[] greenCurve = null;
        PointF[] blueCurve = null;


        ToneSettings (int orientation) {
            this.orientation = orientation;
            rgbCurve = new PointF[] {new PointF(0, 0), new PointF(0.5f, 0.5f), new PointF(1, 1)};
            redCurve = new PointF[] {new PointF(0, 0), new PointF(0.5f, 0.5f), new PointF(1, 1)};
            greenCurve = new PointF[] {new PointF(0, 0), new PointF(0.5f, 0.5f), new PointF(1, 1)};
            blueCurve = new PointF[] {new PointF(0, 0), new PointF(0.5f, 0.5f), new PointF(1, 1)};
        }

        /**
         * Assigns new arrays instead of clearing the existing ones. beginCompare depends on this:
         * backupSettings still holds the old curve arrays by reference. This also sets orientation
         * to ORIENTATION_UNDEFINED.
         */
        void reset() {
            orientation = ExifInterface.ORIENTATION_UNDEFINED;
            brightness = 0;
            contrast = 0;
            saturation = 0;
            colorBalance = 100;
            shadowsRgb = new float[]{0, 0, 0};
            midtonesRgb = new float[]{0, 0, 0};
            highlightsRgb = new float[]{0, 0, 0};
            menuMode = 0;
            rgbCurve = new PointF[] {new PointF(0, 0), new PointF(0.5f, 0.5f), new PointF(1, 1)};
            redCurve = new PointF[] {new PointF(0, 0), new PointF(0.5f, 0.5f), new PointF(1, 1)};
            greenCurve = new PointF[] {new PointF(0, 0), new PointF(0.5f, 0.5f), new PointF(1, 1)};
            blueCurve = new PointF[] {new PointF(0, 0), new PointF(0.5f, 0.5f), new PointF(1, 1)};
        }

        /**
         * Builds pointCount + 1 evenly spaced points on the identity diagonal; pointCount 4 gives
         * (0,0), (0.25,0.25), (0.5,0.5), (0.75,0.75), (1,1). pointCount 1 gives only the two end
         * points, and 0 gives a single point, (1,1), because the last assignment overwrites the
         * first. The red, green and blue versions below work the same way.
         */
        void makeRgbCurve(int pointCount) {
            rgbCurve = new PointF[pointCount + 1];
            rgbCurve[0] = new PointF(0, 0);

            for (int i = 1; i < pointCount; i++) {
                rgbCurve[i] = new PointF(i * (1.0f / pointCount), i * (1.0f / pointCount));
            }
            rgbCurve[pointCount] = new PointF(1, 1);
        }

        /**
         * Scalars and the three colour arrays are copied element by element into this object's own
         * arrays, but afterwards the curve arrays are shared by reference. The sharing ends only
         * when one side assigns a new array, as the reset and make methods do.
         */
        void copyFrom(ToneSettings settings) {
            orientation = settings.orientation;
            brightness = settings.brightness;
            contrast = settings.contrast;
            saturation = settings.saturation;
            colorBalance = settings.colorBalance;
            shadowsRgb[0] = settings.shadowsRgb[0];
            shadowsRgb[1] = settings.shadowsRgb[1];
            shadowsRgb[2] = settings.shadowsRgb[2];
            midtonesRgb[0] = settings.midtonesRgb[0];
            midtonesRgb[1] = settings.midtonesRgb[1];
            midtonesRgb[2] = settings.midtonesRgb[2];
            highlightsRgb[0] = settings.highlightsRgb[0];
            highlightsRgb[1] = settings.highlightsRgb[1];
            highlightsRgb[2] = settings.highlightsRgb[2];
            menuMode = settings.menuMode;
            rgbCurve = settings.rgbCurve;
            redCurve = settings.redCurve;
            greenCurve = settings.greenCurve;
            blueCurve = settings.blueCurve;
        }

        /**
         * The array is replaced, not cleared, so a view still holding the old array has to be
         * given the new one through setPoints.
         */
        void resetRgbCurve() {
            rgbCurve = new PointF[] {new PointF(0, 0), new PointF(0.5f, 0.5f), new PointF(1, 1)};
        }

        void makeRedCurve(int pointCount) {
            redCurve = new PointF[pointCount + 1];
            redCurve[0] = new PointF(0, 0);

            for (int i = 1; i < pointCount; i++) {
                redCurve[i] = new PointF(i * (1.0f / pointCount), i * (1.0f / pointCount));
            }
            redCurve[pointCount] = new PointF(1, 1);
        }

        void resetRedCurve() {
            redCurve = new PointF[] {new PointF(0, 0), new PointF(0.5f, 0.5f), new PointF(1, 1)};
        }

        void makeGreenCurve(int pointCount) {
            greenCurve = new PointF[pointCount + 1];
            greenCurve[0] = new PointF(0, 0);

            for (int i = 1; i < pointCount; i++) {
                greenCurve[i] = new PointF(i * (1.0f / pointCount), i * (1.0f / pointCount));
            }
            greenCurve[pointCount] = new PointF(1, 1);
        }

        void resetGreenCurve() {
            greenCurve = new PointF[] {new PointF(0, 0), new PointF(0.5f, 0.5f), new PointF(1, 1)};
        }

        void makeBlueCurve(int pointCount) {
            blueCurve = new PointF[pointCount + 1];
            blueCurve[0] = new PointF(0, 0);

            for (int i = 1; i < pointCount; i++) {
                blueCurve[i] = new PointF(i * (1.0f / pointCount), i * (1.0f / pointCount));
            }
            blueCurve[pointCount] = new PointF(1, 1);
        }

        void resetBlueCurve() {
            blueCurve = new PointF[] {new PointF(0, 0), new PointF(0.5f, 0.5f), new PointF(1, 1)};
        }

    }

    private static final String TAG = ToneControlActivity.class.getSimpleName();

    /**
     * Caps on the saved image's pixel count; SaveImageTask sizes its output to about this area.
     */
    private static final int MAX_PIXELS_FOR_SMALL_IMAGE = 1024 * 1024;
    private static final int MAX_PIXELS_FOR_FULLHD_IMAGE = 4 * 1024 * 1024;
    private static final int MAX_PIXELS_FOR_QHD_IMAGE = 16 * 1024 * 1024;

    /**
     * Static; onCreate sets it from the launch code (settings_mpl) on every launch.
     */
    private static int MAX_PIXELS = MAX_PIXELS_FOR_SMALL_IMAGE;

    /**
     * Suffix counter for output name collisions; it only grows during the activity's life.
     */
    private int duplicateIndex = 0;
    private String imagePath;
    private String targetFolder;
    private long dateTaken;
    /**
     * EXIF orientation of the source, read once in onCreate.
     */
    private int orientation;
    private int jpegQuality;
    /**
     * Upright source size from the bounds decode, with width and height swapped for quarter-turn
     * orientations.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Size of imageLayout measured in the post callback; used only to fit the preview.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Id of the open bottom-menu tab, -1 before the first selection.
     */
    private int selectedButtonId = -1;
    /**
     * Id of the tone-range button the colour picker edits, -1 while the picker is closed;
     * onBackPressed and the colour-balance reset branch on it.
     */
    private int colorChannelId = -1;
    /**
     * Id of the curve channel button shown in the curve view, -1 while the view is closed.
     */
    private int curveChannelId = -1;
    /**
     * Full height of the details layout, 0 until its post callback runs.
     */
    private int menuDetailsHeight;

    private ToneSettings toneSettings;
    private ToneSettings backupSettings;

    private Uri sourceUri;
    /**
     * Media-store URI of the last successful save, returned by the exit button.
     */
    private Uri resultUri;
    private Bitmap sourceBitmap;
    private ToneControlView previewView;

    /**
     * Gate for menu input; false until the bitmap loads, and while a save or a details animation
     * is running.
     */
    private boolean menuEnabled = false;
    private boolean resultSaved = false;
    /**
     * True between beginCompare and endCompare.
     */
    private boolean comparing = false;

    private VideoController videoController;
    private NativeExpressAdView adView;
    private LinearLayout exitLayout;

    private ProgressBar progressBar;

    private CheckBox overwriteCheckBox;

    private SeekBar brightnessSeekBar;
    private SeekBar contrastSeekBar;
    private SeekBar saturationSeekBar;
    private SeekBar colorBalanceSeekBar;

    private ColorCurveView curveView;
    private ColorPickerView colorPicker;
    private ColorShiftButton shadowsButton;
    private ColorShiftButton midtonesButton;
    private ColorShiftButton highlightsButton;

    private ImageButton presetSaveButton;
    private ImageButton presetLoadButton;
    private ImageButton okButton;
    private ImageButton cancelButton;
    private ImageButton brightnessResetButton;
    private ImageButton contrastResetButton;
    private ImageButton saturationResetButton;
    private ImageButton colorBalanceResetButton;
    private ImageButton curvesResetButton;

    private Button blueButton;
    private Button redButton;
    private Button greenButton;
    private Button rgbButton;
    private Button brightnessButton;
    private Button contrastButton;
    private Button saturationButton;
    private Button colorBalanceButton;
    private Button curvesButton;
    private Button presetButton;
    private Button saveButton;

    private FloatingActionButton curvesSwitchButton;
    private FloatingActionButton compareButton;

    private HorizontalScrollView scrollView;

    private LinearLayout saveLayout;
    private LinearLayout presetLayout;
    private LinearLayout curvesLayout;
    private LinearLayout colorBalanceLayout;
    private LinearLayout saturationLayout;
    private LinearLayout contrastLayout;
    private LinearLayout brightnessLayout;
    private LinearLayout detailsExtLayout;

    private RelativeLayout imageLayout;
    private RelativeLayout menuDetailsLayout;

    private FloatingActionBar actionBar;
}
