/*
 * Plays one video full screen with a MediaController and starts it as soon as it is prepared. It
 * finishes with RESULT_OK when the video ends or Back is pressed, and with RESULT_CANCELED after a
 * playback error. The URI comes from the intent data for a VIEW action, otherwise from the
 * "itemUri" extra.
 */
package com.melvimex.toollery;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melvimex.toollery.ui.CustomToast;
import com.melvimex.toollery.util.SystemUiHelper;

public class VideoActivity extends Activity {
    private Uri videoUri;
    private MediaController mediaController;
    private VideoView videoView;

    /**
     * Does nothing without a navigation bar. It assumes the controller carries
     * FrameLayout.LayoutParams.
     */
    public void updateControllerMargin() {
        Resources resource = getResources();
        if (SystemUiHelper.hasNavigationBar(resource)) {
            if (SystemUiHelper.isNavigationBarAtBottom(resource)) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mediaController.getLayoutParams();
                // A bar at the bottom (portrait, or a tablet) adds its height once; the guard stops
                // repeated configuration changes from growing it, e.g. a 48 px bar takes margin 0
                // to 48, then it stays.
                if (layoutParams.bottomMargin >= SystemUiHelper.getNavigationBarHeight(resource))
                    return;
                layoutParams.bottomMargin += SystemUiHelper.getNavigationBarHeight(resource);
            }
            else {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mediaController.getLayoutParams();
                // A bar at the side (a phone in landscape) removes the height that the rule above
                // added, e.g. 48 becomes 0 and 0 is left alone.
                if (layoutParams.bottomMargin < SystemUiHelper.getNavigationBarHeight(resource))
                    return;
                layoutParams.bottomMargin -= SystemUiHelper.getNavigationBarHeight(resource);
            }
        }
    }

    public void applyImmersiveMode() {
        if (Build.VERSION.SDK_INT >= 19) {
            SystemUiHelper.setImmersive(getWindow());
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() finishes the activity, so it still
        // reaches the caller.
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        setResult(Activity.RESULT_OK, new Intent());
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateControllerMargin();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.videoNavigationBar));
        }

        applyImmersiveMode();

        Intent intent = getIntent();
        // A null action fails equalsIgnoreCase, so such intents read the extra.
        if ("android.intent.action.VIEW".equalsIgnoreCase(intent.getAction())) {
            videoUri = intent.getData();
        }
        else {
            videoUri = intent.getParcelableExtra("itemUri");
        }

        setContentView(R.layout.toollery_activity_video);

        // The controller must exist before updateControllerMargin(), which reads its layout
        // params.
        mediaController = new MediaController(this);
        updateControllerMargin();

        videoView = (VideoView) findViewById(R.id.video);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(videoUri);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                CustomToast.show(VideoActivity.this, R.string.not_supported_type);
                VideoActivity.this.setResult(Activity.RESULT_CANCELED, new Intent());
                VideoActivity.this.finish();
                // Returning true marks the error as handled, so MediaPlayer skips the completion
                // listener and RESULT_OK never overwrites RESULT_CANCELED.
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();      //auto start video play
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VideoActivity.this.setResult(Activity.RESULT_OK, new Intent());
                VideoActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaController = null;
        videoView = null;
        videoUri = null;
    }

    @Override
    protected void onPause() {
        // Pausing rather than stopping keeps the position for a later resume.
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        super.onPause();
    }
}
