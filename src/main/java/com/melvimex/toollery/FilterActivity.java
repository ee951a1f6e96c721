/*
 * Loads one photo, shows it in a GL preview, lets the user try tone, scene and favorite filters on
 * it, and saves the filtered result as a JPEG registered with MediaStore. onCreate reads the
 * intent extras and the image bounds, then builds the filter lists and one hidden button per
 * filter. onResume waits for layout, decodes the bitmap in the background, makes a square
 * thumbnail and the preview, and opens the tone menu. Thumbnails and saves run on a two-thread
 * executor and report back through the handler, whose message 0 sets ready again after a filter
 * change. The ready flag gates filter taps, menu switches and back presses. The vertical drag
 * rescales the chosen tone through currentParams and originalParams.
 */
package com.melvimex.toollery;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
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
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.melvimex.toollery.filter.BeautyFilter;
import com.melvimex.toollery.filter.BlurFilter;
import com.melvimex.toollery.filter.BulgeFilter;
import com.melvimex.toollery.filter.CartoonFilter;
import com.melvimex.toollery.filter.CrosshatchFilter;
import com.melvimex.toollery.filter.EmbossFilter;
import com.melvimex.toollery.filter.Filter;
import com.melvimex.toollery.filter.GaussianBlurFilter;
import com.melvimex.toollery.filter.InvertFilter;
import com.melvimex.toollery.filter.KuwaharaFilter;
import com.melvimex.toollery.filter.OriginalFilter;
import com.melvimex.toollery.filter.PixelationFilter;
import com.melvimex.toollery.filter.PosterizeFilter;
import com.melvimex.toollery.filter.SketchFilter;
import com.melvimex.toollery.filter.SobelFilter;
import com.melvimex.toollery.filter.SphereFilter;
import com.melvimex.toollery.filter.ToneFilter;
import com.melvimex.toollery.filter.VignetteFilter;
import com.melvimex.toollery.ui.AdvancedHorizontalScrollView;
import com.melvimex.toollery.ui.CustomToast;
import com.melvimex.toollery.ui.FilterButton;
import com.melvimex.toollery.ui.FloatingActionBar;
import com.melvimex.toollery.ui.ImageLayout;
import com.melvimex.toollery.ui.MessageDialog;
import com.melvimex.toollery.util.ExifHelper;
import com.yalantis.ucrop.callback.BitmapLoadCallback;
import com.yalantis.ucrop.model.ExifInfo;
import com.yalantis.ucrop.util.BitmapLoadUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.PixelBuffer;

/**
 * 元の画像にフィルタが施された画像を1枚の画像として保存し、適用された画像を反映させた結果を表示する。
 */
public class FilterActivity extends Activity {

	/**
	 * Upper bound on the pixel count of a saved image, and the base for the sample size that scene
	 * filters receive. It is static and reset on every onCreate from settings_mpl. The default of
	 * 1024 * 1024 is 1,048,576 pixels.
	 */
	private static int maxPixels = 1024 * 1024;
	/**
	 * Favorites, kept as paired entries of a source id (1 tone, 2 scene) and a filter name. It is
	 * loaded in onCreate and written with save() after each registration or removal.
	 */
	private FilterSettings filterStore;
	/**
	 * Created with two threads in onResume and shut down and cleared in onPause. Thumbnail
	 * rendering and saving both run on it.
	 */
	private ExecutorService executor;
	private NativeExpressAdView adView;
	private VideoController videoController;

	private LinearLayout saveLayout;
	private LinearLayout exitLayout;
	private LinearLayout favoriteLayout;
	private LinearLayout toneLayout;
	private LinearLayout sceneLayout;

	/**
	 * Index 0 holds an OriginalFilter, then the presets, then any custom tones. Buttons are added
	 * to toneLayout in this order, so a child index equals a list index.
	 */
	private ArrayList<Filter> toneFilters = new ArrayList<Filter>();
	private ArrayList<Filter> sceneFilters = new ArrayList<Filter>();

	/**
	 * A copy of the selected tone's settings at full strength. The drag gesture scales from these
	 * values, and clearSelection copies them back into the filter.
	 */
	private ToneParams originalParams = new ToneParams();
	/**
	 * The settings object of the selected ToneFilter, as returned by getSettings. The drag writes
	 * to it and then requests a render, so the preview and a later save both see the change.
	 */
	private ToneParams currentParams = new ToneParams();

	/**
	 * Intent data. It is the source for the preview decode and the MediaStore row deleted when
	 * overwriting.
	 */
	private Uri originalUri;
	/**
	 * MediaStore row of the last save, returned to the caller on exit once saved is true.
	 */
	private Uri savedUri;
	/**
	 * Suffix for new file names when a name is taken. It is kept for the activity's lifetime, so a
	 * second save continues from where the first stopped.
	 */
	private int savedCount = 0;
	/**
	 * EXIF orientation of the file. Values 0 to 4 keep the stored width and height, and any other
	 * value swaps them throughout this class.
	 */
	private int orientation;
	/**
	 * Upright size, with the sides already swapped for orientations other than 0 to 4.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Size of imageLayout, read once it has been laid out. It fits the preview's aspect into that
	 * area.
	 */
	private int viewWidth;
	private int viewHeight;
	private long imageDateTaken;
	private int jpegQuality;
	private String imagePath;
	private String targetFolder;

	private ImageLayout imageLayout;
	private ImageFilterView previewView;
	private Bitmap sourceBitmap;
	private Bitmap thumbBitmap;
	private Filter originalFilter;

	private CheckBox saveCheckBox;
	private ProgressBar progressBar;
	private AdvancedHorizontalScrollView toneScroll;
	private AdvancedHorizontalScrollView sceneScroll;
	private AdvancedHorizontalScrollView favoriteScroll;
	private HorizontalScrollView menuScroll;
	private FloatingActionBar actionBar;
	private FloatingActionButton compareButton;
	private Button toneButton;
	private Button sceneButton;
	private Button favoriteButton;
	private Button saveButton;
	private ImageButton okButton;
	private ImageButton cancelButton;
	private TextView emptyText;

	/**
	 * -1 until the first menu pick, so the first onClickButton always runs the hide-everything
	 * branch.
	 */
	private int selectedButtonId = -1;
	// 0: 未選択, 1: トーン, 3: お気に入り
	private int selectedSource = 0;
	/**
	 * Child index, within the layout that selectedSource names, of the selected tone button, or -1
	 * when there is none.
	 */
	private int selectedIndex = -1;
	/**
	 * Strength of the selected tone, from 0 to 100. Each filter tap resets it to 100.
	 */
	private int intensity;
	// The part of a drag's travel not yet turned into a whole intensity step.
	private float intensityRest;

	/**
	 * Set at the end of onResume's posted runnable, so the image load and gesture setup happen
	 * only once.
	 */
	private boolean initialized = false;
	/**
	 * Set only by a successful save. The exit button returns savedUri only then.
	 */
	private boolean saved = false;
	/**
	 * False while a filter change is being applied or a save runs. Handler messages 0, 4 and 5,
	 * and the end of the initial load, set it back to true.
	 */
	private boolean ready = false;
	/**
	 * True only while the compare button is held over a non-original filter. The drag is ignored
	 * meanwhile.
	 */
	private boolean comparing = false;
	/**
	 * Set once setFavoriteClickListeners has wired the favorite buttons, so they are wired and
	 * rendered a single time.
	 */
	private boolean favoritesLoaded = false;

	/**
	 * Created on the main thread, so every message is handled there. Messages 1 to 3 carry a
	 * thumbnail in obj and the button's child index in arg1. Messages 4 and 5 report the outcome
	 * of a save.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// プレビューからの完了通知
				case 0:
					ready = true;
					break;

				// トーンフィルタのサムネイル
				case 1: {
					int index = msg.arg1;
					Bitmap bitmap = (Bitmap)msg.obj;
					// The button was added as GONE, so it appears only when its thumbnail arrives.
					FilterButton imageButton = (FilterButton)toneLayout.getChildAt(index);
					imageButton.setImageBitmap(bitmap);
					imageButton.setVisibility(View.VISIBLE);
				} break;

				// シーンフィルタのサムネイル
				case 2: {
					int index = msg.arg1;
					Bitmap bitmap = (Bitmap)msg.obj;
					FilterButton imageButton = (FilterButton)sceneLayout.getChildAt(index);
					imageButton.setImageBitmap(bitmap);
					imageButton.setVisibility(View.VISIBLE);
				} break;

				// お気に入りフィルタのサムネイル
				case 3: {
					int index = msg.arg1;
					Bitmap bitmap = (Bitmap)msg.obj;
					FilterButton imageButton = (FilterButton)favoriteLayout.getChildAt(index);
					imageButton.setImageBitmap(bitmap);
					imageButton.setVisibility(View.VISIBLE);
				} break;

				// 保存完了
				case 4:
					// The save panel was hidden by its OK button, so it is shown again before
					// ready is restored.
					progressBar.setVisibility(View.GONE);
					showSaveView();
					CustomToast.show(FilterActivity.this, R.string.save_success);
					saved = true;
					ready = true;
					break;

				// 保存失敗
				case 5:
					progressBar.setVisibility(View.GONE);
					showSaveView();
					CustomToast.show(FilterActivity.this, R.string.save_failed);
					ready = true;
					break;

				default:
					break;
			}
		}
	};

    /**
     * Settings for one ToneFilter. Mode 0 uses brightness, contrast and saturation only. Mode 1
     * adds the three tints and vignette. Mode 2 adds the four curves. copyFrom and the drag
     * gesture read only the fields of the current mode.
     */
    public class ToneParams {
    	public int brightness = 0;
    	public int contrast = 0;
    	public int saturation = 0;
    	public int vignette = 0;
    	/**
    	 * Each tint holds RGB fractions from 0 to 1. setTints divides its 0 to 255 inputs to get
    	 * them.
    	 */
    	public float[] shadowTint = {0.0f, 0.0f, 0.0f};
    	public float[] highlightTint = {0.0f, 0.0f, 0.0f};
    	public float[] midTint = {0.0f, 0.0f, 0.0f};

    	public int curveMode = 0;
    	public PointF[] rgbCurve = null;
    	public PointF[] redCurve = null;
    	public PointF[] greenCurve = null;
    	public PointF[] blueCurve = null;

    	/**
    	 * Takes components from 0 to 255 in the order shadow, highlight, mid, then vignette. For
    	 * example, a shadow red of 31 is stored as 31 / 255, about 0.1216. Vignette is stored
    	 * unchanged.
    	 */
    	public void setTints(float shadowR, float shadowG, float shadowB,
                             float highlightR, float highlightG, float highlightB,
                             float midR, float midG, float midB,
                             int vignette) {
    		this.shadowTint[0] = shadowR / 255;
    		this.shadowTint[1] = shadowG / 255;
    		this.shadowTint[2] = shadowB / 255;
    		this.highlightTint[0] = highlightR / 255;
    		this.highlightTint[1] = highlightG / 255;
    		this.highlightTint[2] = highlightB / 255;
    		this.midTint[0] = midR / 255;
    		this.midTint[1] = midG / 255;
    		this.midTint[2] = midB / 255;
    		this.vignette = vignette;
    	}

    	public void setAdjustments(int curveMode, int brightness, int contrast, int saturation) {
    		this.curveMode = curveMode;
    		this.brightness = brightness;
    		this.contrast = contrast;
    		this.saturation = saturation;
    	}

    	/**
    	 * Copies the three adjustments plus only the fields the source's mode uses. Tints go
    	 * element by element into this object's own arrays, and curves are rebuilt from new PointF
    	 * objects. Later edits to the source's curve points therefore never reach this copy, which
    	 * the drag relies on to keep the full-strength values. Mode 2 needs all four source curves
    	 * to be non-null. A mode 0 or 1 copy leaves any curves from an earlier copy in place.
    	 */
    	public void copyFrom(ToneParams params) {
    		this.curveMode = params.curveMode;
    		this.brightness = params.brightness;
    		this.contrast = params.contrast;
    		this.saturation = params.saturation;
    		if (params.curveMode == 1) {
    			this.vignette = params.vignette;
    			this.shadowTint[0] = params.shadowTint[0];
    			this.shadowTint[1] = params.shadowTint[1];
    			this.shadowTint[2] = params.shadowTint[2];
    			this.highlightTint[0] = params.highlightTint[0];
    			this.highlightTint[1] = params.highlightTint[1];
    			this.highlightTint[2] = params.highlightTint[2];
    			this.midTint[0] = params.midTint[0];
    			this.midTint[1] = params.midTint[1];
    			this.midTint[2] = params.midTint[2];
    		} else if (params.curveMode == 2) {
    			int rgbLength = params.rgbCurve.length;
    			this.rgbCurve = new PointF[rgbLength];
    			for (int i = 0; i < rgbLength; i++) {
    				this.rgbCurve[i] = new PointF(params.rgbCurve[i].x, params.rgbCurve[i].y);
    			}
    			int redLength = params.redCurve.length;
    			this.redCurve = new PointF[redLength];
    			for (int i = 0; i < redLength; i++) {
    				this.redCurve[i] = new PointF(params.redCurve[i].x, params.redCurve[i].y);
    			}
    			int greenLength = params.greenCurve.length;
    			this.greenCurve = new PointF[greenLength];
    			for (int i = 0; i < greenLength; i++) {
    				this.greenCurve[i] = new PointF(params.greenCurve[i].x, params.greenCurve[i].y);
    			}
    			int blueLength = params.blueCurve.length;
    			this.blueCurve = new PointF[blueLength];
    			for (int i = 0; i < blueLength; i++) {
    				this.blueCurve[i] = new PointF(params.blueCurve[i].x, params.blueCurve[i].y);
    			}
    		}
    	}

    	/**
    	 * Keeps the given arrays themselves, so the caller should not reuse them for another
    	 * ToneParams.
    	 */
    	public void setCurves(PointF[] rgbCurve,
                              PointF[] redCurve,
                              PointF[] greenCurve,
                              PointF[] blueCurve) {
    		this.rgbCurve = rgbCurve;
    		this.redCurve = redCurve;
    		this.greenCurve = greenCurve;
    		this.blueCurve = blueCurve;
    	}
    }


    /**
     * Before another filter is chosen, restores the selected tone to full strength by copying
     * originalParams into its settings, then forgets the selection. Only sources 1 and 3 are ever
     * recorded, because scene taps leave selectedSource at 0. selectedIndex must still name the
     * same button, which confirmRemoveFavorite maintains.
     */
    private void clearSelection() {
    	FilterButton imageButton = null;

		if (selectedSource != 0) {
			if (selectedSource == 1) {
				imageButton = (FilterButton)toneLayout.getChildAt(selectedIndex);
			} else if (selectedSource == 3) {
				imageButton = (FilterButton)favoriteLayout.getChildAt(selectedIndex);
			}

			// 強度変更で書き換えたパラメータを元に戻す
			Filter filter = imageButton.getFilter();
			if (filter instanceof ToneFilter) {
				((ToneFilter)filter).getSettings().copyFrom(originalParams);
			}

			selectedSource = 0;
			selectedIndex = -1;
		}
    }

    /**
     * Renders the preview's current filter onto a newly decoded copy of the file on the executor.
     * It writes the result as JPEG under DCIM/targetFolder, registers it with MediaStore, then
     * reports through handler message 4, or message 5 when the JPEG could not be written. ready
     * stays false until that message, so taps and back presses are ignored meanwhile.
     */
    private void saveImage() {
    	ready = false;
    	progressBar.setVisibility(View.VISIBLE);

    	Runnable runnable = new Runnable() {
	        @Override
	        public void run() {
	        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
	        	// The target keeps the aspect ratio with about maxPixels pixels. For an upright
	        	// 4000 x 3000 image at 1,048,576 pixels, the ratio is 1.333, the width is
	        	// sqrt(1,398,101) = 1182 and the height is sqrt(786,432) = 886.
	        	float wh_ratio = (float)imageWidth / imageHeight;
	        	int targetWidth = (int)Math.sqrt((float)maxPixels * wh_ratio);
	        	int targetHeight = (int)Math.sqrt((float)maxPixels / wh_ratio);
				Bitmap resultBitmap;
				Bitmap tempBitmap;

	        	// Only an image with at least the target pixel count gets target dimensions. The
	        	// two branches differ in passing the pair as width, height or swapped, because
	        	// imageWidth and imageHeight are upright while the file stores orientations other
	        	// than 0 to 4 with its sides reversed.
	        	if (imageWidth * imageHeight >= targetWidth * targetHeight) {
					if (orientation == 0 || orientation == 1 || orientation == 2
							|| orientation == 3 || orientation == 4) {
						tempBitmap = rapid.decoder.b_2.a(imagePath)
								.a(targetWidth, targetHeight).g();
					} else {
						tempBitmap = rapid.decoder.b_2.a(imagePath)
								.a(targetHeight, targetWidth).g();
					}
				} else {
					tempBitmap = rapid.decoder.b_2.a(imagePath).g();
				}

				PixelBuffer proc;
				// The buffer takes the upright size, which for orientations other than 0 to 4 is
				// the decoded bitmap's size with the sides swapped. FilterEffect receives the same
				// orientation value.
				if (orientation == 0 || orientation == 1 || orientation == 2
						|| orientation == 3 || orientation == 4) {
					proc = new PixelBuffer(tempBitmap.getWidth(), tempBitmap.getHeight());
				} else {
					proc = new PixelBuffer(tempBitmap.getHeight(), tempBitmap.getWidth());
				}

				// Uses the very Filter object the preview draws, so a tone's dragged intensity
				// carries into the saved image.
				FilterEffect effect = new FilterEffect(FilterActivity.this, tempBitmap, orientation,
						previewView.getFilter());
				effect.prepare();
				proc.setRenderer(effect);

				// The pixels are read back before the buffer is destroyed.
				resultBitmap = proc.getBitmap();
				proc.destroy();
				Log.i("FilterActivity", "The width of the edited image: " + resultBitmap.getWidth());
		    	Log.i("FilterActivity", "The height of the edited image: " + resultBitmap.getHeight());

		    	// Resolves to DCIM/targetFolder on external storage. mkdir creates only the last
		    	// level. A failure is only logged, and the write below then fails.
		    	File targetFolderPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
	        			+ "/" + Environment.DIRECTORY_DCIM + "/" + targetFolder);
	    		if (!targetFolderPath.exists()) {
	    			if (targetFolderPath.mkdir()) {
	    				Log.i("FilterActivity", "Target directory was made successfully.");
	    			} else {
	    				Log.w("FilterActivity", "Target directory wasn't made unfortunately.");
	    			}
	    		}

		    	File originalFile = new File(imagePath);
		    	File newFile = new File(targetFolderPath.getAbsolutePath() + "/" + originalFile.getName());
		    	// Tries numbered names until one is free. If IMG.jpg exists and savedCount is 0,
		    	// it tries IMG_0.jpg, then IMG_1.jpg, and so on. savedCount grows with each
		    	// attempt.
		    	while (newFile.exists()) {
		    		String orgPathName = originalFile.getName();
		    		int dot = orgPathName.lastIndexOf(".");
		    		String orgName = orgPathName.substring(0, dot);
		    		String ext = orgPathName.substring(dot+1);
		    		newFile = new File(targetFolderPath.getAbsolutePath() + "/" + orgName + "_" + savedCount + "." + ext);
		    		savedCount++;
		    	}

		    	FileOutputStream fos = null;
		    	String newPathName = null;
		    	try {
		    		fos = new FileOutputStream(newFile);
		    		// Writes the bitmap as JPEG at the quality taken from the intent, 90 by
		    		// default.
		    		resultBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
			    	newPathName = newFile.getAbsolutePath();
			    	// The source file's EXIF attributes are copied onto the new file after the
			    	// JPEG is written.
			    	ExifHelper.copyExifAttributes(imagePath, newPathName);
		    	} catch (IOException ie) {
					Log.e("FilterActivity", "The edited image was not saved.");
		    	} finally {
		    		if (fos != null) {
		    			try {
		    				fos.close();
		    			} catch (IOException ic) {
		    				Log.e("FilterActivity", "FileOutputStream cannot be closed.");
		    			}
		    		}
					// The result bitmap is recycled whether or not the write succeeded.
					resultBitmap.recycle();
		    	}

		    	// A write that threw registers nothing and is reported as a failure.
		    	if (newPathName == null) {
		    		handler.sendEmptyMessage(5);
		    		return;
		    	}

		    	// When overwriting, the original's MediaStore row is deleted and the new file is
		    	// renamed onto the original path. If the rename works, the row is re-created for
		    	// the original path. If it fails, the new file keeps its own name and is
		    	// registered under that name. Either way the original capture time is recorded.
		    	if (saveCheckBox.isChecked()) {
		    		getContentResolver().delete(originalUri, null, null);
		    		File oldFile = new File(imagePath);
		    		File nameChangeTarget = new File(newPathName);
		    		if (nameChangeTarget.renameTo(oldFile)) {
		    			ContentValues values = new ContentValues();
		    			values.put(MediaStore.Images.Media.DATA, imagePath);
		    			values.put(MediaStore.Images.Media.DATE_TAKEN, imageDateTaken);
		    			savedUri = getContentResolver().insert
		    					(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		    			Log.i("FilterActivity", "Overwriting was succeed!");
		    		} else {
		    			ContentValues values = new ContentValues();
		    			values.put(MediaStore.Images.Media.DATA, newPathName);
		    			values.put(MediaStore.Images.Media.DATE_TAKEN, imageDateTaken);
		    			savedUri = getContentResolver().insert
		    					(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		    			Log.w("FilterActivity", "Overwriting was failed!");
		    		}
		    	} else {
		    		// Without overwrite, the new file gets its own MediaStore row with the
		    		// original capture time.
		    		ContentValues values = new ContentValues();
        			values.put(MediaStore.Images.Media.DATA, newPathName);
        			values.put(MediaStore.Images.Media.DATE_TAKEN, imageDateTaken);
	    			savedUri = getContentResolver().insert
	    					(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    			Log.i("FilterActivity", "New file was saved successfully!");
		    	}

		    	handler.sendEmptyMessage(4);
	        }
    	};
    	executor.submit(runnable);
    }

	/**
	 * Asks before removing a favorite. The store is updated by name and saved. The matching button
	 * is then removed, with selectedIndex adjusted first. If the selection was at 3 and the button
	 * at 1 goes, the selection becomes 2. If the removed button is itself selected, its tone is
	 * restored to full strength before it disappears. The empty text shows when no favorites
	 * remain.
	 */
	private void confirmRemoveFavorite(final Filter filter) {
		final String name = filter.getName();
		final MessageDialog dialog = new MessageDialog(this, R.drawable.toollery_ic_unfavorite);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
				// The message text is set when the dialog shows rather than at construction.
				dialog.setMessageText(R.string.want_to_remove);
			}
		});
		dialog.setListener(new MessageDialog.MessageDialogListener() {
			@Override
			public void onOk() {
				filterStore.removeFilterByName(name);
				filterStore.save();
				int count = favoriteLayout.getChildCount();

				for (int index = 0; index < count; index++) {
					FilterButton imageButton = (FilterButton)favoriteLayout.getChildAt(index);
					if (imageButton.getFilter().getName().equals(name)) {
						// A favorite selection must go on naming its own button's position.
						if (selectedSource == 3 && selectedIndex == index) {
							clearSelection();
						} else if (selectedSource == 3 && selectedIndex > index) {
							selectedIndex--;
						}
						favoriteLayout.removeViewAt(index);
						break;
					}
				}

				if (favoriteLayout.getChildCount() == 0) {
					emptyText.setVisibility(View.VISIBLE);
				}

				dialog.dismiss();
			}

			@Override
			public void onCancel() {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Refuses the Original filter and any name already in the store. Otherwise it asks before
	 * adding a favorite button. source is 1 for tone and 2 for scene, the ids
	 * populateFavoriteViews resolves. The existing favorite buttons are wired first. That loop
	 * reads the child count before the new button is added and then sets favoritesLoaded, so the
	 * new button, which gets its listeners here, is never wired a second time.
	 */
	private void confirmRegisterFavorite(final Filter filter, final int source) {
		final String name = filter.getName();

		if (name.equals("Original")) {
			CustomToast.show(FilterActivity.this, R.string.cannot_register);
		} else if (filterStore.hasFilterName(name)) {
			CustomToast.show(FilterActivity.this, R.string.already_registered);
		} else {
			if (!favoritesLoaded) {
				setFavoriteClickListeners();
			}

			final MessageDialog dialog = new MessageDialog(this, R.drawable.toollery_ic_favorite);

			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dlg) {
					dialog.setMessageText(R.string.want_to_register);
				}
			});
			dialog.setListener(new MessageDialog.MessageDialogListener() {
				@Override
				public void onOk() {
					// The new button is added visible, and its thumbnail is rendered here on the
					// main thread instead of on the executor.
					final FilterButton imageButton = new FilterButton(FilterActivity.this);

					imageButton.setFilter(filter);
					imageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (ready) {
								endCompare();
								clearSelection();
								ready = false;
								intensity = 100;
								if (filter instanceof ToneFilter) {
									currentParams = ((ToneFilter)filter).getSettings();
									originalParams.copyFrom(currentParams);
									selectedSource = 3;
									// The index is looked up at tap time, so removals before this
									// button do not leave it stale.
									selectedIndex = favoriteLayout.indexOfChild(imageButton);
								}
								previewView.setFilter(filter);
							}
						}
					});

					imageButton.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							confirmRemoveFavorite(filter);
							return true;
						}
					});
					favoriteLayout.addView(imageButton);
					// Id and name are appended as a pair and saved together.
					filterStore.addFilterId(source);
					filterStore.addFilterName(name);
					filterStore.save();

					Bitmap bitmap = imageButton.applyFilter(thumbBitmap);
					imageButton.setImageBitmap(bitmap);
					CustomToast.show(FilterActivity.this, R.string.registered);

					dialog.dismiss();
				}

				@Override
				public void onCancel() {
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	private void clearButtonSelection() {
		toneButton.setSelected(false);
		sceneButton.setSelected(false);
		favoriteButton.setSelected(false);
		saveButton.setSelected(false);
	}

    /**
     * Builds the preset tones. setAdjustments takes curve mode, brightness, contrast and
     * saturation. setTints takes 0 to 255 components in shadow, highlight, mid order, then
     * vignette. Presets sharing a name prefix share one color value. Mode 0 presets set no tints,
     * and mode 2 presets give curves whose points run from (0,0) to (1,1) with rising x. Names
     * must stay stable, because favorites find filters by name.
     */
    private void initToneFilters() {
    	ToneFilter filter;
    	ToneParams toneParams;

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, 0, -15, -11);
        toneParams.setTints(31, 1, 50, 27, 76, 192, 0, 0, 0, 39);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("AB01");
		filter.setColor(0xFFF44336);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, 0, -16, 0);
        toneParams.setTints(108, 0, 0, 255, 146, 0, 0, 0, 0, 45);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("AB02");
		filter.setColor(0xFFF44336);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, 0, -6, 30);
        toneParams.setTints(0, 0, 0, 255, 70, 0, 0, 0, 0, 36);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("AB03");
		filter.setColor(0xFFF44336);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, -20, -32, -40);
        toneParams.setTints(61, 81, 130, 38, 204, 222, 190, 220, 225, 40);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("AB04");
		filter.setColor(0xFFF44336);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, -12, -28, 47);
        toneParams.setTints(93, 29, 29, 0, 255, 212, 60, 12, 80, 44);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("AB05");
		filter.setColor(0xFFF44336);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, -16, -19, -11);
        toneParams.setTints(43, 43, 43, 206, 187, 91, 34, 30, 3, 60);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("AB06");
		filter.setColor(0xFFF44336);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(2, 0, -6, 9);
        toneParams.setCurves(new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.322f, 0.358f), new PointF(0.67f, 0.645f),
                        new PointF(1.0f, 1.0f)},
                new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.25f, 0.307f), new PointF(0.514f, 0.675f),
                        new PointF(0.747f, 0.821f), new PointF(1.0f, 1.0f)});
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("AC01");
		filter.setColor(0xFFFF9800);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(2, 0, -9, 14);
        toneParams.setCurves(new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.304f, 0.368f), new PointF(0.693f, 0.655f),
                        new PointF(1.0f, 1.0f)},
                new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.25f, 0.25f), new PointF(0.498f, 0.652f),
                        new PointF(0.75f, 0.75f), new PointF(1.0f, 1.0f)},
                new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.319f, 0.3f), new PointF(0.586f, 0.659f),
                        new PointF(0.864f, 0.837f), new PointF(1.0f, 1.0f)},
                new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)});
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("AC02");
		filter.setColor(0xFFFF9800);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(2, 0, -6, 8);
        toneParams.setCurves(new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.311f, 0.375f), new PointF(0.659f, 0.651f),
                        new PointF(1.0f, 1.0f)},
                new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)},
                new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.25f, 0.25f), new PointF(0.503f, 0.632f),
                        new PointF(0.75f, 0.75f), new PointF(1.0f, 1.0f)},
                new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.25f, 0.25f), new PointF(0.494f, 0.54f),
                        new PointF(0.75f, 0.75f), new PointF(1.0f, 1.0f)});
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("AC03");
		filter.setColor(0xFFFF9800);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(0, -15, -34, -100);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("AN01");
		filter.setColor(0xFFFFC107);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, -5, 0, 39);
        toneParams.setTints(114, 11, 11, 0, 252, 255, 9, 48, 37, 32);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("CB01");
		filter.setColor(0xFF8BC34A);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, -8, 29, 32);
        toneParams.setTints(48, 103, 39, 85, 10, 63, 52, 0, 255, 70);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("CB02");
		filter.setColor(0xFF8BC34A);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, -5, 20, -23);
        toneParams.setTints(32, 32, 32, 92, 18, 182, 230, 0, 255, 43);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("CB03");
		filter.setColor(0xFF8BC34A);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, -6, 4, 43);
        toneParams.setTints(0, 16, 160, 40, 77, 221, 3, 86, 93, 39);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("CB04");
		filter.setColor(0xFF8BC34A);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, -4, 0, 34);
        toneParams.setTints(62, 27, 7, 181, 141, 89, 0, 0, 0, 46);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("CB05");
		filter.setColor(0xFF8BC34A);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, -18, 30, -11);
        toneParams.setTints(21, 47, 114, 12, 62, 56, 12, 29, 57, 84);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("CB06");
		filter.setColor(0xFF8BC34A);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, -9, 22, -37);
        toneParams.setTints(25, 79, 10, 120, 69, 26, 0, 0, 0, 73);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("CB07");
		filter.setColor(0xFF8BC34A);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(0, -5, 28, 80);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("CN01");
		filter.setColor(0xFF4CAF50);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, -10, 42, -57);
        toneParams.setTints(24, 146, 0, 255, 0, 73, 0, 0, 0, 56);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("DB01");
		filter.setColor(0xFF3F51B5);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, 0, 51, -53);
        toneParams.setTints(0, 0, 0, 255, 255, 255, 255, 252, 100, 100);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("DB02");
		filter.setColor(0xFF3F51B5);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, -11, -9, -25);
        toneParams.setTints(96, 144, 203, 212, 179, 104, 207, 100, 100, 50);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("DB03");
		filter.setColor(0xFF3F51B5);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, -9, 13, -86);
        toneParams.setTints(72, 6, 6, 54, 6, 6, 26, 2, 2, 100);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("DB04");
		filter.setColor(0xFF3F51B5);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(2, 0, 36, -56);
        toneParams.setCurves(new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.239f, 0.322f), new PointF(0.5f, 0.5f),
                        new PointF(0.788f, 0.643f), new PointF(1.0f, 1.0f)},
                new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.255f, 0.134f), new PointF(0.475f, 0.605f),
                        new PointF(0.805f, 0.89f), new PointF(1.0f, 1.0f)},
                new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.159f, 0.135f), new PointF(0.279f, 0.312f),
                        new PointF(0.523f, 0.504f), new PointF(1.0f, 1.0f)},
                new PointF[] {new PointF(0.0f, 0.0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f)});
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("DC01");
		filter.setColor(0xFF673AB7);
		toneFilters.add(filter);

        toneParams = new ToneParams();
        toneParams.setAdjustments(1, 0, -12, 17);
        toneParams.setTints(32, 32, 32, 255, 205, 248, 0, 0, 0, 50);
		filter = new ToneFilter(FilterActivity.this, toneParams);
		filter.setName("LB01");
		filter.setColor(0xFFEC407A);
		toneFilters.add(filter);

		// Inserted after the presets so the original filter is the first button. Custom tones are
		// then appended after the presets.
		toneFilters.add(0, new OriginalFilter(FilterActivity.this));

		loadCustomTones();
    }

    /**
     * Appends one ToneFilter for every non-hidden regular file in files/tone whose name ends in
     * .tp2 and that reads without an error. Files are taken in name order, and each filter is
     * named after its file without the extension. A missing folder makes listFiles return null,
     * and nothing is added.
     */
    private void loadCustomTones() {
    	File[] toneFiles = new File(this.getFilesDir() + "/tone").listFiles();

    	if (toneFiles != null) {
	    	Arrays.sort(toneFiles);
	    	for (int index = 0; index < toneFiles.length; index++) {
	    		if (!toneFiles[index].isHidden() && !toneFiles[index].isDirectory()) {
	    			String toneFilePath = toneFiles[index].getAbsolutePath();
	        		// The text after the last dot, so "warm.tp2" gives "tp2" and the filter is
	        		// later named "warm".
	        		String extension = toneFilePath.substring(toneFilePath.lastIndexOf(".") + 1);
	        		if (extension.equals("tp2")) {
	        			ToneParams toneParams = null;
	        			DataInputStream dis = null;
	        			try {
		        			// The file is read big-endian as four ints (brightness, contrast,
		        			// saturation, vignette), then nine floats (shadow, mid and highlight
		        			// RGB in 0 to 1, as the tone screen writes them), then an int curveMode.
		        			// For mode 2 only, four curves follow in rgb, red, green, blue order, each
		        			// as an int count and then that many x/y float pairs.
		        			dis = new DataInputStream(new FileInputStream(toneFilePath));

		        			int brightness = dis.readInt();
		        			int contrast = dis.readInt();
		        			int saturation = dis.readInt();
		        			int vignette = dis.readInt();
		        			// Each stored fraction is scaled to 0 to 255 because setTints divides
		        			// by 255 again. A stored 0.5 becomes 127.5 and ends as 0.5.
		        			float shadowR = dis.readFloat() * 255;
		        			float shadowG = dis.readFloat() * 255;
		        			float shadowB = dis.readFloat() * 255;
		        			float midR = dis.readFloat() * 255;
		        			float midG = dis.readFloat() * 255;
		        			float midB = dis.readFloat() * 255;
		        			float highlightR = dis.readFloat() * 255;
		        			float highlightG = dis.readFloat() * 255;
		        			float highlightB = dis.readFloat() * 255;
		        			int curveMode = dis.readInt();

		        			toneParams = new ToneParams();
		        			toneParams.setAdjustments(curveMode, brightness, contrast, saturation);
		        			// The file's order is shadow, mid, highlight, so the mid and highlight
		        			// values are passed in setTints' own slots.
		        			toneParams.setTints(shadowR, shadowG, shadowB, highlightR, highlightG, highlightB,
		        					midR, midG, midB, vignette);
		        			if (curveMode == 2) {
		        				int rgbLength = dis.readInt();
		        				PointF[] rgbPoints = new PointF[rgbLength];
		        				for (int i = 0; i < rgbLength; i++) {
		        					rgbPoints[i] = new PointF(dis.readFloat(), dis.readFloat());
		        				}
		        				int redLength = dis.readInt();
		        				PointF[] redPoints = new PointF[redLength];
		        				for (int i = 0; i < redLength; i++) {
		        					redPoints[i] = new PointF(dis.readFloat(), dis.readFloat());
		        				}
		        				int greenLength = dis.readInt();
		        				PointF[] greenPoints = new PointF[greenLength];
		        				for (int i = 0; i < greenLength; i++) {
		        					greenPoints[i] = new PointF(dis.readFloat(), dis.readFloat());
		        				}
		        				int blueLength = dis.readInt();
		        				PointF[] bluePoints = new PointF[blueLength];
		        				for (int i = 0; i < blueLength; i++) {
		        					bluePoints[i] = new PointF(dis.readFloat(), dis.readFloat());
		        				}
		        				toneParams.setCurves(rgbPoints, redPoints, greenPoints, bluePoints);
		        			}

		        			// Only a file read without an error becomes a filter.
		        			ToneFilter filter = new ToneFilter(FilterActivity.this, toneParams);
		        			String filterName = toneFiles[index].getName();
    		    			// The last dot is in the file name itself, since the extension check
    		    			// found "tp2" after it.
    		    			int dot = filterName.lastIndexOf(".");
    		    			filterName = filterName.substring(0, dot);
		        			filter.setName(filterName);
		        			filter.setColor(0xFF333333);

		        			toneFilters.add(filter);
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			} finally {
	        				if (dis != null) {
	        					try {
									dis.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
	        				}
	        			}
	        		}
	    		}
	    	}
    	}
    }

    /**
     * Builds the scene filters in button order: original first, then the effects. Filters that
     * take a size all get the sample dimensions from computeSampleWidth and computeSampleHeight
     * rather than the preview bitmap's size. Vignette, Kuwahara, posterize, sphere, bulge and
     * invert get no size.
     */
    private void initSceneFilters() {
    	int sampleWidth = computeSampleWidth();
    	int sampleHeight = computeSampleHeight();

    	BeautyFilter beautyFilter = new BeautyFilter(FilterActivity.this);
    	VignetteFilter vignetteFilter = new VignetteFilter(FilterActivity.this);
    	CartoonFilter cartoonFilter = new CartoonFilter(FilterActivity.this);
    	SketchFilter sketchFilter = new SketchFilter(FilterActivity.this);
    	SobelFilter sobelFilter = new SobelFilter(FilterActivity.this);
    	CrosshatchFilter crosshatchFilter = new CrosshatchFilter(FilterActivity.this);
    	KuwaharaFilter kuwaharaFilter = new KuwaharaFilter(FilterActivity.this);
    	PosterizeFilter posterizeFilter = new PosterizeFilter(FilterActivity.this);
    	EmbossFilter embossFilter = new EmbossFilter(FilterActivity.this);
    	BlurFilter blurFilter = new BlurFilter(FilterActivity.this);
    	GaussianBlurFilter gaussianBlurFilter = new GaussianBlurFilter(FilterActivity.this);
    	PixelationFilter pixelationFilter = new PixelationFilter(FilterActivity.this);
    	SphereFilter sphereFilter = new SphereFilter(FilterActivity.this);
    	BulgeFilter bulgeFilter = new BulgeFilter(FilterActivity.this);
    	InvertFilter invertFilter = new InvertFilter(FilterActivity.this);

    	beautyFilter.setSize(sampleWidth, sampleHeight);
    	cartoonFilter.setSize(sampleWidth, sampleHeight);
    	sketchFilter.setTexelSize(sampleWidth, sampleHeight);
    	sobelFilter.setTexelSize(sampleWidth, sampleHeight);
    	crosshatchFilter.setSize(sampleWidth, sampleHeight);
    	embossFilter.setSize(sampleWidth, sampleHeight);
    	blurFilter.setSize(sampleWidth, sampleHeight);
    	gaussianBlurFilter.setSize(sampleWidth, sampleHeight);
    	pixelationFilter.setTexelSize(sampleWidth, sampleHeight);

		sceneFilters.add(new OriginalFilter(FilterActivity.this));
		sceneFilters.add(beautyFilter);
		sceneFilters.add(vignetteFilter);
		sceneFilters.add(cartoonFilter);
		sceneFilters.add(sketchFilter);
		sceneFilters.add(sobelFilter);
		sceneFilters.add(crosshatchFilter);
		sceneFilters.add(kuwaharaFilter);
		sceneFilters.add(posterizeFilter);
		sceneFilters.add(embossFilter);
		sceneFilters.add(blurFilter);
		sceneFilters.add(gaussianBlurFilter);
		sceneFilters.add(pixelationFilter);
		sceneFilters.add(sphereFilter);
		sceneFilters.add(bulgeFilter);
		sceneFilters.add(invertFilter);
	}

	/**
	 * Adds one hidden button per tone filter in list order. The handler reveals each button when
	 * its thumbnail arrives, by the same child index.
	 */
	private void populateToneViews() {
		int count = toneFilters.size();

		for (int index = 0; index < count; index++) {
			FilterButton imageButton = new FilterButton(FilterActivity.this);
			imageButton.setVisibility(View.GONE);
			imageButton.setFilter(toneFilters.get(index));
			toneLayout.addView(imageButton);
			imageButton.setAnimation(AnimationUtils
					.loadAnimation(FilterActivity.this, R.anim.toollery_slide_in_from_down));
		}
	}

	private void populateSceneViews() {
		int count = sceneFilters.size();

		for (int index = 0; index < count; index++) {
			FilterButton imageButton = new FilterButton(FilterActivity.this);
			imageButton.setVisibility(View.GONE);
			imageButton.setFilter(sceneFilters.get(index));
			sceneLayout.addView(imageButton);
			imageButton.setAnimation(AnimationUtils
					.loadAnimation(FilterActivity.this, R.anim.toollery_slide_in_from_down));
		}
	}

	/**
	 * Resolves each stored favorite by source id and name against the tone and scene lists. An
	 * entry that finds no filter, such as one for a deleted custom tone or an unknown id, is
	 * removed from the store. The loop then steps back so the entry that shifted into its place is
	 * checked. With three entries and the second missing, srcIndex returns to 0, count becomes 2,
	 * and the next pass checks the former third entry.
	 */
	private void populateFavoriteViews() {
		int count = filterStore.getFilterCount();
		boolean found;

		for (int srcIndex = 0; srcIndex < count; srcIndex++) {
			int source = filterStore.getFilterId(srcIndex);
			String name = filterStore.getFilterName(srcIndex);
			FilterButton imageButton = new FilterButton(FilterActivity.this);
			imageButton.setVisibility(View.GONE);
			found = false;

			// 1: トーンフィルタ, 2: シーンフィルタ
			switch (source) {
				case 1: {
					int len = toneFilters.size();
					for (int index = 0; index < len; index++) {
						Filter filter = toneFilters.get(index);
						if (filter.getName().equals(name)) {
							imageButton.setFilter(filter);
							found = true;
							break;
						}
					}
				} break;
				case 2: {
					int len = sceneFilters.size();
					for (int index = 0; index < len; index++) {
						Filter filter = sceneFilters.get(index);
						if (filter.getName().equals(name)) {
							imageButton.setFilter(filter);
							found = true;
							break;
						}
					}
				} break;
			}

			if (found) {
				favoriteLayout.addView(imageButton);
			} else {
				// 該当するフィルタがなくなった登録は削除する
				filterStore.removeFilterAt(srcIndex);
				srcIndex--;
				count--;
			}

			imageButton.setAnimation(AnimationUtils
					.loadAnimation(FilterActivity.this, R.anim.toollery_slide_in_from_down));
		}
	}

	/**
	 * Runs each time the tone menu opens. For every button, a task on the executor sets the
	 * listeners, renders the thumbnail from thumbBitmap, and posts it with message 1 and the
	 * button's position. A tap records a tone selection: currentParams becomes the filter's own
	 * settings and originalParams a copy of them. ready stays false until the preview's message 0.
	 * The OriginalFilter at index 0 is not a ToneFilter, so tapping it leaves nothing selected.
	 */
	private void setToneClickListeners() {
		final int childCount = toneLayout.getChildCount();
		if (childCount == 0) {
			return;
		}

		for (int i = 0; i < childCount; i++) {
			final int position = i;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					final FilterButton imageButton = (FilterButton)toneLayout.getChildAt(position);

					imageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (ready) {
								endCompare();
								clearSelection();
								ready = false;
								intensity = 100;
								Filter filter = imageButton.getFilter();
								if (filter instanceof ToneFilter) {
									currentParams = ((ToneFilter)filter).getSettings();
									originalParams.copyFrom(currentParams);
									selectedSource = 1;
									selectedIndex = position;
								}
								previewView.setFilter(filter);
							}
						}
					});

					imageButton.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							confirmRegisterFavorite(imageButton.getFilter(), 1);
							return true;
						}
					});

					Bitmap bitmap = imageButton.applyFilter(thumbBitmap);
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = position;
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
			};
			executor.submit(runnable);
		}
	}

	/**
	 * Does the same as the tone wiring, with message 2 and source 2. A scene tap records no
	 * selection, so the drag never acts on a scene filter.
	 */
	private void setSceneClickListeners() {
		final int childCount = sceneLayout.getChildCount();
		if (childCount == 0) {
			return;
		}

		for (int i = 0; i < childCount; i++) {
			final int position = i;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					final FilterButton imageButton = (FilterButton)sceneLayout.getChildAt(position);

					imageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (ready) {
								endCompare();
								clearSelection();
								ready = false;
								intensity = 100;
								Filter filter = imageButton.getFilter();
								previewView.setFilter(filter);
							}
						}
					});

					imageButton.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							confirmRegisterFavorite(imageButton.getFilter(), 2);
							return true;
						}
					});

					Bitmap bitmap = imageButton.applyFilter(thumbBitmap);
					Message msg = new Message();
					msg.what = 2;
					msg.arg1 = position;
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
			};
			executor.submit(runnable);
		}
	}

	/**
	 * Runs only once. Buttons are fetched outside the tasks, so each task works on the button that
	 * was at its index when this ran. Message 3 then shows the thumbnail at that index. Taps look
	 * up the current index of the button and long presses offer removal.
	 */
	private void setFavoriteClickListeners() {
		if (favoritesLoaded) {
			return;
		}

		final int childCount = favoriteLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final FilterButton imageButton = (FilterButton)favoriteLayout.getChildAt(i);
			final int position = i;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					imageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (ready) {
								endCompare();
								clearSelection();
								ready = false;
								intensity = 100;
								Filter filter = imageButton.getFilter();
								if (filter instanceof ToneFilter) {
									currentParams = ((ToneFilter)filter).getSettings();
									originalParams.copyFrom(currentParams);
									selectedSource = 3;
									selectedIndex = favoriteLayout.indexOfChild(imageButton);
								}
								previewView.setFilter(filter);
							}
						}
					});

					imageButton.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							confirmRemoveFavorite(imageButton.getFilter());
							return true;
						}
					});

					Bitmap bitmap = imageButton.applyFilter(thumbBitmap);
					Message msg = new Message();
					msg.what = 3;
					msg.arg1 = position;
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
			};
			executor.submit(runnable);
		}

		favoritesLoaded = true;
	}

	/**
	 * The visibility checks here and in the other show and hide helpers keep a repeated call from
	 * restarting the fade.
	 */
	private void showToneScroll() {
		if (toneScroll.getVisibility() == View.GONE) {
			toneScroll.setAnimation(AnimationUtils
					.loadAnimation(FilterActivity.this, R.anim.toollery_fade_in_fast));
			toneScroll.setVisibility(View.VISIBLE);
		}
	}

	private void hideToneScroll() {
		if (toneScroll.getVisibility() == View.VISIBLE) {
			toneScroll.setAnimation(AnimationUtils
					.loadAnimation(FilterActivity.this, R.anim.toollery_fade_out_fast));
			toneScroll.setVisibility(View.GONE);
		}
	}

	private void showSceneScroll() {
		if (sceneScroll.getVisibility() == View.GONE) {
			sceneScroll.setAnimation(AnimationUtils
					.loadAnimation(FilterActivity.this, R.anim.toollery_fade_in_fast));
			sceneScroll.setVisibility(View.VISIBLE);
		}
	}

	private void hideSceneScroll() {
		if (sceneScroll.getVisibility() == View.VISIBLE) {
			sceneScroll.setAnimation(AnimationUtils
					.loadAnimation(FilterActivity.this, R.anim.toollery_fade_out_fast));
			sceneScroll.setVisibility(View.GONE);
		}
	}

	/**
	 * The empty text appears only after the fade-in ends, and only when there are no favorites.
	 */
	private void showFavoriteScroll() {
		if (favoriteScroll.getVisibility() == View.GONE) {
			Animation animation = AnimationUtils.loadAnimation(
					FilterActivity.this, R.anim.toollery_fade_in_fast);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					if (favoriteLayout.getChildCount() == 0) {
						emptyText.setVisibility(View.VISIBLE);
					}
				}
			});
			favoriteScroll.setAnimation(animation);
			favoriteScroll.setVisibility(View.VISIBLE);
		}
	}

	private void hideFavoriteScroll() {
		if (favoriteScroll.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation
					(FilterActivity.this, R.anim.toollery_fade_out_fast);
			// The empty text is hidden as the fade-out starts so it does not linger over other
			// panels.
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					if (emptyText.getVisibility() == View.VISIBLE) {
						emptyText.setVisibility(View.GONE);
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
				}
			});
			favoriteScroll.setAnimation(animation);
			favoriteScroll.setVisibility(View.GONE);
		}
	}

	private void setupSaveControls() {
		saveLayout = (LinearLayout)findViewById(R.id.layout_filter_save);
		saveCheckBox = (CheckBox)findViewById(R.id.check_filter_save);
		okButton = (ImageButton)findViewById(R.id.button_filter_ok);
		cancelButton = (ImageButton)findViewById(R.id.button_filter_cancel);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Compare must end first. saveImage takes the preview's current filter, which
				// during a compare is an OriginalFilter.
				endCompare();
				hideSaveView();
				saveImage();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel returns to the tone menu and scrolls the menu bar back to its left end.
				hideSaveView();
				onClickButton(toneButton);
				menuScroll.fullScroll(View.FOCUS_LEFT);
			}
		});
	}

	private void showSaveView() {
		if (saveLayout.getVisibility() == View.GONE) {
			saveLayout.setAnimation(AnimationUtils
					.loadAnimation(FilterActivity.this, R.anim.toollery_fade_in_fast));
			saveLayout.setVisibility(View.VISIBLE);
		}
	}

	private void hideSaveView() {
		if (saveLayout.getVisibility() == View.VISIBLE) {
			saveLayout.setAnimation(AnimationUtils
					.loadAnimation(FilterActivity.this, R.anim.toollery_fade_out_fast));
			saveLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on every onResume, so the listeners are set again and a fresh ad request is made each
	 * time.
	 */
	private void setupExitView() {
		exitLayout = (LinearLayout)findViewById(R.id.layout_exitview);
		Button exitOkButton = (Button)findViewById(R.id.button_exitview_ok);
		Button exitCancelButton = (Button)findViewById(R.id.button_exitview_cancel);
		adView = (NativeExpressAdView)findViewById(R.id.adview_exitview_ad);

		exitOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("AdShown", true);
				// Without a save no result is set, so the caller sees the default cancelled
				// result.
				if (saved) {
					intent.setData(savedUri);
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
		exitCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleExitView();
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
					Log.d("FilterActivity", "Received an ad that contains a video asset.");
				} else {
					Log.d("FilterActivity", "Received an ad that does not contain a video asset.");
				}
			}
		});
		adView.loadAd(new AdRequest.Builder().build());
	}

	private void toggleExitView() {
		if (exitLayout.getVisibility() == View.GONE) {
			exitLayout.setAnimation(AnimationUtils
					.loadAnimation(FilterActivity.this, R.anim.toollery_fade_in_fast));
			exitLayout.setVisibility(View.VISIBLE);
		} else {
			exitLayout.setAnimation(AnimationUtils
					.loadAnimation(FilterActivity.this, R.anim.toollery_fade_out_fast));
			exitLayout.setVisibility(View.GONE);
		}
	}

    /**
     * Uses the same formula as the save target, capped at the image's own width. A 4000 x 3000
     * image gives 1182 at 1,048,576 pixels. An 800 x 600 image would give 1182 and is capped to
     * 800.
     */
    private int computeSampleWidth() {
    	float wh_ratio = (float)this.imageWidth / this.imageHeight;
    	int result = (int)Math.sqrt((float)maxPixels * wh_ratio);
		if (this.imageWidth < result) {
			result = this.imageWidth;
		}
		return result;
    }

    /**
     * Mirrors the width calculation. A 4000 x 3000 image gives 886, and an 800 x 600 image is
     * capped to 600.
     */
    private int computeSampleHeight() {
    	float wh_ratio = (float)this.imageWidth / this.imageHeight;
    	int result = (int)Math.sqrt((float)maxPixels / wh_ratio);
		if (this.imageHeight < result) {
			result = this.imageHeight;
		}
		return result;
    }

    /**
     * Stores the shown filter and draws a new OriginalFilter in its place. When the shown filter
     * is already original, comparing is cleared so endCompare does nothing. ready is not touched
     * here.
     */
    private void beginCompare() {
    	comparing = true;
    	originalFilter = previewView.getFilter();
    	if (originalFilter instanceof OriginalFilter) {
        	comparing = false;
    	} else {
        	previewView.setFilter(new OriginalFilter(this));
    		previewView.requestRender();
    	}
    }

    /**
     * Puts back the stored filter only when a compare is active. Every filter tap and menu switch
     * calls this first, so a held compare never outlives a change.
     */
    private void endCompare() {
    	if (comparing) {
        	comparing = false;
        	previewView.setFilter(originalFilter);
    		previewView.requestRender();
    	}
    }

	/**
	 * 処理中でなければエグジットビューの表示を切り替える。
	 */
	@Override
	public void onBackPressed() {
		if (ready) {
			toggleExitView();
		}
	}

    /**
     * メニューに表示されているボタンがクリックされた時に呼ばれる。クリックされたボタンに対応するビューの
     * 表示処理を行う。
     * @param view  クリックされたボタンのインスタンス。
     */
    public void onClickButton(View view) {
    	// Switching to a different menu first hides every panel. Picking the same menu again skips
    	// the hiding but still re-runs its case, so tone and scene buttons are re-wired and their
    	// thumbnails re-rendered.
    	if (ready) {
    		if (selectedButtonId != view.getId()) {
    			clearButtonSelection();
    			hideToneScroll();
    			hideSceneScroll();
    			hideFavoriteScroll();
    			hideSaveView();
    		}

    		endCompare();

			switch (view.getId()) {
				case R.id.button_filter_tone:
					selectedButtonId = R.id.button_filter_tone;
					toneButton.setSelected(true);
					actionBar.setActionBarTitle(R.string.tone_filter);
					setToneClickListeners();
					showToneScroll();
					break;

				case R.id.button_filter_scene:
					selectedButtonId = R.id.button_filter_scene;
					sceneButton.setSelected(true);
					actionBar.setActionBarTitle(R.string.scene_filter);
					setSceneClickListeners();
					showSceneScroll();
					break;

				case R.id.button_filter_favorite:
					selectedButtonId = R.id.button_filter_favorite;
					favoriteButton.setSelected(true);
					actionBar.setActionBarTitle(R.string.favorite);
					setFavoriteClickListeners();
					showFavoriteScroll();
					break;

				// The save panel opens only. Saving starts from its OK button.
				case R.id.button_filter_save:
					selectedButtonId = R.id.button_filter_save;
					saveButton.setSelected(true);
					actionBar.setActionBarTitle(R.string.save);
					showSaveView();
					break;

				default:
					break;
			}
    	}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setNavigationBarColor(getResources().getColor(R.color.bottomMenuSelected));
		}

		Intent intent = getIntent();
		// A settings_mpl of 1 raises the save limit to 4 Mi pixels and 2 to 16 Mi; any other value
		// sets 1 Mi. The field is static, so it is shared by every instance and set on every start.
		int mplStep = intent.getIntExtra("settings_mpl", 0);
		if (mplStep == 1) {
			maxPixels = 4 * 1024 * 1024;
		} else if (mplStep == 2) {
			maxPixels = 16 * 1024 * 1024;
		} else {
			maxPixels = 1024 * 1024;
		}
		Log.i("FilterActivity", "MAX_PIXELS : " + maxPixels);

		this.originalUri = intent.getData();
        this.imagePath = intent.getStringExtra("itemPath");
        // Capture time defaults to 0, JPEG quality to 90, and the target folder to "Toollery" when
        // not supplied.
        this.imageDateTaken = intent.getLongExtra("image_datetaken", 0);
		this.jpegQuality = intent.getIntExtra("settings_jpeg_quality", 90);
        this.targetFolder = intent.getStringExtra("settings_target_folder");
        if (this.targetFolder == null) {
        	this.targetFolder = "Toollery";
        }

        this.orientation = ExifHelper.readOrientation(this.imagePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read here. The pixels are decoded later in onResume.
        options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(this.imagePath, options);
        if (this.orientation == 0 || this.orientation == 1 || this.orientation == 2
        		|| this.orientation == 3 || this.orientation == 4) {
        	this.imageWidth = options.outWidth;
        	this.imageHeight = options.outHeight;
        } else {
        	this.imageWidth = options.outHeight;
        	this.imageHeight = options.outWidth;
        }

		setContentView(R.layout.toollery_activity_filter);

		actionBar = (FloatingActionBar)findViewById(R.id.actionbar_filter);
		actionBar.setShowAnimation(AnimationUtils
				.loadAnimation(FilterActivity.this, R.anim.toollery_fade_in_slow));
		actionBar.setHideAnimation(AnimationUtils
				.loadAnimation(FilterActivity.this, R.anim.toollery_fade_out_slow));

		progressBar = (ProgressBar)findViewById(R.id.progress_filter);
		menuScroll = (HorizontalScrollView)findViewById(R.id.scroll_filter_menu);
		toneButton = (Button)findViewById(R.id.button_filter_tone);
		sceneButton = (Button)findViewById(R.id.button_filter_scene);
		favoriteButton = (Button)findViewById(R.id.button_filter_favorite);
		saveButton = (Button)findViewById(R.id.button_filter_save);
		toneScroll = (AdvancedHorizontalScrollView)findViewById(R.id.scroll_filter_tone);
		toneLayout = (LinearLayout)findViewById(R.id.layout_filter_tone);
		sceneScroll = (AdvancedHorizontalScrollView)findViewById(R.id.scroll_filter_scene);
		sceneLayout = (LinearLayout)findViewById(R.id.layout_filter_scene);
		favoriteScroll = (AdvancedHorizontalScrollView)findViewById(R.id.scroll_filter_favorite);
		emptyText = (TextView)findViewById(R.id.text_filter_favorite);
		favoriteLayout = (LinearLayout)findViewById(R.id.layout_filter_favorite);

		// The store is reset and then loaded, so it holds exactly what is saved.
		filterStore = new FilterSettings(this);
		filterStore.reset();
		filterStore.load();

		// Both filter lists must exist before populateFavoriteViews, which resolves favorites
		// against them by name.
		initToneFilters();
		populateToneViews();
		initSceneFilters();
		populateSceneViews();
		populateFavoriteViews();
		setupSaveControls();

		compareButton = (FloatingActionButton)findViewById(R.id.button_filter_compare);
		// The original image shows while the button is held down, and the filter returns when the
		// finger lifts. Other actions are left unconsumed.
		compareButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean eventConsumed = true;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						beginCompare();
						break;

					case MotionEvent.ACTION_UP:
						endCompare();
						break;

					default:
						eventConsumed = false;
						break;
				}
				return eventConsumed;
			}
		});

		imageLayout = (ImageLayout)findViewById(R.id.layout_filter_image);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending thumbnail and save messages are dropped so none reach the cleared views. The
		// handler itself is then cleared.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		sourceBitmap = null;
		thumbBitmap = null;
		// The preview is only created once the image has been loaded
		if (previewView != null) {
			previewView.release();
		}
		previewView = null;
		originalFilter = null;
		currentParams = null;
		originalParams = null;
		imagePath = null;
		targetFolder = null;
		videoController = null;
		adView = null;
		exitLayout = null;
		originalUri = null;
		savedUri = null;
		progressBar = null;
		saveCheckBox = null;
		toneButton = null;
		sceneButton = null;
		favoriteButton = null;
		saveButton = null;
		compareButton = null;
		emptyText = null;
		toneLayout = null;
		sceneLayout = null;
		toneScroll = null;
		sceneScroll = null;
		favoriteScroll = null;
		menuScroll = null;
		filterStore = null;
		sceneFilters = null;
		toneFilters = null;
		okButton = null;
		cancelButton = null;
		favoriteLayout = null;
		saveLayout = null;
		// The gesture detector is released before the layout reference is cleared.
		imageLayout.clearGestureDetector();
		imageLayout = null;
		actionBar = null;
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// shutdown refuses new tasks but lets already submitted thumbnails or a save finish.
		// onResume creates a new executor.
		executor.shutdown();
		executor = null;
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	if (!initialized) {
	    	// Posting waits until imageLayout has been laid out, so its width and height are real.
	    	imageLayout.post(new Runnable() {
				@Override
				public void run() {
					viewWidth = imageLayout.getWidth();
			    	viewHeight = imageLayout.getHeight();

					if (sourceBitmap == null) {
			    		progressBar.setVisibility(View.VISIBLE);

						// The uri is decoded on a background thread, bounded by the loader's
						// maximum size. The callback then builds the thumbnail and the preview.
						int maxSize = BitmapLoadUtils.calculateMaxBitmapSize(FilterActivity.this);
						BitmapLoadUtils.decodeBitmapInBackground(FilterActivity.this, originalUri, null, maxSize, maxSize,
								new BitmapLoadCallback() {
									@Override
									public void onBitmapLoaded(Bitmap bitmap, ExifInfo exifInfo, String inputPath, String outputPath) {
										int bw = bitmap.getWidth();
										int bh = bitmap.getHeight();
										int thumbSize = getResources().getDimensionPixelSize(R.dimen.filter_image_button_height);
										sourceBitmap = bitmap;

										// サムネイルは中央を正方形に切り出し、上下反転させる
										Matrix matrix = new Matrix();
										// Scales the bitmap so its shorter side equals thumbSize,
										// then crops the centered square through this vertically
										// flipping matrix. A 4000 x 3000 bitmap at a size of 120
										// becomes 160 x 120 and is cropped from x = 20.
										matrix.setScale(1, -1);
										if (bw > bh) {
											thumbBitmap = Bitmap.createScaledBitmap(bitmap,
													(int)(bw * ((float) thumbSize / bh)), thumbSize, false);
											thumbBitmap = Bitmap.createBitmap(thumbBitmap,
													(thumbBitmap.getWidth() - thumbSize) / 2, 0, thumbSize, thumbSize, matrix, false);
										} else {
											thumbBitmap = Bitmap.createScaledBitmap(bitmap,
													thumbSize, (int)(bh * ((float) thumbSize / bw)), false);
											thumbBitmap = Bitmap.createBitmap(thumbBitmap,
													0, (thumbBitmap.getHeight() - thumbSize) / 2, thumbSize, thumbSize, matrix, false);
										}

										// The loader has already turned the bitmap upright by its EXIF
										// orientation, so the preview draws it as it is.
										previewView = new ImageFilterView
												(FilterActivity.this, sourceBitmap, 0, handler);
										RelativeLayout.LayoutParams param;
										// Fits the preview inside the view at the bitmap's aspect
										// ratio. A 1080 x 1500 view with a 4000 x 3000 bitmap
										// compares 0.72 with 1.333, so the preview is 1080 wide
										// and 810 high, centered.
										if ((float)viewWidth / viewHeight > (float)bw / bh) {
											param = new RelativeLayout.LayoutParams(
													(int)(viewHeight * ((float)bw / bh)), viewHeight);
										} else {
											param = new RelativeLayout.LayoutParams(
													viewWidth, (int)(viewWidth * ((float)bh / bw)));
										}
										param.addRule(RelativeLayout.CENTER_IN_PARENT);

										previewView.setLayoutParams(param);
										imageLayout.addView(previewView, 0);
										progressBar.setVisibility(View.GONE);

										// ready is set and the tone menu opened only after
										// thumbBitmap exists, because opening the menu starts
										// rendering thumbnails from it.
										ready = true;
										onClickButton(toneButton);
									}

									@Override
									public void onFailure(Exception e) {
										CustomToast.show(FilterActivity.this, R.string.load_failed);
										finish();
									}
								}
						);
					}

					imageLayout.setGestureDetector(new GestureDetector
							(new GestureDetector.OnGestureListener() {

						@Override
						public boolean onSingleTapUp(MotionEvent event) {
							return false;
						}

						@Override
						public boolean onDown(MotionEvent event) {
							// Each new touch drops the leftover fraction of the previous drag.
							intensityRest = 0;
							return true;
						}

						@Override
						public void onShowPress(MotionEvent event) {
						}

						// 縦スクロールでトーンフィルタの強度を0〜100の範囲で変更する
						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
							if (!comparing) {
								if ((selectedButtonId == R.id.button_filter_tone
										|| selectedButtonId == R.id.button_filter_favorite)
										&& (previewView.getFilter() instanceof ToneFilter)) {
									// distY is positive when the finger moves up, so dragging up
									// strengthens the tone. Twenty pixels of travel make one step:
									// from 50, an event with distY 200 gives 60. Whole steps go
									// into intensity and the part of a step is kept for the next
									// event, so a drag of small moves counts its whole travel.
									intensityRest += distY / 20.0f;
									intensity += (int) intensityRest;
									intensityRest -= (int) intensityRest;
									// Clamping drops whole steps past either end, so the first
									// move back leaves the limit at once.
									intensity = (intensity < 0) ? 0 : intensity;
									intensity = (intensity > 100) ? 100 : intensity;

		    						// The adjustments scale toward 0 with integer division. A
		    						// brightness of -15 at intensity 33 gives -495 / 100 = -4.
		    						currentParams.brightness = originalParams.brightness * intensity / 100;
		    						currentParams.contrast = originalParams.contrast * intensity / 100;
		    						currentParams.saturation = originalParams.saturation * intensity / 100;

		    						// Mode 1 scales only the vignette and leaves the tints at full
		    						// strength.
		    						if (currentParams.curveMode == 1) {
		    							currentParams.vignette = originalParams.vignette * intensity / 100;
		    						} else if (currentParams.curveMode == 2) {
		    							int rgbLen = currentParams.rgbCurve.length;
		    							for (int i = 0; i < rgbLen; i++) {
		    								// Each curve point's y moves linearly from x at
		    								// intensity 0, which gives the identity line, to its
		    								// stored y at 100. The point at x 0.322 with a stored
		    								// y of 0.358 becomes 0.34 at intensity 50.
		    								currentParams.rgbCurve[i].y = currentParams.rgbCurve[i].x
		    										+ (originalParams.rgbCurve[i].y - currentParams.rgbCurve[i].x) * intensity / 100.0f;
		    							}
		    							int redLen = currentParams.redCurve.length;
		    							for (int i = 0; i < redLen; i++) {
		    								currentParams.redCurve[i].y = currentParams.redCurve[i].x
		    										+ (originalParams.redCurve[i].y - currentParams.redCurve[i].x) * intensity / 100.0f;
		    							}
		    							int greenLen = currentParams.greenCurve.length;
		    							for (int i = 0; i < greenLen; i++) {
		    								currentParams.greenCurve[i].y = currentParams.greenCurve[i].x
		    										+ (originalParams.greenCurve[i].y - currentParams.greenCurve[i].x) * intensity / 100.0f;
		    							}
		    							int blueLen = currentParams.blueCurve.length;
		    							for (int i = 0; i < blueLen; i++) {
		    								currentParams.blueCurve[i].y = currentParams.blueCurve[i].x
		    										+ (originalParams.blueCurve[i].y - currentParams.blueCurve[i].x) * intensity / 100.0f;
		    							}
		    						}

									previewView.requestRender();
									actionBar.setActionBarTitle(getText(R.string.tone_intensity)
											+ " (" + intensity + ")");
								}
							}
							return true;
						}

						@Override
						public void onLongPress(MotionEvent event) {
						}

						@Override
						public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
							return false;
						}
					}));

					initialized = true;
				}
			});
    	}

		// The exit view is set up on every resume. The executor is re-created only when onPause
		// has cleared it.
		setupExitView();
		if (executor == null) {
			executor = Executors.newFixedThreadPool(2);
		}
	}
}
