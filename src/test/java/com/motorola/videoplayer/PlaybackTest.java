/*
 * Exercises a single player started from a plain VIEW intent on a one-minute 320x240 media store
 * clip. It covers start, pause and stop keys, seeking by bar, held keys and transport keys, resume
 * from bookmark and saving on pause, and the camera key lock. It also covers streaming and live
 * behaviour, error dialogs, completion, and dock and noisy-audio broadcasts. Some tests stop at
 * setup() to check the state before media is prepared, while others use Host.play or Host.prepare
 * to reach the prepared state with a visible controller. Host.idle runs posted and delayed work
 * before each check.
 */
package com.motorola.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 1, 2, 7, 11, 12, 13 and 21: playing one video. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file;
    private Uri uri;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        file = folder.newFile("clip.mp4");
        uri = Host.addVideo(file, 60000, 0, "320x240");
    }

    /**
     * Creates, starts and resumes the activity without preparing media, so tests can check what
     * happens before the video view reports ready.
     */
    private static ActivityController<MovieView> start(Intent intent) {
        return Robolectric.buildActivity(MovieView.class, intent).setup();
    }

    private static MovieView play(Uri uri) {
        return Host.play(new Intent(Intent.ACTION_VIEW, uri), 320, 240);
    }

    /** Keys that reach the controller's panel window while it has the focus. */
    private static void panelKey(MovieView activity, int action, int code, int repeat) {
        // A repeat count above 0 marks the DOWN as a repeat of a key being held.
        Host.controller(activity).dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    private static void broadcast(Intent intent) {
        // Sends through the application so the player's registered receivers get it, then runs the
        // looper because delivery is posted.
        Host.app().sendBroadcast(intent);
        Host.idle(0);
    }

    @Test
    public void playsTheVideoAndShowsTheController() {
        MovieView activity = start(new Intent(Intent.ACTION_VIEW, uri)).get();
        CustomVideoView video = Host.video(activity);
        // Before prepare, the player has already handed the URI to its video view and started it.
        assertEquals(uri.toString(), shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        // Starting also shows the lock-screen toast.
        assertEquals(activity.getString(R.string.lock_screen), ShadowToast.getTextOfLatestToast());

        // Only after prepare is the controller attached to a window with its times filled in:
        // 00:00 and -01:00 for the 60000 ms clip at position 0.
        Host.prepare(activity, 60000, 320, 240);
        VideoViewController controller = Host.controller(activity);
        assertTrue(controller.isAttachedToWindow());
        assertEquals("00:00", ((TextView) controller.findViewById(R.id.time_current)).getText().toString());
        assertEquals("-01:00", ((TextView) controller.findViewById(R.id.total_time)).getText().toString());

        // The button, center, headset hook, play/pause and a space pressed on the panel all toggle
        // the same pause state, so each step flips isPlaying.
        ImageButton pause = controller.findViewById(R.id.pause);
        pause.performClick();
        assertFalse(video.isPlaying());
        pause.performClick();
        assertTrue(video.isPlaying());
        Host.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(video.isPlaying());
        Host.key(activity, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(video.isPlaying());
        Host.key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(video.isPlaying());
        panelKey(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0);
        assertTrue(video.isPlaying());

        // Stop ends the activity rather than only pausing.
        Host.key(activity, KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anIntentWithoutAVideoEnds() {
        // With no data URI the activity finishes already in onCreate, so only create() is run.
        assertTrue(Robolectric.buildActivity(MovieView.class, new Intent(Intent.ACTION_VIEW)).create().get().isFinishing());
    }

    /** As the controller widens its buttons' touch areas; its own panel lies off Robolectric's screen. */
    @Test
    public void aTapAtTheEdgeOfAWidenedButtonClicksIt() {
        // A 48x48 button placed at 100,100 in a plain activity gives a known screen position.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        ImageButton button = new ImageButton(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(48, 48);
        params.setMargins(100, 100, 0, 0);
        root.addView(button, params);
        activity.setContentView(root);
        Host.idle(0);
        final boolean[] clicked = {false};
        button.setOnClickListener(v -> clicked[0] = true);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        TouchViewDelegate delegate = new TouchViewDelegate(button, TouchViewDelegate.MODE_BOTH, 20);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The tap lands at x + 47, the button's last pixel column, and halfway down. DOWN,
            // MOVE and UP all pass through the delegate, so it handles the whole gesture.
            delegate.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 47, at[1] + 24, 0));
        }
        // View posts its click on ACTION_UP, so the looper must run before the listener fires.
        Host.idle(0);
        assertTrue(clicked[0]);
    }

    @Test
    public void completionEndsOnlyWithFinishOnCompletion() {
        // EXTRA_FINISH_ON_COMPLETION false keeps the activity open at the end; without the extra
        // the second player finishes.
        MovieView activity = start(new Intent(Intent.ACTION_VIEW, uri)
                .putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, false)).get();
        Host.prepare(activity, 60000, 320, 240);
        // Completion is fired by calling the listener the player set on the video view directly,
        // with a null player.
        shadowOf(Host.video(activity)).getOnCompletionListener().onCompletion(null);
        assertFalse(activity.isFinishing());

        MovieView other = play(uri);
        shadowOf(Host.video(other)).getOnCompletionListener().onCompletion(null);
        assertTrue(other.isFinishing());
    }

    @Test
    public void seeksByTheBarByHeldKeysAndByTransportKeys() {
        MovieView activity = play(uri);
        CustomVideoView video = Host.video(activity);
        SeekBar bar = Host.controller(activity).findViewById(R.id.progressbar1);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // Progress 250 lands at 15000 ms of the 60000 ms clip, a quarter, so the bar's scale is
        // 1000 for this clip.
        drag.onProgressChanged(bar, 250, true);
        drag.onStopTrackingTouch(bar);
        assertEquals(15000, video.getCurrentPosition());

        video.seekTo(50000);
        // A held right key, sent as DOWN to the activity and then a repeat and the UP on the
        // panel, starts from 50000 ms. It stops at the 60000 ms end instead of running past it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        panelKey(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        panelKey(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        assertEquals(60000, video.getCurrentPosition());

        video.seekTo(3000);
        // The left key held from 3000 ms likewise stops at 0 rather than going negative.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        panelKey(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 1);
        panelKey(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0);
        assertEquals(0, video.getCurrentPosition());

        video.seekTo(20000);
        // Fast forward moves 20000 to 35000, 15000 ms ahead; rewind then moves 35000 to 30000,
        // 5000 ms back. Neither ends playback.
        Host.key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(35000, video.getCurrentPosition());
        Host.key(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(30000, video.getCurrentPosition());
        assertFalse(activity.isFinishing());
    }

    private Uri videoWithBookmark(int duration, int bookmark) throws Exception {
        return Host.addVideo(folder.newFile(), duration, bookmark, "320x240");
    }

    @Test
    public void offersToResumeFromTheBookmarkAndStoresItOnPause() throws Exception {
        // A 600000 ms clip with a 180000 ms bookmark: the player holds off playing and asks first,
        // writing the bookmark as 3:00.
        Uri movie = videoWithBookmark(600000, 180000);
        ActivityController<MovieView> controller = start(new Intent(Intent.ACTION_VIEW, movie));
        CustomVideoView video = Host.video(controller.get());
        assertFalse(video.isPlaying());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.resume_playing_title), shadowOf(dialog).getTitle());
        assertEquals("Resume playing from 3:00?", shadowOf(dialog).getMessage());

        // Accepting starts playback at the bookmark.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertTrue(video.isPlaying());
        assertEquals(180000, video.getCurrentPosition());

        video.seekTo(200000);
        // Pausing the activity writes the current 200000 ms position back to the row's bookmark
        // column.
        controller.pause();
        Cursor row = Host.app().getContentResolver().query(movie, new String[] {"bookmark"}, null, null, null);
        row.moveToFirst();
        assertEquals(200000, row.getInt(0));
        row.close();
    }

    @Test
    public void restartPlaysFromTheStartAndShortBookmarksAreNotOffered() throws Exception {
        MovieView activity = start(new Intent(Intent.ACTION_VIEW, videoWithBookmark(600000, 180000))).get();
        // Declining the offer plays from 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(0);
        assertTrue(Host.video(activity).isPlaying());
        assertEquals(0, Host.video(activity).getCurrentPosition());

        // Clears the earlier dialog so the null check below only sees what the second start shows.
        ShadowAlertDialog.reset();
        // A 90000 ms bookmark on a clip of the same length gets no dialog and plays at once.
        MovieView early = start(new Intent(Intent.ACTION_VIEW, videoWithBookmark(600000, 90000))).get();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Host.video(early).isPlaying());
    }

    @Test
    public void cameraKeyLocksAndUnlocksTheScreen() {
        MovieView activity = play(uri);
        VideoViewController controller = Host.controller(activity);
        // The controller is hidden first, so its state after locking comes only from the lock.
        controller.hide();
        // The camera key locks: a lock broadcast goes out and the lock icon appears.
        Host.key(activity, KeyEvent.KEYCODE_CAMERA);
        assertNotNull(Host.sent("com.motorola.intent.action.BUTTON_LOCK"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lock_icon).getVisibility());
        // While locked, show() does not attach the controller and a touch is consumed. After 500
        // ms of delayed work the controller is still detached, and menu and back are swallowed
        // too.
        controller.show();
        assertFalse(controller.isAttachedToWindow());
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0)));
        Host.idle(500);
        assertFalse(controller.isAttachedToWindow());
        Host.key(activity, KeyEvent.KEYCODE_MENU);
        Host.key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.isFinishing());

        // A second camera press unlocks and sets the icon to INVISIBLE, and back ends the activity
        // again.
        Host.key(activity, KeyEvent.KEYCODE_CAMERA);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lock_icon).getVisibility());
        Host.key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void streamingShowsProgressUntilPlayingAndLiveDimsTheController() {
        // An rtsp URI shows the progress indicator at start. 250 ms later it is gone, without any
        // prepare having happened.
        MovieView activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("rtsp://localhost/live"))).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_indicator).getVisibility());
        Host.idle(250);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_indicator).getVisibility());

        // Preparing with duration -1 makes the bar indeterminate and disables the pause button,
        // drawing it at alpha 127 of 255.
        Host.prepare(activity, -1, 320, 240);
        VideoViewController controller = Host.controller(activity);
        assertTrue(((ProgressBar) controller.findViewById(R.id.progressbar1)).isIndeterminate());
        ImageButton pause = controller.findViewById(R.id.pause);
        assertFalse(pause.isEnabled());
        assertEquals(127, pause.getImageAlpha());
        controller.hide();
        // Fast forward here does not seek and the position stays 0, but it does bring the hidden
        // controller back.
        Host.key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(0, Host.video(activity).getCurrentPosition());
        assertTrue(controller.isAttachedToWindow());
    }

    @Test
    public void playbackErrorShowsADialogWhoseButtonEnds() {
        MovieView activity = play(uri);
        // An error callback with what 1 and extra 0 shows the Error_msg dialog, but the activity
        // stays until the button is pressed.
        shadowOf(Host.video(activity)).getOnErrorListener().onError(null, 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Error_msg), shadowOf(dialog).getMessage());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deskDockShowsTheVolumeButtonAndNoisyAudioNudgesPlayback() {
        MovieView activity = play(uri);
        View volume = Host.controller(activity).findViewById(R.id.volume);
        assertEquals(View.INVISIBLE, volume.getVisibility());
        // Dock state 1, EXTRA_DOCK_STATE_DESK, shows the controller's volume button; state 0,
        // undocked, sets it back to INVISIBLE.
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, 1));
        assertEquals(View.VISIBLE, volume.getVisibility());
        // A DOWN on the volume button sends the volume-control broadcast.
        volume.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNotNull(Host.sent("com.motorola.intent.action.LAUNCH_VOLUME_CONTROL"));
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, 0));
        assertEquals(View.INVISIBLE, volume.getVisibility());

        Host.video(activity).seekTo(1000);
        // Audio becoming noisy moves playback from 1000 to 1010 ms.
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(1010, Host.video(activity).getCurrentPosition());

        // Once the status store holds headset=plugged, the same broadcast leaves the position at
        // 1010.
        Host.store("headset", "plugged");
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(1010, Host.video(activity).getCurrentPosition());
    }
}
