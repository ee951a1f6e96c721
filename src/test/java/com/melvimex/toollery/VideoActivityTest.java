/*
 * Robolectric tests that launch VideoActivity both ways it accepts, an itemUri extra or
 * ACTION_VIEW data, and check that the VideoView gets the same URI either way. No media plays. The
 * tests pull the listeners the activity installed from the ShadowVideoView, call them by hand, and
 * check the result code, finishing, toast and recorded player state. The margin test fakes a
 * navigation bar by swapping the activity's Resources through reflection.
 */
package com.melvimex.toollery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private static final Uri VIDEO = Uri.parse("content://media/external/video/media/7");

    // As the gallery starts it: the video in the itemUri extra.
    private static ActivityController<VideoActivity> fromGallery() {
        // setup() takes the activity through create, start and resume, so the VideoView already
        // has its URI and listeners when a test reads them.
        return Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("itemUri", VIDEO)).setup();
    }

    // As another app starts it: a VIEW intent for a video.
    private static ActivityController<VideoActivity> fromView() {
        return Robolectric.buildActivity(VideoActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(VIDEO, "video/mp4")).setup();
    }

    private static ShadowVideoView video(Activity a) {
        // The shadow records the URI, the listeners and the last start, pause or stop call, and
        // the tests assert on those records.
        return shadowOf((VideoView) a.findViewById(R.id.video));
    }

    @Test
    public void galleryStartPlaysItsVideoOncePrepared() throws Exception {
        VideoActivity a = fromGallery().get();
        assertEquals(VIDEO.toString(), video(a).getVideoURIString());

        // Registers a 1000 ms clip with no preparation delay for this data source, so the player
        // below can be set up and prepared at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, VIDEO), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(a, VIDEO);
        mp.prepare();
        assertFalse(mp.isPlaying());
        // Calling the prepared listener by hand replaces the VideoView's own preparation; the
        // activity must start the player it is given.
        video(a).getOnPreparedListener().onPrepared(mp);
        assertTrue(mp.isPlaying());
    }

    @Test
    public void viewIntentPlaysItsDataAndEndsWithOk() {
        VideoActivity a = fromView().get();
        assertEquals(VIDEO.toString(), video(a).getVideoURIString());

        video(a).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void backStopsPlaybackAndReturnsOk() {
        VideoActivity a = fromGallery().get();
        ((VideoView) a.findViewById(R.id.video)).start();
        // The start() above marks the view as playing, so the STOP state below can only come from
        // the activity handling back.
        a.onBackPressed();
        assertEquals(ShadowVideoView.STOP, video(a).getCurrentVideoState());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void playbackErrorShowsNotSupportedAndCancels() {
        VideoActivity a = fromView().get();
        // The error listener must return true, because in Android's VideoView a false return also
        // runs the completion listener, and that listener sets RESULT_OK.
        assertTrue(video(a).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        // The toast uses a custom view, so its message is read from the custom_toast_text view
        // inside it.
        TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text);
        assertEquals(a.getString(R.string.not_supported_type), text.getText().toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pausingTheScreenPausesAPlayingVideo() {
        ActivityController<VideoActivity> c = fromGallery();
        ((VideoView) c.get().findViewById(R.id.video)).start();
        c.pause();
        assertEquals(ShadowVideoView.PAUSE, video(c.get()).getCurrentVideoState());
    }

    // Gives the activity resources whose framework config_showNavigationBar is true, with the
    // given orientation and smallest width (isNavigationBarAtBottom reads both).
    private static FrameLayout.LayoutParams withNavigationBar(VideoActivity a, int sw, int margin) {
        Resources real = a.getResources();
        Configuration config = new Configuration(real.getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        config.smallestScreenWidthDp = sw;
        final int showBar = real.getIdentifier("config_showNavigationBar", "bool", "android");
        // Answers true only for the framework's config_showNavigationBar id and passes every other
        // boolean to the real resources.
        Resources res = new Resources(real.getAssets(), real.getDisplayMetrics(), config) {
            @Override
            public boolean getBoolean(int id) {
                return id == showBar || super.getBoolean(id);
            }
        };
        // Replacing ContextThemeWrapper's private mResources makes a.getResources() return the
        // faked object on the activity's later reads.
        ReflectionHelpers.setField(ContextThemeWrapper.class, a, "mResources", res);
        MediaController mc = ReflectionHelpers.getField(a, "mediaController");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mc.getLayoutParams();
        // The margin is preset on the activity's own params object, so the caller sees whatever
        // onConfigurationChanged writes into it.
        lp.bottomMargin = margin;
        return lp;
    }

    private static int barHeight(Activity a) {
        Resources r = a.getResources();
        // Reads the framework's navigation_bar_height dimension, which the tablet case expects as
        // the added margin.
        return r.getDimensionPixelSize(r.getIdentifier("navigation_bar_height", "dimen", "android"));
    }

    @Test
    public void marginRules() {
        // Without a navigation bar (the framework default here) the margin is left at 0.
        VideoActivity a = fromGallery().get();
        MediaController mc = ReflectionHelpers.getField(a, "mediaController");
        assertEquals(0, ((FrameLayout.LayoutParams) mc.getLayoutParams()).bottomMargin);
        int bar = barHeight(a);
        assertTrue(bar > 0);

        // A tablet adds the bar height once, however often the configuration changes.
        FrameLayout.LayoutParams lp = withNavigationBar(a, 600, 0);
        // Called twice on purpose: with a 48 px bar the margin must end at 48, not 96.
        a.onConfigurationChanged(a.getResources().getConfiguration());
        a.onConfigurationChanged(a.getResources().getConfiguration());
        assertEquals(bar, lp.bottomMargin);

        // A phone in landscape removes it again, and never goes below 0.
        lp = withNavigationBar(a, 320, bar);
        // Starting from a margin equal to bar models a landscape phone after the tablet case; the
        // second call checks that the margin stays at 0 rather than dropping to minus bar.
        a.onConfigurationChanged(a.getResources().getConfiguration());
        assertEquals(0, lp.bottomMargin);
        a.onConfigurationChanged(a.getResources().getConfiguration());
        assertEquals(0, lp.bottomMargin);
    }
}
