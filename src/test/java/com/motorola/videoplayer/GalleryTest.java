/*
 * Checks the player when launched from the gallery with a LaunchMode extra and a Position of
 * First, Middle or Last. It covers how previous and next requests from keys, the controller and
 * horizontal swipes end the activity with a result code. It also covers the options menu's actual
 * size, delete, share, tag and details entries. Each test starts from a fresh media provider
 * holding one empty file recorded as a one-minute 320x240 clip, and Host.play supplies the
 * prepared callback. The last two tests send the receive-media broadcast and follow the restart
 * intents that carry the next URI.
 */
package com.motorola.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.videoplayer.hdmi.HDMIControllerImageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Jobs 3, 8, 9, 10 and 18: the gallery's player and its menu. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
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
     * Position tells the player where the clip sits in the gallery's list. The tests below show
     * that First blocks previous and Last blocks next.
     */
    private static Intent galleryIntent(Uri uri, String position) {
        return new Intent(Intent.ACTION_VIEW, uri).putExtra("LaunchMode", "MediaGallery")
                .putExtra("Position", position);
    }

    private MovieView gallery(String position) {
        return Host.play(galleryIntent(uri, position), 320, 240);
    }

    /**
     * Only DOWN and MOVE are sent, 100 pixels apart at the same height, so a result proves the
     * move alone is taken as the swipe. Going from 200 to 100 is leftward and gives the same code
     * as next.
     */
    private static void swipe(MovieView activity, float fromX, float toX) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, toX, 200, 0));
    }

    /**
     * Fails the test unless the activity is already finishing, then reads the code it set with
     * setResult.
     */
    private static int result(Activity activity) {
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void previousAndNextEndWithTheirResults() {
        MovieView activity = gallery("Middle");
        // The DOWN goes to the activity and the UP to the controller, as when the controller's
        // panel takes the focus between the two. The pair counts as next and ends with code 2.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Host.controller(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(2, result(activity));

        activity = gallery("Middle");
        // A previous key press ends with code 1.
        Host.key(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(1, result(activity));

        activity = gallery("Middle");
        swipe(activity, 200, 100);
        assertEquals(2, result(activity));

        activity = gallery("Middle");
        swipe(activity, 100, 200);
        assertEquals(1, result(activity));
    }

    @Test
    public void previousAfterFiveSecondsRestartsAndEndsBlockTheirDirection() {
        MovieView activity = gallery("Middle");
        // With 12000 ms played, previous rewinds the clip to 0 instead of ending the activity.
        Host.video(activity).seekTo(12000);
        Host.key(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, Host.video(activity).getCurrentPosition());
        assertFalse(activity.isFinishing());

        activity = gallery("First");
        // At the first clip previous does nothing, while next still ends with code 2.
        Host.key(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertFalse(activity.isFinishing());
        Host.key(activity, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(2, result(activity));

        activity = gallery("Last");
        // At the last clip next is ignored the same way.
        Host.key(activity, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void actualSizeCentresTheVideoAndFullScreenRestoresIt() {
        // Launched without the gallery extras, so the menu is checked on a plain view launch.
        MovieView activity = Host.play(new Intent(Intent.ACTION_VIEW, uri), 320, 240);
        View video = Host.video(activity);
        // The full-screen bounds are taken before the change so they can be compared after
        // restoring.
        int right = video.getRight();
        int bottom = video.getBottom();
        assertTrue(Host.menu(activity).findMenuItem(activity.getString(R.string.ActualSize_menu)).isEnabled());
        Host.select(activity, R.string.ActualSize_menu);
        // The frame becomes 395 - 75 = 320 wide and 280 - 40 = 240 tall, the clip's own pixel
        // size, lying 75 and 40 pixels in from the left and top.
        assertEquals(75, video.getLeft());
        assertEquals(40, video.getTop());
        assertEquals(395, video.getRight());
        assertEquals(280, video.getBottom());
        Host.select(activity, R.string.FullScreen_menu);
        assertEquals(0, video.getLeft());
        assertEquals(right, video.getRight());
        assertEquals(bottom, video.getBottom());

        // A 640x480 clip gets the actual size item disabled once Host.menu has run
        // onPrepareOptionsMenu.
        MovieView large = Host.play(new Intent(Intent.ACTION_VIEW, uri), 640, 480);
        assertFalse(Host.menu(large).findMenuItem(large.getString(R.string.ActualSize_menu)).isEnabled());
    }

    @Test
    public void deleteRemovesTheVideoAfterConfirming() {
        MovieView activity = gallery("Middle");
        Host.select(activity, R.string.Delete_menu);
        // Playback is paused while the confirmation dialog waits.
        assertFalse(Host.video(activity).isPlaying());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        // Confirming ends with code 3 after removing both the media store row and the file itself.
        assertEquals(3, result(activity));
        Cursor rows = Host.app().getContentResolver().query(uri, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertFalse(file.exists());

        // The row under uri no longer exists here, yet a second delete still confirms and ends
        // with the same code 3.
        MovieView rowGone = gallery("Middle");
        Host.select(rowGone, R.string.Delete_menu);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertEquals(3, result(rowGone));
    }

    @Test
    public void cancelledDeleteResumesPlaying() {
        MovieView activity = gallery("Middle");
        Host.select(activity, R.string.Delete_menu);
        // The negative button dismisses the dialog, playback resumes and the file stays.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(0);
        assertTrue(Host.video(activity).isPlaying());
        assertFalse(activity.isFinishing());
        assertTrue(file.exists());
    }

    @Test
    public void sharesTagsAndShowsDetails() {
        MovieView activity = gallery("Middle");
        Host.select(activity, R.string.Share_menu);
        // Share wraps an ACTION_SEND of type video/mp4, with the clip as EXTRA_STREAM, in a
        // chooser. The inner intent is read from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        Host.select(activity, R.string.Tag_menu);
        Intent tag = shadowOf(activity).getNextStartedActivity();
        // Tag starts the gallery's tag editor by class name and passes the URI as a string in the
        // Uris extra.
        assertEquals("com.motorola.gallery.TagEdit", tag.getComponent().getClassName());
        assertEquals(uri.toString(), tag.getStringExtra("Uris"));

        // A bare DOWN on the controller's info view is enough to open the details activity. That
        // activity receives the URI as data and no DISABLE_TAG_EDIT extra.
        Host.controller(activity).findViewById(R.id.info)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.motorola.gallery.ShowDetail", details.getComponent().getClassName());
        assertEquals(uri, details.getData());
        assertFalse(details.hasExtra("DISABLE_TAG_EDIT"));
    }

    /**
     * Sends the media-receiving broadcast with the next clip and runs the looper so the registered
     * receiver acts. The current player must finish in response.
     */
    private static MovieView receive(MovieView activity, Uri next) {
        Host.app().sendBroadcast(new Intent("com.motorola.intent.action.RECEIVE_MEDIA_URI")
                .setDataAndType(next, "video/mp4"));
        Host.idle(0);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void nextMediaFromTheGalleryRestartsInGalleryMode() throws Exception {
        Uri next = Host.addVideo(folder.newFile("next.mp4"), 60000, 0, "320x240");
        MovieView activity = receive(gallery("Last"), next);
        // From the gallery, with an unprotected clip next, the first started activity is the HDMI
        // controller activity rather than the player.
        Intent hdmi = shadowOf(activity).getNextStartedActivity();
        assertEquals(HDMIControllerImageActivity.class.getName(), hdmi.getComponent().getClassName());

        // Building that activity with the forwarded intent makes it start the player again,
        // carrying the new URI and the original Position along.
        Activity controller = Robolectric.buildActivity(HDMIControllerImageActivity.class, hdmi).setup().get();
        Intent restart = shadowOf(controller).getNextStartedActivity();
        assertEquals(next, restart.getData());
        assertEquals("Last", restart.getStringExtra("Position"));
        MovieView player = Robolectric.buildActivity(MovieView.class, restart).setup().get();
        // The restarted player reports launch mode 0 and has handed the new URI to its video view.
        assertEquals(0, player.getLaunchMode());
        assertEquals(next.toString(), shadowOf(Host.video(player)).getVideoURIString());
    }

    @Test
    public void nextProtectedMediaKeepsGalleryModeToo() throws Exception {
        Uri next = Host.addVideo(Host.protectedAvi(folder.newFile("next.avi")), 60000, 0, "320x240");
        Intent restart = shadowOf(receive(gallery("Middle"), next)).getNextStartedActivity();
        // A protected next clip skips the HDMI controller activity and restarts the player
        // directly, still in launch mode 0.
        assertEquals(MovieView.class.getName(), restart.getComponent().getClassName());
        MovieView player = Robolectric.buildActivity(MovieView.class, restart).setup().get();
        assertEquals(0, player.getLaunchMode());

        // The same holds when the current clip came from a file path rather than a media store
        // URI.
        MovieView fromPath = Host.play(galleryIntent(Uri.parse("file:///sdcard/video/clip.mp4"), "Middle"), 320, 240);
        restart = shadowOf(receive(fromPath, next)).getNextStartedActivity();
        assertEquals(MovieView.class.getName(), restart.getComponent().getClassName());
    }
}
