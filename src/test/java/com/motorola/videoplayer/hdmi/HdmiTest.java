/*
 * Robolectric tests that drive the MovieView player through its TV-over-HDMI flow by playing the
 * part of the device's HDMI service. status() broadcasts a STATUS intent as that service would,
 * and control() reads back the CONTROL intent the app sent in reply. setUp registers one clip, and
 * each test starts it either as a normal view (play) or as the HDMI controller screen relaunches
 * it (onTv). The tests then advance time with Host.idle to reach timeouts and delays, and assert
 * on dialogs, stored settings, started activities and playback.
 */
package com.motorola.videoplayer.hdmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.motorola.videoplayer.CustomVideoView;
import com.motorola.videoplayer.Host;
import com.motorola.videoplayer.MovieView;
import com.motorola.videoplayer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16, 17 and 19: video on a TV over HDMI, its remote control, and calls meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class HdmiTest {
    /**
     * The status or control name is appended to these prefixes, so status("DISPLAY", ...)
     * broadcasts com.motorola.intent.action.EXTDISP_STATUS_DISPLAY.
     */
    private static final String STATUS = "com.motorola.intent.action.EXTDISP_STATUS_";
    private static final String CONTROL = "com.motorola.intent.action.EXTDISP_CONTROL_";
    /** What the device's HDMI service holds, and other apps do not. */
    private static final String PERMISSION = "android.permission.HDMI_CEC";

    /**
     * Gives each test a new folder, so clip.mp4 never carries over from an earlier test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Uri uri;

    @Before
    public void setUp() throws Exception {
        // Host.setUp must run first, because the next lines go through Host.app() and
        // Host.addVideo.
        Host.setUp();
        // Status broadcasts are accepted only while this permission is granted;
        // statusFromASenderWithoutThePermissionIsIgnored revokes it to check exactly that.
        shadowOf((Application) Host.app()).grantPermissions(PERMISSION);
        uri = Host.addVideo(folder.newFile("clip.mp4"), 60000, 0, "320x240");
    }

    /** The device's HDMI service reports a status. */
    private static void status(String name, String key, Object value) {
        Intent intent = new Intent(STATUS + name);
        // CONNECTION and DISPLAY carry a Boolean, while EXTCONTROL carries a command string such
        // as "PLAY"; any other value type fails the String cast with ClassCastException.
        if (value instanceof Boolean) {
            intent.putExtra(key, (Boolean) value);
        } else {
            intent.putExtra(key, (String) value);
        }
        Host.app().sendBroadcast(intent);
        Host.idle(0);
    }

    private static Boolean control(String name) {
        Intent sent = Host.sent(CONTROL + name);
        // Returns null when nothing was sent, which is distinct from false (sent with hdmi=false).
        // callScreenOnTopTurnsHdmiOff relies on this with assertNull.
        return sent == null ? null : sent.getBooleanExtra("hdmi", false);
    }

    private MovieView play() {
        return Host.play(new Intent(Intent.ACTION_VIEW, uri), 320, 240);
    }

    @Test
    public void displayOnTvConnectsAndRestartsThePlayerOnTheTv() {
        MovieView activity = play();
        Host.video(activity).seekTo(15000);
        Host.select(activity, R.string.display_on_tv);
        assertTrue(control("DETECTION"));
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());

        status("CONNECTION", "hdmi", true);
        assertFalse(connecting.isShowing());
        AlertDialog callSetting = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.incoming_call_setting_title), shadowOf(callSetting).getTitle());
        // The second item of the call-setting list is the one expected to store "ignore" under
        // hdmi_incoming_call.
        shadowOf(callSetting).clickOnItem(1);
        callSetting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertEquals("ignore", Host.stored("hdmi_incoming_call"));
        assertTrue(activity.isFinishing());

        Intent toController = shadowOf(activity).getNextStartedActivity();
        ActivityController<HDMIControllerImageActivity> screen =
                Robolectric.buildActivity(HDMIControllerImageActivity.class, toController).setup();
        assertTrue(screen.get().findViewById(R.id.back_to_phone_btn).isShown());
        // The controller asks for DISPLAY only after it gains window focus and 2000 ms have
        // passed, so both steps come before the assertion.
        screen.windowFocusChanged(true);
        Host.idle(2000);
        assertTrue(control("DISPLAY"));

        status("DISPLAY", "hdmi", true);
        assertEquals("on", Host.stored("hdmi"));
        Intent toPlayer = shadowOf(screen.get()).getNextStartedActivity();
        assertTrue(toPlayer.getBooleanExtra("HdmiIsOn", false));
        MovieView onTv = Robolectric.buildActivity(MovieView.class, toPlayer).setup().get();
        assertTrue(Host.video(onTv).isPlaying());
        // The 15000 set by seekTo at the start survives the player finishing, the controller
        // screen and the relaunch on the TV.
        assertEquals(15000, Host.video(onTv).getCurrentPosition());
    }

    @Test
    public void statusFromASenderWithoutThePermissionIsIgnored() {
        MovieView activity = play();
        // Denied only after play(), so the player starts normally and only the two status
        // broadcasts below lack the permission.
        shadowOf((Application) Host.app()).denyPermissions(PERMISSION);
        status("CONNECTION", "hdmi", true);
        status("DISPLAY", "hdmi", true);
        assertFalse(activity.HDMIIsOn());
        assertNull(Host.stored("hdmi"));
    }

    @Test
    public void withoutACableWithinTwentySecondsPlaybackResumes() {
        MovieView activity = play();
        Host.select(activity, R.string.display_on_tv);
        assertFalse(Host.video(activity).isPlaying());
        // Twenty seconds pass with no CONNECTION status, so the detection times out: a toast
        // appears, DETECTION is switched off and the paused video plays again.
        Host.idle(20000);
        assertEquals(activity.getString(R.string.cable_is_not_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(control("DETECTION"));
        assertTrue(Host.video(activity).isPlaying());
    }

    /** The player as the HDMI controller screen restarts it, once the device reports the TV on. */
    private MovieView onTv() {
        // An 854x480 landscape mdpi screen, so touch coordinates are in dp: 427,240 is the centre,
        // y=100 is the upper half and y=350 the lower half.
        RuntimeEnvironment.setQualifiers("w854dp-h480dp-land-mdpi");
        // These extras mirror the intent the controller screen builds; PositionWhenPaused 20000 is
        // where playback on the TV begins.
        MovieView activity = Host.play(new Intent(Intent.ACTION_VIEW, uri)
                .putExtra("LaunchMode", "MediaGallery").putExtra("Position", "Middle")
                .putExtra("StartFromHDMIController", true).putExtra("HdmiIsOn", true)
                .putExtra("PositionWhenPaused", 20000), 320, 240);
        status("CONNECTION", "hdmi", true);
        status("DISPLAY", "hdmi", true);
        assertTrue(activity.HDMIIsOn());
        return activity;
    }

    private static void touch(MovieView activity, int x, int y) {
        // Sends only an ACTION_DOWN with down time and event time 0, then lets 1000 ms pass before
        // the caller checks the result.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        Host.idle(1000);
    }

    @Test
    public void remoteControlDrivesPlaybackOnTheTv() {
        MovieView activity = onTv();
        CustomVideoView video = Host.video(activity);
        // The video plays once it is on the TV, so a touch in the centre pauses it.
        touch(activity, 427, 240);
        assertFalse(video.isPlaying());
        status("EXTCONTROL", "hdmi", "PLAY");
        assertTrue(video.isPlaying());
        status("EXTCONTROL", "hdmi", "PAUSE");
        assertFalse(video.isPlaying());
        touch(activity, 427, 240);
        assertTrue(video.isPlaying());

        // From 20000, the asserted positions step +15000 for FF (35000), -5000 for RW (30000),
        // -5000 for an upper-left touch (25000) and +15000 for an upper-right touch (40000).
        status("EXTCONTROL", "hdmi", "FF");
        assertEquals(35000, video.getCurrentPosition());
        status("EXTCONTROL", "hdmi", "RW");
        assertEquals(30000, video.getCurrentPosition());
        touch(activity, 150, 100);
        assertEquals(25000, video.getCurrentPosition());
        touch(activity, 700, 100);
        assertEquals(40000, video.getCurrentPosition());

        touch(activity, 150, 350);
        // A lower-left touch asks for the previous media and a lower-right touch for the next.
        // Each getBooleanExtra default is the opposite of the expected value, so a missing extra
        // fails the assertion.
        assertFalse(Host.sent("com.motorola.intent.action.FIND_MEDIA_URI").getBooleanExtra("NEXT_MEDIA", true));
        touch(activity, 700, 350);
        assertTrue(Host.sent("com.motorola.intent.action.FIND_MEDIA_URI").getBooleanExtra("NEXT_MEDIA", false));

        // Unplugging the cable turns DISPLAY off and closes the player.
        status("CONNECTION", "hdmi", false);
        assertFalse(control("DISPLAY"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopAndBackToPhoneLeaveTheTv() {
        MovieView activity = onTv();
        // A top-left touch leaves the TV: the player finishes and hands over to the controller
        // screen, which then switches both DISPLAY and DETECTION off.
        touch(activity, 50, 40);
        assertTrue(activity.isFinishing());
        Intent toController = shadowOf(activity).getNextStartedActivity();
        assertEquals(HDMIControllerImageActivity.class.getName(), toController.getComponent().getClassName());
        Robolectric.buildActivity(HDMIControllerImageActivity.class, toController).setup();
        assertFalse(control("DISPLAY"));
        assertFalse(control("DETECTION"));

        // A fresh player on the TV checks that the remote's STOP command both stops playback and
        // finishes the activity.
        MovieView stopped = onTv();
        status("EXTCONTROL", "hdmi", "STOP");
        assertFalse(Host.video(stopped).isPlaying());
        assertTrue(stopped.isFinishing());
    }

    @Test
    public void callScreenOnTopTurnsHdmiOff() {
        Host.store("hdmi", "on");
        // With HDMI stored as on, a phone-state change alone sends no control. Only when the
        // in-call screen is the top activity does it switch DISPLAY and DETECTION off.
        Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        Host.idle(0);
        assertNull(control("DISPLAY"));

        Host.setTopActivity(new ComponentName("com.android.phone", "com.android.phone.InCallScreen"));
        Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        Host.idle(0);
        assertFalse(control("DISPLAY"));
        assertFalse(control("DETECTION"));
    }
}
