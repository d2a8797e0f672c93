/*
 * Full-screen video player launched through start(), which puts the URL in the intent; onCreate
 * reads it back, plays the session file cache's local copy when there is one, and closes the
 * activity when playback completes.
 */
package com.obvefen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.obvefen.core.Session;

import java.io.File;

/**
 * Plays a video full screen, from the file cache when it holds the video, and closes at its end.
 */
public class ObveFenVideoActivity extends Activity {

    private static final String EXTRA_URL = "url";

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, ObveFenVideoActivity.class).putExtra(EXTRA_URL, url);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity, such as the application
            // context, requires FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        // The session is given this activity as its context before its file cache is read.
        Session.getSession().setApplicationContext(this);
        String url = getIntent().getStringExtra(EXTRA_URL);
        File cached = Session.getSession().getFileCache().getCachedFile(url);
        // A null from getCachedFile means the video is not cached, so the remote URL is streamed
        // instead.
        videoView.setVideoURI(cached != null ? Uri.fromFile(cached) : Uri.parse(url));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                finish();
            }
        });
        videoView.start();
    }
}
