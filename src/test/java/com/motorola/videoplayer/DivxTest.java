/*
 * Drives the DRM paths end to end under Robolectric. A media store video whose file Host builds as
 * a protected AVI must not start playing; it raises a titled dialog whose positive button finishes
 * the player instead. The registration activity shows the library's refusal code and closes on OK.
 */
package com.motorola.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 14 and 15: the DivX DRM check before playing, and the registration screen. */
@RunWith(RobolectricTestRunner.class)
public class DivxTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void protectedFileIsRefusedWithTheNotActivatedDialog() throws Exception {
        // Registers the media provider and the task list before the activity is built, since
        // addVideo inserts through that provider.
        Host.setUp();
        MovieView activity = Robolectric.buildActivity(MovieView.class, new Intent(Intent.ACTION_VIEW,
                Host.addVideo(Host.protectedAvi(folder.newFile("rental.avi")), 60000, 0, "320x240"))).setup().get();
        assertFalse(Host.video(activity).isPlaying());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.divx_noti), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.divx_is_not_activated), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the work queued by the button click takes effect before
        // isFinishing is checked.
        Host.idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registrationScreenShowsTheLibraryRefusal() {
        divxsetting activity = Robolectric.buildActivity(divxsetting.class).setup().get();
        // The expected text is built from the library's DRM_NOT_AUTHORIZED constant, so the test
        // follows that value if it changes.
        assertEquals("Register failed, errorCode=" + com.arcsoft.DivxLib.DivxLib.DRM_NOT_AUTHORIZED,
                ((TextView) activity.findViewById(R.id.regi_code_xxx)).getText().toString());
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
