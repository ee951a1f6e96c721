/*
 * Presents the app settings as rows, each a button with a label showing the stored value. Each
 * button opens a sub-dialog that writes the choice straight into the shared AppSettings and then
 * refreshes that row's label. Column pickers also set a paired preview or sort mode. When the
 * settings report a pending refresh, they clear it and notify the owner through SettingsCallback
 * instead of closing the picker. Sub-dialogs are kept in fields so dismissDialogs can close them,
 * and four more buttons open a web page, a prefilled feedback mail, and the license and about
 * dialogs.
 */
package com.melvimex.toollery.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melvimex.toollery.AppSettings;
import com.melvimex.toollery.R;

import java.util.ArrayList;

public class SettingsDialog extends Dialog {

  /**
   * Each button in these two lines pairs with the label of the same name on the third line, except
   * the four action buttons manual, send, license and about.
   */
  private Button albumSetColumnButton, albumColumnButton, targetFolderButton, maximumPixelsButton, jpegQualityButton;
  private Button manualButton, sendButton, licenseButton, aboutButton;
  private TextView albumSetColumnText, albumColumnText, targetFolderText, maximumPixelsText, jpegQualityText;

  /**
   * Every picker writes to this object the moment a choice is made, so changes apply at once and
   * not when this dialog closes.
   */
  private AppSettings settings;
  private Context context;
  /**
   * Called only from the column pickers when a refresh is pending, so it must be set before those
   * pickers can be used in that state.
   */
  private SettingsCallback callback;

  /**
   * Shared by all four pickers: each button stores its newly built picker here, and the listeners
   * dismiss through this field, so it refers to the most recently opened picker.
   */
  private ChoiceDialog choiceDialog = null;
  private InputDialog folderDialog = null;
  /**
   * Kept only so dismissDialogs can reach them; each tap replaces the previous instance.
   */
  private LicenseDialog licenseDialog = null;
  private AboutDialog aboutDialog = null;

  public interface SettingsCallback {
    void onSettingsChanged();
  }

  /**
   * Views are not created here but in onCreate, so the update helpers below can run only after the
   * dialog has been created.
   */
  public SettingsDialog(Context context, AppSettings settings) {
    super(context);
    this.context = context;
    this.settings = settings;
  }

  /**
   * Each update helper copies one stored value into its label. onCreate runs all five once, and
   * each sub-dialog runs its own after a change.
   */
  private void updateAlbumSetColumnText() {
    albumSetColumnText.setText(String.valueOf(settings.getAlbumSetColumns()));
  }

  private void updateAlbumColumnText() {
    albumColumnText.setText(String.valueOf(settings.getAlbumColumns()));
  }

  private void updateTargetFolderText() {
    targetFolderText.setText(settings.getTargetFolder());
  }

  /**
   * Maps the stored maximum pixels level 0, 1 or 2 to the low, medium or high label. Any other value
   * leaves the text as it was.
   */
  private void updateMaximumPixelsText() {
    switch (settings.getMaximumPixels()) {
      case 0:
        maximumPixelsText.setText(R.string.low);
        break;
      case 1:
        maximumPixelsText.setText(R.string.medium);
        break;
      case 2:
        maximumPixelsText.setText(R.string.high);
        break;
    }
  }

  private void updateJpegQualityText() {
    jpegQualityText.setText(String.valueOf(settings.getJpegQuality()));
  }

  /**
   * Closes each sub-dialog that has been opened at least once. The folder dialog hides its soft
   * keyboard before it is dismissed, so the keyboard does not stay on screen afterwards.
   */
  public void dismissDialogs() {
    if (choiceDialog != null) {
      choiceDialog.dismiss();
    }
    if (licenseDialog != null) {
      licenseDialog.dismiss();
    }
    if (aboutDialog != null) {
      aboutDialog.dismiss();
    }
    if (folderDialog != null) {
      folderDialog.hideKeyboard();
      folderDialog.dismiss();
    }
  }

  public void setCallback(SettingsCallback callback) {
    this.callback = callback;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.toollery_dialog_settings);

    // Version code and name are read once here and captured as finals by the feedback button
    // handler below.
    PackageInfo pInfo = null;
    try {
      pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    final int versionCode = pInfo.versionCode;
    final String versionName = pInfo.versionName;

    // Lookups must follow setContentView, since the views exist only after the layout is inflated.
    albumSetColumnButton = (Button) findViewById(R.id.button_dialog_settings_albumset_column);
    albumSetColumnText = (TextView) findViewById(R.id.text_dialog_settings_albumset_column);
    albumColumnButton = (Button) findViewById(R.id.button_dialog_settings_album_column);
    albumColumnText = (TextView) findViewById(R.id.text_dialog_settings_album_column);
    targetFolderButton = (Button) findViewById(R.id.button_dialog_settings_target_folder);
    targetFolderText = (TextView) findViewById(R.id.text_dialog_settings_target_folder);
    maximumPixelsButton = (Button) findViewById(R.id.button_dialog_settings_maximum_pixels);
    maximumPixelsText = (TextView) findViewById(R.id.text_dialog_settings_maximum_pixels);
    jpegQualityButton = (Button) findViewById(R.id.button_dialog_settings_jpeg_quality);
    jpegQualityText = (TextView) findViewById(R.id.text_dialog_settings_jpeg_quality);
    manualButton = (Button) findViewById(R.id.button_dialog_settings_manual);
    sendButton = (Button) findViewById(R.id.button_dialog_settings_send);
    licenseButton = (Button) findViewById(R.id.button_dialog_settings_open_license);
    aboutButton = (Button) findViewById(R.id.button_dialog_settings_about);

    albumSetColumnButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Item index + 2 is the album set column count, and preview mode is always that count + 2.
        // For example, choice 1 sets 3 columns and preview 5.
        ArrayList<String> items = new ArrayList<String>();
        items.add("2");
        items.add("3");
        items.add("4");
        items.add("5");
        // A fresh picker is built on every tap, replacing the field's earlier one.
        choiceDialog = new ChoiceDialog(context, items);
        choiceDialog.setChoiceListener(new ChoiceDialog.ChoiceListener() {
          @Override
          public void onChoiceSelected(int id) {
            // An index outside 0 to 3 stores nothing, but the refresh check and the label update
            // below still run.
            switch (id) {
              case 0:
                settings.setAlbumSetColumns(2);
                settings.setPreviewMode(4);
                break;
              case 1:
                settings.setAlbumSetColumns(3);
                settings.setPreviewMode(5);
                break;
              case 2:
                settings.setAlbumSetColumns(4);
                settings.setPreviewMode(6);
                break;
              case 3:
                settings.setAlbumSetColumns(5);
                settings.setPreviewMode(7);
                break;
            }
            // With a pending refresh, the flag is cleared before the callback runs, and the picker
            // is not dismissed here. Otherwise the picker is only dismissed. Either way the row
            // text is refreshed.
            if (settings.isPendingRefresh()) {
              settings.clearPendingRefresh();
              callback.onSettingsChanged();
            } else {
              choiceDialog.dismiss();
            }
            updateAlbumSetColumnText();
          }
        });
        choiceDialog.show();
      }
    });
    albumColumnButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Same mapping as the album set picker: the album column count is index + 2, and sort mode
        // is that count + 2.
        ArrayList<String> items = new ArrayList<String>();
        items.add("2");
        items.add("3");
        items.add("4");
        items.add("5");
        choiceDialog = new ChoiceDialog(context, items);
        choiceDialog.setChoiceListener(new ChoiceDialog.ChoiceListener() {
          @Override
          public void onChoiceSelected(int id) {
            // Choice 2, for example, stores 4 album columns and sort mode 6.
            switch (id) {
              case 0:
                settings.setAlbumColumns(2);
                settings.setSortMode(4);
                break;
              case 1:
                settings.setAlbumColumns(3);
                settings.setSortMode(5);
                break;
              case 2:
                settings.setAlbumColumns(4);
                settings.setSortMode(6);
                break;
              case 3:
                settings.setAlbumColumns(5);
                settings.setSortMode(7);
                break;
            }
            if (settings.isPendingRefresh()) {
              settings.clearPendingRefresh();
              callback.onSettingsChanged();
            } else {
              choiceDialog.dismiss();
            }
            // Runs on both branches above, so the label matches the stored count even while the
            // picker stays open.
            updateAlbumColumnText();
          }
        });
        choiceDialog.show();
      }
    });
    targetFolderButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        folderDialog = new InputDialog(context, R.drawable.toollery_ic_folder);
        folderDialog.setCallback(new InputDialog.InputCallback() {
          @Override
          public void onConfirm(String targetFolderName) {
            // An empty name is refused with a toast and the dialog stays open for another try.
            // Otherwise the name is stored, the dialog closes and the label updates.
            if (targetFolderName.length() == 0) {
              CustomToast.show(context, R.string.no_input_target_folder);
            } else {
              settings.setTargetFolder(targetFolderName);
              folderDialog.dismiss();
              updateTargetFolderText();
            }
          }

          @Override
          public void onCancel() {
            // Cancelling leaves the stored folder unchanged.
            folderDialog.dismiss();
          }
        });
        folderDialog.show();
        // The current folder is filled in and fully selected, so typing replaces it instead of
        // appending.
        folderDialog.setText(settings.getTargetFolder());
        folderDialog.selectAll();
      }
    });
    maximumPixelsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ArrayList<String> items = new ArrayList<String>();
        // Uses the same string resources that updateMaximumPixelsText shows, and the list index is
        // the stored level 0, 1 or 2.
        items.add(context.getString(R.string.low));
        items.add(context.getString(R.string.medium));
        items.add(context.getString(R.string.high));
        choiceDialog = new ChoiceDialog(context, items);
        choiceDialog.setChoiceListener(new ChoiceDialog.ChoiceListener() {
          @Override
          public void onChoiceSelected(int id) {
            // maxMemory returns bytes, so dividing by 1024 * 1024 gives megabytes; a
            // 536870912-byte heap limit gives 512, which allows the high setting.
            long maxMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024);
            switch (id) {
              case 0:
                settings.setMaximumPixels(0);
                break;
              case 1:
                settings.setMaximumPixels(1);
                break;
              case 2:
                // The high setting is only allowed when the heap limit is above 384 MB
                if (maxMemory <= 384) {
                  CustomToast.show(context, R.string.cannot_save);
                } else {
                  settings.setMaximumPixels(2);
                }
                break;
            }
            // Closes even when high was refused, so the previous level stays stored and shown.
            choiceDialog.dismiss();
            updateMaximumPixelsText();
          }
        });
        choiceDialog.show();
      }
    });
    jpegQualityButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ArrayList<String> items = new ArrayList<String>();
        // Index 0 stores quality 90 and index 1 stores 100; the label then shows the stored
        // number.
        items.add("90");
        items.add("100");
        choiceDialog = new ChoiceDialog(context, items);
        choiceDialog.setChoiceListener(new ChoiceDialog.ChoiceListener() {
          @Override
          public void onChoiceSelected(int id) {
            switch (id) {
              case 0:
                settings.setJpegQuality(90);
                break;
              case 1:
                settings.setJpegQuality(100);
                break;
            }
            choiceDialog.dismiss();
            updateJpegQualityText();
          }
        });
        choiceDialog.show();
      }
    });
    manualButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the manual page in whichever app handles ACTION_VIEW for a web address.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://appmaker.example/%ED%88%B4%EB%9F%AC%EB%A6%ACtoollery/"));
        context.startActivity(intent);
      }
    });
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Builds a plain-text send intent to the feedback mailbox. The subject comes from
        // resources, and the body lists brand, manufacturer, model, API level and the version
        // captured above, ending in two newlines.
        Intent mailer = new Intent(Intent.ACTION_SEND);
        String to = "feedback@appmaker.example";
        String[] toArr = {to};
        String device_info = "\nBrand : " + Build.BRAND
            + "\nManufacturer : " + Build.MANUFACTURER
            + "\nModel : " + Build.MODEL
            + "\nAPI : " + Build.VERSION.SDK_INT
            + "\nToollery Version Code : " + versionCode
            + "\nToollery Version Name : " + versionName + "\n\n";
        mailer.setType("text/plain");
        mailer.putExtra(Intent.EXTRA_EMAIL, toArr);
        mailer.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getText(R.string.email_title));
        mailer.putExtra(Intent.EXTRA_TEXT, device_info);
        context.startActivity(mailer);
      }
    });
    licenseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        licenseDialog = new LicenseDialog(context);
        licenseDialog.show();
      }
    });
    aboutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        aboutDialog = new AboutDialog(context);
        aboutDialog.show();
      }
    });

    // Fills every label from the stored settings now that the views exist.
    updateAlbumSetColumnText();
    updateAlbumColumnText();
    updateTargetFolderText();
    updateMaximumPixelsText();
    updateJpegQualityText();
  }
}
