package com.melvimex.toollery;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.melvimex.toollery.filter.OriginalFilter;
import com.melvimex.toollery.ui.FilterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get());
        FilterButton b = new FilterButton(RuntimeEnvironment.getApplication());
        b.setFilter(new OriginalFilter(RuntimeEnvironment.getApplication()));
        assertNotNull(b.applyFilter(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }
}
