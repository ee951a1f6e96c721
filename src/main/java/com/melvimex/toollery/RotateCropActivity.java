/*
 * Lets the user rotate and crop a single image with uCrop's GestureCropImageView, then save the
 * result as a new gallery entry or over the source file. onCreate reads the source Uri and
 * settings from the launching Intent and builds the first output Uri. It then binds the rotate,
 * crop-ratio and save menus and the crop view, loads the image and opens the rotate menu. The
 * ready flag blocks menu switching and the back key until setup ends and while a save runs. A save
 * crops through uCrop's callback, registers the file in MediaStore and swaps in a fresh crop view
 * with a new output Uri; on exit, the exit view returns the last saved Uri.
 */
package com.melvimex.toollery;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.melvimex.toollery.ui.CustomToast;
import com.melvimex.toollery.ui.FloatingActionBar;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.callback.OverlayViewChangeListener;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;
import com.yalantis.ucrop.view.widget.HorizontalProgressWheelView;

import java.io.File;
import java.util.Locale;

public class RotateCropActivity extends Activity {
    private static final String TAG="RotateCropActivity";
    /**
     * 1048576 is 1024*1024 pixels. It is static and set by every onCreate: settings_mpl 1 gives
     * 4*1024*1024, 2 gives 16*1024*1024 and any other value 1048576.
     */
    private static int MAX_PIXELS=1048576;
    /**
     * Starting value of compressFormat, which is what cropAndSaveImage encodes with; nothing in
     * this class changes it.
     */
    public final static Bitmap.CompressFormat defaultFormat=Bitmap.CompressFormat.JPEG;

    /**
     * View references are bound by the init methods called from onCreate and set to null again in
     * onDestroy.
     */
    private Button rotateButton, cropButton, saveButton;
    private Button ratioOneButton, ratioTwoButton, ratioOriginalButton, ratioThreeButton, ratioFourButton;
    private ImageButton perpendicularButton, resetButton, okButton, cancelButton;
    private ProgressBar progressBar;
    private CheckBox saveCheckBox;
    private GestureCropImageView cropImageView;
    private UCropView cropView;
    private OverlayView overlayView;
    private HorizontalProgressWheelView wheelView;
    /**
     * exitView is bound in initExitView, which runs on every onResume rather than in onCreate.
     */
    private LinearLayout exitView, rotateMenu, cropMenu, saveMenu;
    private HorizontalScrollView menuScrollView;
    private FloatingActionBar actionBar;
    private NativeExpressAdView adView;
    private VideoController videoController;

    /**
     * sourceUri is the image being edited and outputUri is where the next crop will be written;
     * both are handed to setImageUri together. resultUri is the MediaStore row of the latest save
     * and is returned on exit.
     */
    private Uri sourceUri, outputUri, resultUri;
    private Bitmap.CompressFormat compressFormat=defaultFormat;
    private String itemPath, targetFolder;
    /**
     * lastButtonId starts at -1, which matches no button, so the first onClickButton clears all
     * menus. ratioId only selects the title text in getRatioText; fileCounter numbers clashing
     * output names in createOutputUri.
     */
    private int jpegQuality, fileCounter=0, lastButtonId=-1, ratioId=R.id.button_rotate_crop_ratio_original;
    /**
     * Copied into DATE_TAKEN of each inserted MediaStore row; it is 0 when the Intent has no such
     * extra.
     */
    private long dateTaken;
    /**
     * ready is false until onCreate finishes and again while a crop is saving; onClickButton and
     * onBackPressed do nothing while it is false. userResized is written by the overlay's touch
     * listener and read once by onCropRectUpdated.
     */
    private boolean ratioOneReversed=false, ratioThreeReversed=false, ratioFourReversed=false, saved=false, ready=false, userResized=false;
    /** The crop frame as it was when the current touch on the overlay went down. */
    private RectF touchStartFrame=new RectF();

    /**
     * Only looks the three top buttons up; no listeners are set on them here, and their taps are
     * handled by onClickButton.
     */
    private void initMenuButtons() {
        rotateButton=findViewById(R.id.button_rotate_crop_rotate);
        cropButton=findViewById(R.id.button_rotate_crop_crop);
        saveButton=findViewById(R.id.button_rotate_crop_save);
    }

    /**
     * Clears the highlight on all three so that onClickButton can mark just the chosen one.
     */
    private void resetMenuSelection() {
        rotateButton.setSelected(false);
        cropButton.setSelected(false);
        saveButton.setSelected(false);
    }

    private void initRotateMenu() {
        rotateMenu=findViewById(R.id.layout_rotate_crop_rotate);
        perpendicularButton=findViewById(R.id.button_rotate_crop_perpendicular);
        perpendicularButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A quarter turn on top of the current angle, so 12.5° becomes 102.5°; the wrap
                // then animates the image back over the crop frame, which a turn can leave partly
                // uncovered.
                cropImageView.postRotate(90.0f);
                cropImageView.setImageToWrapCropBounds();
            }
        });
        resetButton=findViewById(R.id.button_rotate_crop_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotating by the negative of the current angle brings it back to 0°, for example
                // -37.2° undoes 37.2°.
                cropImageView.postRotate(-cropImageView.getCurrentAngle());
                // uCrop refuses a zoom whose float product comes out one step under the minimum
                // scale, so the target is the next float up.
                cropImageView.zoomOutImage(Math.nextUp(cropImageView.getMinScale()));
                cropImageView.setImageToWrapCropBounds();
            }
        });
        wheelView=findViewById(R.id.wheel_rotate_crop);
        wheelView.setMiddleLineColor(getResources().getColor(R.color.colorAccentTwo));
        wheelView.setScrollingListener(new HorizontalProgressWheelView.ScrollingListener() {
            @Override
            public void onScrollStart() {
                // Stops a running wrap animation so it does not move the image while the wheel is
                // turning it.
                cropImageView.cancelAllAnimations();
            }

            @Override
            public void onScroll(float delta, float totalDistance) {
                // The wheel's delta is divided by 42 to get degrees, so a delta of 84 turns the
                // image 2° and a delta of -21 turns it back half a degree.
                cropImageView.postRotate(delta/42.0f);
            }

            @Override
            public void onScrollEnd() {
                // The wrap runs once when the drag ends, not on each step, so the image may leave
                // the frame while the wheel is moving.
                cropImageView.setImageToWrapCropBounds();
            }
        });
    }

    private void showRotateMenu() {
        // Runs only when the menu is hidden, so a second call does not replay the fade on a menu
        // already shown; the hide and other show methods follow the same pattern.
        if(rotateMenu.getVisibility()==View.GONE) {
            Animation animation=AnimationUtils.loadAnimation(this, R.anim.toollery_fade_in_fast);
            rotateMenu.setAnimation(animation);
            rotateMenu.setVisibility(View.VISIBLE);
        }
    }

    private void hideRotateMenu() {
        if(rotateMenu.getVisibility()==View.VISIBLE) {
            Animation animation=AnimationUtils.loadAnimation(this, R.anim.toollery_fade_out_fast);
            rotateMenu.setAnimation(animation);
            rotateMenu.setVisibility(View.GONE);
        }
    }

    private void initCropMenu() {
        cropMenu=findViewById(R.id.layout_rotate_crop_crop);
        ratioOneButton=findViewById(R.id.button_rotate_crop_ratio_one);
        ratioTwoButton=findViewById(R.id.button_rotate_crop_ratio_two);
        ratioOriginalButton=findViewById(R.id.button_rotate_crop_ratio_original);
        ratioThreeButton=findViewById(R.id.button_rotate_crop_ratio_three);
        ratioFourButton=findViewById(R.id.button_rotate_crop_ratio_four);
        ratioOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratioId=R.id.button_rotate_crop_ratio_one;
                // The flag starts false, so the first tap selects the reversed 3:4 and each later
                // tap toggles. The flag is kept when another ratio is picked, so coming back
                // continues from the last state. ratioId and the flag are set before the title
                // because getRatioText reads them.
                if(ratioOneReversed) {
                    ratioOneButton.setText(R.string.ratio_one);
                    cropImageView.setTargetAspectRatio(4.0f / 3);
                    cropImageView.setImageToWrapCropBounds();
                    ratioOneReversed=false;
                    actionBar.setActionBarTitle(RotateCropActivity.this.getText(R.string.crop).toString()+" ("+getRatioText()+")");
                }
                else {
                    ratioOneButton.setText(R.string.ratio_one_reverse);
                    cropImageView.setTargetAspectRatio(3.0f / 4);
                    cropImageView.setImageToWrapCropBounds();
                    ratioOneReversed=true;
                    actionBar.setActionBarTitle(RotateCropActivity.this.getText(R.string.crop).toString()+" ("+getRatioText()+")");
                }
            }
        });
        // Square needs no reversed form, so this button keeps no flag and always sets 1.
        ratioTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratioId=R.id.button_rotate_crop_ratio_two;
                cropImageView.setTargetAspectRatio(1.0f);
                cropImageView.setImageToWrapCropBounds();
                actionBar.setActionBarTitle(RotateCropActivity.this.getText(R.string.crop).toString()+" ("+getRatioText()+")");
            }
        });
        ratioOriginalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratioId=R.id.button_rotate_crop_ratio_original;
                // In uCrop a target ratio of 0 means the loaded image's own width over height,
                // which is why this button is the original ratio.
                cropImageView.setTargetAspectRatio(0.0f);
                cropImageView.setImageToWrapCropBounds();
                actionBar.setActionBarTitle(RotateCropActivity.this.getText(R.string.crop).toString()+" ("+getRatioText()+")");
            }
        });
        ratioThreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle scheme as the first ratio button: the flag starts false, so the
                // first tap sets the reversed 3:2 and the next tap 2:3.
                ratioId=R.id.button_rotate_crop_ratio_three;
                if(ratioThreeReversed) {
                    ratioThreeButton.setText(R.string.ratio_three);
                    cropImageView.setTargetAspectRatio(2.0f / 3);
                    cropImageView.setImageToWrapCropBounds();
                    ratioThreeReversed=false;
                    actionBar.setActionBarTitle(RotateCropActivity.this.getText(R.string.crop).toString()+" ("+getRatioText()+")");
                }
                else {
                    ratioThreeButton.setText(R.string.ratio_three_reverse);
                    cropImageView.setTargetAspectRatio(3.0f / 2);
                    cropImageView.setImageToWrapCropBounds();
                    ratioThreeReversed=true;
                    actionBar.setActionBarTitle(RotateCropActivity.this.getText(R.string.crop).toString()+" ("+getRatioText()+")");
                }
            }
        });
        ratioFourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag starts false, so the first tap sets 16:9 and the second 9:16.
                ratioId=R.id.button_rotate_crop_ratio_four;
                if(ratioFourReversed) {
                    ratioFourButton.setText(R.string.ratio_four);
                    cropImageView.setTargetAspectRatio(9.0f / 16);
                    cropImageView.setImageToWrapCropBounds();
                    ratioFourReversed=false;
                    actionBar.setActionBarTitle(RotateCropActivity.this.getText(R.string.crop).toString()+" ("+getRatioText()+")");
                }
                else {
                    ratioFourButton.setText(R.string.ratio_four_reverse);
                    cropImageView.setTargetAspectRatio(16.0f / 9);
                    cropImageView.setImageToWrapCropBounds();
                    ratioFourReversed=true;
                    actionBar.setActionBarTitle(RotateCropActivity.this.getText(R.string.crop).toString()+" ("+getRatioText()+")");
                }
            }
        });
    }

    private void showCropMenu() {
        if(cropMenu.getVisibility()==View.GONE) {
            Animation animation=AnimationUtils.loadAnimation(this, R.anim.toollery_fade_in_fast);
            cropMenu.setAnimation(animation);
            cropMenu.setVisibility(View.VISIBLE);
        }
    }

    private void hideCropMenu() {
        if(cropMenu.getVisibility()==View.VISIBLE) {
            Animation animation=AnimationUtils.loadAnimation(this, R.anim.toollery_fade_out_fast);
            cropMenu.setAnimation(animation);
            cropMenu.setVisibility(View.GONE);
        }
    }

    private void initSaveMenu() {
        saveMenu=findViewById(R.id.layout_rotate_crop_save);
        saveCheckBox=findViewById(R.id.check_rotate_crop_save);
        okButton=findViewById(R.id.button_rotate_crop_ok);
        cancelButton=findViewById(R.id.button_rotate_crop_cancel);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size cap is recomputed from the current target ratio just before cropping,
                // so a ratio picked after the last save is taken into account.
                updateMaxResultSize();
                hideSaveMenu();
                // Set false before the asynchronous crop starts; each of the two callback methods
                // sets it true again.
                ready=false;
                progressBar.setVisibility(View.VISIBLE);
                // The crop is written to the outputUri given to setImageUri at load time, and the
                // result arrives in one of the two methods below.
                cropImageView.cropAndSaveImage(compressFormat, jpegQuality, new BitmapCropCallback() {
                    @Override
                    public void onBitmapCropped(Uri savedUri, int dimensionX, int dimensionY) {
                        // savedUri comes from createOutputUri's Uri.fromFile, so getPath is a
                        // filesystem path.
                        String filePath = savedUri.getPath();
                        if (saveCheckBox.isChecked()) { // overwriting
                            // When overwriting, the source row is deleted from MediaStore first
                            // and the cropped file is then renamed to the source path. If the
                            // rename fails, the cropped file stays where it was written and that
                            // path is registered instead.
                            getContentResolver().delete(sourceUri, null, null);
                            File itemFile = new File(itemPath);
                            File file = new File(filePath);
                            boolean success = file.renameTo(itemFile);
                            if (success) {
                                ContentValues imageValues = new ContentValues();
                                // DATA holds the file path and DATE_TAKEN the value from the
                                // Intent, so the new row keeps the source's taken date.
                                imageValues.put(MediaStore.Images.ImageColumns.DATA, itemPath);
                                imageValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
                                outputUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageValues);
                                Log.i(TAG, "Overwriting was succeed!");
                            } else {
                                ContentValues imageValues = new ContentValues();
                                imageValues.put(MediaStore.Images.ImageColumns.DATA, filePath);
                                imageValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
                                outputUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageValues);
                                Log.w(TAG, "Overwriting was failed!");
                            }
                        } else {
                            // Without overwrite, the crop stays at its numbered path in the target
                            // folder and only a new row is added.
                            ContentValues imageValues = new ContentValues();
                            imageValues.put(MediaStore.Images.ImageColumns.DATA, filePath);
                            imageValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
                            outputUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageValues);
                            Log.i(TAG, "New file was saved successfully!");
                        }
                        progressBar.setVisibility(View.GONE);
                        showSaveMenu();
                        CustomToast.show(RotateCropActivity.this, R.string.save_success);
                        // resultUri keeps the saved entry for the exit result. A fresh outputUri
                        // is made and the source reloaded with it, so the next save does not write
                        // over this file. uCrop lays out an image only once per view and an
                        // overwrite may have changed the source's size, so the source goes into a
                        // new crop view in the old one's place, with the chosen ratio. If the
                        // reload throws, the activity finishes.
                        resultUri = outputUri;
                        outputUri = createOutputUri();
                        float ratio = cropImageView.getTargetAspectRatio();
                        ViewGroup parent = (ViewGroup) cropView.getParent();
                        // The new view gets the R.id.ucrop id and starts invisible until
                        // onLoadComplete shows it. It is inserted at the old view's index with the
                        // old layout params. The old view is removed before initCropView, so
                        // findViewById can only return the new one.
                        UCropView newCropView = new UCropView(RotateCropActivity.this, null);
                        newCropView.setId(R.id.ucrop);
                        newCropView.setVisibility(View.INVISIBLE);
                        parent.addView(newCropView, parent.indexOfChild(cropView), cropView.getLayoutParams());
                        parent.removeView(cropView);
                        initCropView();
                        // The ratio read from the old view is applied before the image loads, so
                        // the new view crops at the same ratio.
                        cropImageView.setTargetAspectRatio(ratio);
                        try {
                            cropImageView.setImageUri(sourceUri, outputUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                            finish();
                        }
                        saved = true;
                        ready = true;
                    }

                    @Override
                    public void onCropFailure(Throwable t) {
                        // Brings back the save menu and clears the spinner, and restores ready
                        // below, so the user can retry. An OutOfMemoryError gets its own message;
                        // any other failure gets the generic one.
                        progressBar.setVisibility(View.GONE);
                        showSaveMenu();
                        if (t instanceof OutOfMemoryError) {
                            CustomToast.show(RotateCropActivity.this, R.string.save_oom);
                        }
                        else {
                            CustomToast.show(RotateCropActivity.this, R.string.save_failed);
                        }
                        ready = true;
                        t.printStackTrace();
                        Log.e(TAG, "The edited image was not saved.");
                    }
                });
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backs out of saving to the rotate menu and scrolls the menu strip to its left
                // end.
                hideSaveMenu();
                onClickButton(rotateButton);
                menuScrollView.fullScroll(View.FOCUS_LEFT);
            }
        });
    }

    private void showSaveMenu() {
        if(saveMenu.getVisibility()==View.GONE) {
            Animation animation=AnimationUtils.loadAnimation(this, R.anim.toollery_fade_in_fast);
            saveMenu.setAnimation(animation);
            saveMenu.setVisibility(View.VISIBLE);
        }
    }

    private void hideSaveMenu() {
        if(saveMenu.getVisibility()==View.VISIBLE) {
            Animation animation=AnimationUtils.loadAnimation(this, R.anim.toollery_fade_out_fast);
            saveMenu.setAnimation(animation);
            saveMenu.setVisibility(View.GONE);
        }
    }

    private void initExitView() {
        exitView=findViewById(R.id.layout_exitview);
        // Runs on each onResume, so listeners are set again and a new ad is requested every time
        // the activity comes back to the foreground.
        Button exitOkButton=findViewById(R.id.button_exitview_ok);
        Button exitCancelButton=findViewById(R.id.button_exitview_cancel);
        adView=findViewById(R.id.adview_exitview_ad);
        exitOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                // AdShown is always put, but RESULT_OK and the data Uri are set only after at
                // least one save; otherwise the caller gets the Activity default, RESULT_CANCELED.
                intent.putExtra("AdShown", true);
                if(saved) {
                    intent.setData(resultUri);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
        exitCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit view is visible when this button can be pressed, so toggling hides it.
                toggleExitView();
            }
        });
        adView.setVideoOptions(new VideoOptions.Builder()
                .a(true).a());
        videoController=adView.getVideoController();
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void d() {
                super.d();
            }
        });
        adView.setAdListener(new AdListener() {
            @Override
            public void a() {
                if(videoController.hasVideoContent()) {
                    Log.d(TAG, "Received an ad that contains a video asset.");
                }
                else {
                    Log.d(TAG, "Received an ad that does not contain a video asset.");
                }
            }
        });
        // A default request with no extra targeting; the ad loads into the exit view while it is
        // still hidden.
        AdRequest adRequest=new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Unlike the menu show and hide pairs, one method flips the view based on its current
     * visibility.
     */
    private void toggleExitView() {
        if(exitView.getVisibility()==View.GONE) {
            Animation animation=AnimationUtils.loadAnimation(this, R.anim.toollery_fade_in_fast);
            exitView.setAnimation(animation);
            exitView.setVisibility(View.VISIBLE);
        }
        else {
            Animation animation=AnimationUtils.loadAnimation(this, R.anim.toollery_fade_out_fast);
            exitView.setAnimation(animation);
            exitView.setVisibility(View.GONE);
        }
    }

    private void initCropView() {
        cropView=findViewById(R.id.ucrop);
        cropImageView=cropView.getCropImageView();
        // Limits for the loaded bitmap and zoom: the image may be scaled to ten times its minimum
        // scale, and a wrap animates over 500 ms.
        cropImageView.setMaxBitmapSize(0);
        cropImageView.setMaxScaleMultiplier(10.0f);
        cropImageView.setImageToWrapCropBoundsAnimDuration(500L);
        cropImageView.setTransformImageListener(new TransformImageView.TransformImageListener() {
            @Override
            public void onLoadComplete() {
                // Shows the crop view only once its image has loaded, which hides the swap of
                // views after a save.
                cropView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRotate(float currentAngle) {
                // Shows the angle with one decimal in the default locale, so 12.34 is shown as
                // "12.3°" and a locale with a decimal comma shows "12,3°".
                actionBar.setActionBarTitle(RotateCropActivity.this.getText(R.string.rotate).toString()+" ("+String.format(Locale.getDefault(), "%.1f\u00B0", currentAngle)+")");
            }

            @Override
            public void onScale(float currentScale) {
                // just do nothing
            }

            @Override
            public void onLoadFailure(Exception e) {
                // Any load failure, including one after a save, closes the activity.
                finish();
            }
        });
        overlayView=cropView.getOverlayView();
        // Freestyle lets the user drag the frame's edges and corners; a drag that resizes the
        // frame switches the title to the free ratio.
        overlayView.setFreestyleCropEnabled(true);
        overlayView.setDimmedColor(getResources().getColor(R.color.ucrop_color_default_dimmed));
        overlayView.setCircleDimmedLayer(false);
        overlayView.setShowCropFrame(true);
        overlayView.setCropFrameColor(getResources().getColor(R.color.ucrop_color_default_crop_frame));
        overlayView.setCropFrameStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width));
        overlayView.setShowCropGrid(true);
        // Two rows and two columns of grid cells, drawn inside the crop frame.
        overlayView.setCropGridRowCount(2);
        overlayView.setCropGridColumnCount(2);
        overlayView.setCropGridColor(getResources().getColor(R.color.ucrop_color_default_crop_grid));
        overlayView.setCropGridStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_grid_stoke_width));
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The overlay reports the end of a touch on the frame through onCropRectUpdated
                // just after ACTION_UP; a new ratio or a load reports without a touch. The touch
                // was a resize when the frame's width or height changed by a pixel or more since
                // ACTION_DOWN. A drag inside the frame only moves it, and its float sums keep the
                // size to within a fraction of a pixel.
                RectF frame=overlayView.getCropViewRect();
                // userResized is reassigned on every event, so DOWN and MOVE set it false and only
                // the value set on UP reaches onCropRectUpdated. For example, a 600×400 frame that
                // ends as 600×400.3 is a move, and one that ends as 600×402 is a resize.
                if(event.getActionMasked()==MotionEvent.ACTION_DOWN) touchStartFrame.set(frame);
                userResized=event.getActionMasked()==MotionEvent.ACTION_UP
                        &&(Math.abs(frame.width()-touchStartFrame.width())>=1||Math.abs(frame.height()-touchStartFrame.height())>=1);
                // Returning false leaves the event to the overlay's own touch handling; this
                // listener only observes.
                return false;
            }
        });
        overlayView.setOverlayViewChangeListener(new OverlayViewChangeListener() {
            @Override
            public void onCropRectUpdated(RectF cropRect) {
                // Every frame change goes to the image view, so the crop and the wrap use the
                // frame as shown.
                cropImageView.setCropRect(cropRect);
                if(userResized) {
                    // Cleared at once, so later updates from a ratio tap or a load keep the chosen
                    // ratio id.
                    userResized=false;
                    ratioId=R.id.button_rotate_crop_ratio_free;
                    cropImageView.setImageToWrapCropBounds();
                    actionBar.setActionBarTitle(RotateCropActivity.this.getText(R.string.crop).toString()+" ("+getRatioText()+")");
                }
            }
        });
    }

    private Uri createOutputUri() {
        // The folder is placed under DCIM in external storage. mkdir creates only the last level,
        // so DCIM itself has to exist already.
        File folder=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+Environment.DIRECTORY_DCIM+"/"+targetFolder);
        if(!folder.exists()) {
            if(folder.mkdir()) {
                Log.i(TAG, "Target directory was made successfully.");
            }
            else Log.w(TAG, "Target directory wasn't made unfortunately.");
        }
        File itemFile=new File(itemPath);
        // The output keeps the source file's name and goes into the target folder.
        File targetFile=new File(folder.getAbsolutePath()+"/"+itemFile.getName());
        // While the name is taken, a counter goes before the extension: "IMG.jpg" becomes
        // "IMG_0.jpg", then "IMG_1.jpg". fileCounter is a field that is never reset, so later
        // saves continue from the last number.
        while(targetFile.exists()) {
            String filename=itemFile.getName();
            // The name must contain a dot. With none, lastIndexOf gives -1 and substring(0, -1)
            // throws.
            int dotIndex=filename.lastIndexOf(".");
            String baseName=filename.substring(0, dotIndex);
            String extension=filename.substring(dotIndex+1);
            targetFile=new File(folder.getAbsolutePath()+"/"+baseName+"_"+fileCounter+"."+extension);
            ++fileCounter;
        }
        return Uri.fromFile(targetFile);
    }

    /**
     * The reversed flags pick the text for the toggling ratios, so click handlers set them before
     * calling this.
     */
    private String getRatioText() {
        // Any id not listed yields null.
        switch(ratioId) {
            case R.id.button_rotate_crop_ratio_free:
                return getText(R.string.free_ratio).toString();
            case R.id.button_rotate_crop_ratio_one:
                if(ratioOneReversed) return getText(R.string.ratio_one_reverse_ratio).toString();
                return getText(R.string.ratio_one_ratio).toString();
            case R.id.button_rotate_crop_ratio_two:
                return getText(R.string.ratio_two_ratio).toString();
            case R.id.button_rotate_crop_ratio_original:
                return getText(R.string.ratio_original_ratio).toString();
            case R.id.button_rotate_crop_ratio_three:
                if(ratioThreeReversed) return getText(R.string.ratio_three_reverse_ratio).toString();
                return getText(R.string.ratio_three_ratio).toString();
            case R.id.button_rotate_crop_ratio_four:
                if(ratioFourReversed) return getText(R.string.ratio_four_reverse_ratio).toString();
                return getText(R.string.ratio_four_ratio).toString();
        }
        return null;
    }

    private void updateMaxResultSize() {
        // Splits MAX_PIXELS into a width and height with width/height equal to the ratio. For
        // 1048576 and 4/3, width is sqrt(1398101.3), about 1182, and height is sqrt(786432), about
        // 886, which gives 1047252 pixels. A ratio of 1 gives 1024×1024.
        float aspectRatio=cropImageView.getTargetAspectRatio();
        cropImageView.setMaxResultImageSizeX((int)Math.sqrt(MAX_PIXELS*aspectRatio));
        cropImageView.setMaxResultImageSizeY((int)Math.sqrt(MAX_PIXELS/aspectRatio));
    }

    @Override
    public void onBackPressed() {
        // The super call is not made, so back never closes the activity directly; it only toggles
        // the exit view, whose OK button finishes.
        if(ready) toggleExitView();
    }

    public void onClickButton(View view) {
        if(ready) {
            // Tapping the button already chosen skips the clearing, so its menu stays open and
            // only the title is set again.
            if(lastButtonId!=view.getId()) {
                resetMenuSelection();
                hideRotateMenu();
                hideCropMenu();
                hideSaveMenu();
            }
            switch(view.getId()) {
                case R.id.button_rotate_crop_rotate:
                    lastButtonId = R.id.button_rotate_crop_rotate;
                    rotateButton.setSelected(true);
                    actionBar.setActionBarTitle(getText(R.string.rotate).toString()+" ("+String.format(Locale.getDefault(), "%.1f\u00B0", cropImageView.getCurrentAngle())+")");
                    showRotateMenu();
                    break;
                case R.id.button_rotate_crop_crop:
                    lastButtonId = R.id.button_rotate_crop_crop;
                    cropButton.setSelected(true);
                    actionBar.setActionBarTitle(getText(R.string.crop).toString()+" ("+getRatioText()+")");
                    showCropMenu();
                    break;
                case R.id.button_rotate_crop_save:
                    lastButtonId = R.id.button_rotate_crop_save;
                    saveButton.setSelected(true);
                    // The save title has no ratio or angle suffix.
                    actionBar.setActionBarTitle(getText(R.string.save));
                    showSaveMenu();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window.setNavigationBarColor exists only from API 21, hence the version check.
        if(Build.VERSION.SDK_INT>=21) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.bottomMenuSelected));
        }
        Intent intent=getIntent();
        // A missing settings_mpl extra reads as 0 and gives the 1048576 default.
        int pixelOption=intent.getIntExtra("settings_mpl", 0);
        if(pixelOption==1) MAX_PIXELS=4*1024*1024;
        else if(pixelOption==2) MAX_PIXELS=16*1024*1024;
        else MAX_PIXELS=1048576;
        Log.i(TAG, "MAX_PIXELS : "+MAX_PIXELS);
        sourceUri=intent.getData();
        itemPath=intent.getStringExtra("itemPath");
        dateTaken=intent.getLongExtra("image_datetaken", 0);
        // The quality defaults to 90 and is passed to cropAndSaveImage with compressFormat.
        jpegQuality=intent.getIntExtra("settings_jpeg_quality", 90);
        targetFolder=intent.getStringExtra("settings_target_folder");
        // The folder name defaults to Toollery under DCIM.
        if(targetFolder==null) targetFolder="Toollery";
        // createOutputUri reads itemPath and targetFolder, so both must be set above this call.
        outputUri=createOutputUri();
        setContentView(R.layout.toollery_activity_rotate_crop);
        // The action bar is bound before the init methods because their listeners and
        // onClickButton write its title.
        actionBar=findViewById(R.id.actionbar_rotate_crop);
        actionBar.setShowAnimation(AnimationUtils.loadAnimation(this, R.anim.toollery_fade_in_slow));
        actionBar.setHideAnimation(AnimationUtils.loadAnimation(this, R.anim.toollery_fade_out_slow));
        menuScrollView=findViewById(R.id.scroll_rotate_crop_menu);
        progressBar=findViewById(R.id.progress_rotate_crop);
        initMenuButtons();
        initRotateMenu();
        initCropMenu();
        initSaveMenu();
        initCropView();
        // finish() only schedules the close and returns, so the lines after this still run when
        // there is no source or loading throws.
        if(sourceUri!=null) {
            try {
                cropImageView.setImageUri(sourceUri, outputUri);
            }
            catch(Exception e) {
                e.printStackTrace();
                finish();
            }
        }
        else finish();
        // ready must be true before onClickButton, which otherwise ignores the call. lastButtonId
        // is still -1, so the rotate menu opens with a rotate title.
        ready=true;
        actionBar.setActionBarTitle(R.string.rotate_n_crop);
        onClickButton(rotateButton);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // All view and Uri references are dropped once the activity is destroyed, and System.gc
        // only asks the runtime to collect.
        compressFormat=null;
        videoController=null;
        adView=null;
        exitView=null;
        itemPath=null;
        targetFolder=null;
        sourceUri=null;
        outputUri=null;
        resultUri=null;
        progressBar=null;
        saveCheckBox=null;
        perpendicularButton=null;
        resetButton=null;
        okButton=null;
        cancelButton=null;
        ratioOneButton=null;
        ratioTwoButton=null;
        ratioOriginalButton=null;
        ratioThreeButton=null;
        ratioFourButton=null;
        rotateButton=null;
        cropButton=null;
        saveButton=null;
        wheelView=null;
        overlayView=null;
        cropImageView=null;
        cropView=null;
        menuScrollView=null;
        rotateMenu=null;
        cropMenu=null;
        saveMenu=null;
        actionBar=null;

        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The exit view and its ad are set up here rather than in onCreate, so this runs again on
        // each resume.
        initExitView();
    }
}
