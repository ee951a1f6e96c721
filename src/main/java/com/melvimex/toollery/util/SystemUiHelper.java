/*
 * Static helpers for the window's system bars. They set system UI visibility flags on the decor
 * view and query framework resources to tell whether a navigation bar exists, how tall it is and
 * where it sits. Nothing is stored between calls.
 */
package com.melvimex.toollery.util;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

public class SystemUiHelper {
  public static void setLayoutStable(Window window) {
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }

  public static boolean hasNavigationBar(Resources resources) {
    boolean exist = false;
    // Prefers the framework's config_showNavigationBar flag. getIdentifier returns 0 when that
    // resource is absent, and then a bar is assumed unless the device has both hardware back and
    // home keys.
    int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
    if (resourceId > 0) {
      exist = resources.getBoolean(resourceId);
    } else {
      boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
      boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
      exist = !hasBackKey || !hasHomeKey;
    }
    return exist;
  }

  public static int getNavigationBarHeight(Resources resources) {
    int height = 0;
    // Height in pixels, or 0 when the framework dimension is missing. It does not check
    // hasNavigationBar, so it may be nonzero on a device without a bar.
    int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
    if (resourceId > 0) {
      height = resources.getDimensionPixelSize(resourceId);
    }
    return height;
  }

  @TargetApi(19)
  public static void setImmersive(Window window) {
    // HIDE_NAVIGATION is not included, so content is laid out behind the navigation bar without
    // hiding it.
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE);
  }

  @TargetApi(19)
  public static void setImmersiveSticky(Window window) {
    // Hides the navigation bar. IMMERSIVE_STICKY shows it only for a moment after a swipe from
    // the edge, then hides it again.
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }

  @TargetApi(13)
  public static boolean isNavigationBarAtBottom(Resources resources) {
    // The bar counts as being at the bottom in portrait, or in landscape on screens whose smallest
    // width is at least 600dp. A landscape phone with a 360dp smallest width gets false.
    return (resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ||
        resources.getConfiguration().smallestScreenWidthDp >= 600);
  }

}
