package com.motorola.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Uri uri;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        File file = folder.newFile("clip.mp4");
        uri = Host.addVideo(file, 60000, 0, "320x240");
    }

    @Test
    public void playsTheVideoAndShowsTheController() {
        MovieView activity = Robolectric.buildActivity(MovieView.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        CustomVideoView video = Host.video(activity);
        assertEquals(uri.toString(), shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        assertEquals(activity.getString(R.string.lock_screen), ShadowToast.getTextOfLatestToast());

        Host.prepare(activity, 60000, 320, 240);
        VideoViewController controller = Host.controller(activity);
        assertTrue(controller.isAttachedToWindow());
        TextView current = controller.findViewById(R.id.time_current);
        TextView total = controller.findViewById(R.id.total_time);
        assertEquals("00:00", current.getText().toString());
        assertEquals("-01:00", total.getText().toString());

        ImageButton pause = controller.findViewById(R.id.pause);
        pause.performClick();
        assertTrue(!video.isPlaying());
        pause.performClick();
        assertTrue(video.isPlaying());
    }
}
