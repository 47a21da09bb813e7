/*
 * Gathers the device and framework behaviour the tests need around the player. This includes a
 * media provider and task list for setUp, and row helpers for the status provider and the media
 * store. It also has a builder for a minimal protected AVI file, lookups of the player's video
 * view and controller, and prepare, which performs what VideoView does once media is ready. Tests
 * usually call setUp, insert a video with addVideo, start the player with play or buildActivity,
 * then drive it through key and select. Both of those run the main looper afterwards, so posted
 * work has happened before assertions.
 */
package com.motorola.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The host's part under Robolectric: what Android, VideoView and the device do around the app. */
public final class Host {
    /**
     * Content URI of the status provider that store and stored use; its rows hold a name and a
     * value column.
     */
    private static final Uri STATUS = Uri.parse("content://com.motorola.provider.hdmi_status/hdmi_status");

    private Host() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes a name/value row of the app's status store (subtitle settings, HDMI state). */
    public static void store(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        app().getContentResolver().insert(STATUS, values);
    }

    public static String stored(String name) {
        // Looks the row up by name with a bound argument. The cursor is closed in finally even
        // when getColumnIndexOrThrow throws for a missing value column.
        Cursor c = app().getContentResolver().query(STATUS, null, "name=?", new String[] {name}, null);
        try {
            // Returns the first matching row's value, or null when no row carries the name.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("value")) : null;
        } finally {
            c.close();
        }
    }

    /** The options menu as Android builds it before showing it. */
    public static RoboMenu menu(MovieView activity) {
        RoboMenu menu = new RoboMenu(activity);
        // Create runs before prepare because prepare works on the items create has added. The
        // actual size test relies on prepare's enabling and disabling.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    public static void select(MovieView activity, int title) {
        // Picks the first item whose title equals the resource's text.
        activity.onOptionsItemSelected(menu(activity).findMenuItem(activity.getString(title)));
        idle(0);
    }

    /** A key pressed and released while the activity's window has the focus. */
    public static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(0);
    }

    /** Registers the media store stand-in and gives Android's task list with MovieView on top. */
    public static void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        setTopActivity(new ComponentName(app(), MovieView.class));
    }

    /**
     * Replaces the whole task list with one task, so a later call changes the top activity rather
     * than adding a second task.
     */
    public static void setTopActivity(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** A media store row for a video file; returns its content URI. */
    public static Uri addVideo(File file, int duration, int bookmark, String resolution) {
        ContentValues values = new ContentValues();
        // Duration, bookmark and resolution are written as given and never checked against the
        // file, which may be empty.
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("title", file.getName());
        // Every row is typed video/mp4, whatever the file's extension.
        values.put("mime_type", "video/mp4");
        values.put("duration", duration);
        values.put("bookmark", bookmark);
        values.put("resolution", resolution);
        return app().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** A DivX-protected AVI: its hdrl header list holds a "strd" DRM chunk. */
    public static File protectedAvi(File file) throws IOException {
        // Sizes worked through: strh is 8 + 56 = 64 bytes and strd is 8 + 4 = 12. So strl holds 4
        // + 64 + 12 = 80 and takes 88, and hdrl holds 4 + 64 + 88 = 156 and takes 164. The empty
        // movi list takes 12, and the RIFF size field reads 4 + 164 + 12 = 180, making a 188-byte
        // file.
        byte[] strl = chunk("LIST", ascii("strl"), chunk("strh", new byte[56]), chunk("strd", new byte[4]));
        byte[] hdrl = chunk("LIST", ascii("hdrl"), chunk("avih", new byte[56]), strl);
        Files.write(file.toPath(), chunk("RIFF", ascii("AVI "), hdrl, chunk("LIST", ascii("movi"))));
        return file;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Lays out a chunk as its four-byte id, then the total length of the parts as a little-endian
     * 32-bit size, then the parts. No pad byte is written; every size built here is even.
     */
    private static byte[] chunk(String id, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 0;
        for (byte[] part : parts) {
            size += part.length;
        }
        out.writeBytes(ascii(id));
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(size).array());
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    public static CustomVideoView video(Activity activity) {
        // The video view is taken as the first child of view_layout, and the cast fails if another
        // view comes first.
        return (CustomVideoView) ((ViewGroup) activity.findViewById(R.id.view_layout)).getChildAt(0);
    }

    public static VideoViewController controller(Activity activity) {
        // Read by reflection from the video view's mMediaController field.
        return ReflectionHelpers.getField(video(activity), "mMediaController");
    }

    /** Starts MovieView from the intent and opens a one-minute video of that size, as VideoView would. */
    public static MovieView play(Intent intent, int width, int height) {
        MovieView activity = Robolectric.buildActivity(MovieView.class, intent).setup().get();
        // Always prepares with a 60000 ms duration; width and height reach the player only through
        // the prepared MediaPlayer.
        prepare(activity, 60000, width, height);
        return activity;
    }

    /**
     * What VideoView does once the media opens and is prepared: anchors its controller, reports a
     * media player of the given duration and size, enables the controller and shows it if playing.
     */
    public static MediaPlayer prepare(Activity activity, final int duration, final int width, final int height) {
        CustomVideoView video = video(activity);
        VideoViewController controller = controller(activity);
        // Wired the way VideoView wires its controller when media opens, so the controller can
        // query playback and attach beside the video.
        controller.setMediaPlayer(video);
        controller.setAnchorView((View) video.getParent());
        // getDuration on the video view returns this value under Robolectric.
        shadowOf(video).setDuration(duration);
        // An unopened MediaPlayer whose duration and size getters are overridden, so the player's
        // onPrepared handler sees the requested values without any media.
        MediaPlayer player = new MediaPlayer() {
            @Override
            public int getDuration() {
                return duration;
            }

            @Override
            public int getVideoWidth() {
                return width;
            }

            @Override
            public int getVideoHeight() {
                return height;
            }
        };
        // Calls the listener the player registered on its video view, as VideoView does once
        // preparation ends.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        controller.setEnabled(true);
        // The controller is shown only when playing, so a player held back by a dialog stays with
        // it hidden.
        if (video.isPlaying()) {
            controller.show();
        }
        idle(0);
        return player;
    }

    /** Waits for MovieView's caption thread to report its subtitle file loaded, if it has one. */
    public static void waitForCaptions() throws InterruptedException {
        // Polls every 100 ms for at most 50 rounds, about five seconds. It then returns without
        // failing if the broadcast never came.
        for (int i = 0; i < 50 && sent(MovieView.CAPTION_LOADED) == null; i++) {
            Thread.sleep(100);
        }
        idle(0);
    }

    /** The latest broadcast sent with the action, or null. */
    public static Intent sent(String action) {
        Intent latest = null;
        List<Intent> all = shadowOf((Application) app()).getBroadcastIntents();
        synchronized (all) { // the caption thread may be sending
            // Scans the whole list and keeps the last match, so a repeated broadcast yields the
            // newest.
            for (Intent intent : all) {
                if (action.equals(intent.getAction())) {
                    latest = intent;
                }
            }
        }
        return latest;
    }

    /** Runs the main looper for the given time. */
    public static void idle(long millis) {
        // idleFor with zero runs only tasks already due. A positive time also advances the clock
        // and runs tasks posted with delays up to then, as the 250 and 500 ms waits in the tests
        // need.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
