/*
 * Shows the visible subfolders of DCIM in a grid, and on a tap the images and videos of one
 * folder, both sorted by path and laid out with the column counts from AppSettings. Tapping an
 * image offers the three editors through a choice dialog and starts the chosen one for a result,
 * passing the file and the settings as extras. A video goes to VideoActivity with an itemUri
 * extra. An OK result, a column change or closing the folders dialog lists the current folder
 * again, and back returns from a folder to DCIM before leaving.
 */
package com.android.gallery3d.b;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvimex.toollery.AppSettings;
import com.melvimex.toollery.FilterActivity;
import com.melvimex.toollery.R;
import com.melvimex.toollery.RotateCropActivity;
import com.melvimex.toollery.ToneControlActivity;
import com.melvimex.toollery.VideoActivity;
import com.melvimex.toollery.ui.ChoiceDialog;
import com.melvimex.toollery.ui.CustomToast;
import com.melvimex.toollery.ui.FolderDialog;
import com.melvimex.toollery.ui.RateUsPreDialog;
import com.melvimex.toollery.ui.SettingsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Stand-in for the gallery program (com.android.gallery3d) this app was built on, which can't be had
 * here. It shows the visible folders of DCIM, then a folder's images and videos, opens the editors
 * with their launch contract and the app's Settings, Folders and Rate dialogs; nothing more.
 */
public class i extends Activity implements View.OnClickListener {

    // Index = the editor's item in the choice dialog and its request code.
    private static final Class<?>[] EDITORS = {FilterActivity.class, ToneControlActivity.class, RotateCropActivity.class};

    private AppSettings settings;
    private GridView grid;
    private Button rateButton;
    // The shown folder, or null while the folders of DCIM are shown.
    private File folder;
    private ArrayList<File> files = new ArrayList<File>();
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A folder shows its icon, an image its thumbnail, a video only its name.
            File file = files.get(position);
            TextView cell = new TextView(i.this);
            cell.setText(file.getName());
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(8, 8, 8, 8);
            if (folder == null) {
                cell.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.toollery_ic_folder, 0, 0);
            } else if (isImage(file)) {
                int size = getResources().getDisplayMetrics().widthPixels / settings.getAlbumColumns() * 3 / 4;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                if (bitmap != null) {
                    cell.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(),
                            ThumbnailUtils.extractThumbnail(bitmap, size, size)), null, null);
                }
            }
            return cell;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new AppSettings(this);
        settings.load();

        LinearLayout bar = new LinearLayout(this);
        addButton(bar, R.id.button_gallery_settings, R.string.settings);
        addButton(bar, R.id.button_gallery_folders, R.string.folders);
        rateButton = addButton(bar, R.id.button_gallery_rate, R.string.rate);
        // Once the rate question was answered, it is never offered again.
        if (settings.isEnabled()) {
            rateButton.setVisibility(View.GONE);
        }

        grid = new GridView(this);
        grid.setId(R.id.grid_gallery);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (folder == null) {
                    show(file);
                } else if (isImage(file)) {
                    chooseEditor(file);
                } else {
                    startActivity(new Intent(i.this, VideoActivity.class).putExtra("itemUri", Uri.fromFile(file)));
                }
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        show(null);
    }

    private Button addButton(LinearLayout bar, int id, int text) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(this);
        bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private static boolean isImage(File file) {
        return file.getName().toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|webp|bmp|gif)");
    }

    private static boolean isVideo(File file) {
        return file.getName().toLowerCase(Locale.US).matches(".*\\.(mp4|3gp|webm|mkv)");
    }

    // Lists the visible folders of DCIM (shown == null) or the images and videos of shown, sorted
    // by path ignoring case as FolderDialog sorts, in a grid of the settings' columns.
    private void show(File shown) {
        folder = shown;
        files.clear();
        File[] list = (shown == null ? new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM) : shown).listFiles();
        if (list != null) {
            for (File file : list) {
                if (!file.isHidden() && (shown == null ? file.isDirectory() : isImage(file) || isVideo(file))) {
                    files.add(file);
                }
            }
        }
        Collections.sort(files, (a, b) -> a.getPath().compareToIgnoreCase(b.getPath()));
        grid.setNumColumns(shown == null ? settings.getAlbumSetColumns() : settings.getAlbumColumns());
        adapter.notifyDataSetChanged();
    }

    private void chooseEditor(final File file) {
        ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.filters));
        items.add(getString(R.string.tone_control));
        items.add(getString(R.string.rotate_n_crop));
        final ChoiceDialog dialog = new ChoiceDialog(this, items);
        dialog.setChoiceListener(new ChoiceDialog.ChoiceListener() {
            @Override
            public void onChoiceSelected(int id) {
                dialog.dismiss();
                Intent intent = new Intent(i.this, EDITORS[id]);
                intent.setData(Uri.fromFile(file));
                intent.putExtra("itemPath", file.getAbsolutePath());
                intent.putExtra("image_datetaken", file.lastModified());
                intent.putExtra("settings_mpl", settings.getMaximumPixels());
                intent.putExtra("settings_jpeg_quality", settings.getJpegQuality());
                intent.putExtra("settings_target_folder", settings.getTargetFolder());
                startActivityForResult(intent, id);
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A saved image appears in the shown folder.
        if (resultCode == RESULT_OK) {
            show(folder);
        }
    }

    @Override
    public void onBackPressed() {
        if (folder != null) {
            show(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_gallery_settings) {
            final SettingsDialog dialog = new SettingsDialog(this, settings);
            // The column pickers report here: save, close the picker, lay the grid out anew.
            dialog.setCallback(new SettingsDialog.SettingsCallback() {
                @Override
                public void onSettingsChanged() {
                    settings.save();
                    dialog.dismissDialogs();
                    show(folder);
                }
            });
            // Every other change is saved when the dialog closes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    settings.save();
                }
            });
            dialog.show();
        } else if (view.getId() == R.id.button_gallery_folders) {
            final FolderDialog dialog = new FolderDialog(this);
            dialog.setFolderListener(new FolderDialog.FolderCallback() {
                @Override
                public void onSelect(String path) {
                    if (path == null) {
                        CustomToast.show(i.this, R.string.should_select_folder);
                        return;
                    }
                    folder = new File(path);
                    dialog.dismiss();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            // Folders added or removed in the dialog, or the chosen one, are shown once it closes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    show(folder);
                }
            });
            dialog.show();
        } else {
            RateUsPreDialog dialog = new RateUsPreDialog(this);
            dialog.setCallback(new RateUsPreDialog.RateUsPreCallback() {
                @Override
                public void onAnswered() {
                    settings.setEnabled(true);
                    settings.save();
                    rateButton.setVisibility(View.GONE);
                }
            });
            dialog.show();
        }
    }
}
