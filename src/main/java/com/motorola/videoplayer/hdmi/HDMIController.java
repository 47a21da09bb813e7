/*
 * Adds the player's TV-output user interface to the HDMI status helper: a connect flow, an
 * incoming-call setting dialog and an on-screen remote control. connectToTV either shows the
 * setting dialog at once or starts detection with a progress dialog and a 20 second timeout. The
 * detect listener ends that wait early when a cable appears. setAppInstance must run before
 * broadcasts or touches arrive, because it installs the listeners and supplies the video and
 * caption players they drive. dispatchTouchEvent maps touch-down points to button rectangles, and
 * a wake lock keeps the screen on while playback is paused.
 */
package com.motorola.videoplayer.hdmi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.motorola.videoplayer.CustomVideoView;
import com.motorola.videoplayer.MovieView;
import com.motorola.videoplayer.PlayerUtils;
import com.motorola.videoplayer.R;
import com.motorola.videoplayer.caption.CaptionPlayer;

public class HDMIController extends HDMIConnectionHelper {
    /**
     * Remote button rectangles in pixels. The display button covers x 16 to 116 and y 16 to 76,
     * and hit tests use strict bounds, so the edges do not count.
     */
    private static final int RC_DISPLAY_BTN_X = 16;
    private static final int RC_DISPLAY_BTN_Y = 16;
    private static final int RC_DISPLAY_BTN_W = 100;
    private static final int RC_DISPLAY_BTN_H = 60;
    /**
     * Gallery mode moves rewind and fast forward to the top corners and adds previous and next in
     * the bottom corners, each inset by these margins.
     */
    private static final int RC_NORMAL_BTN_MARGIN_ON_GALLERY_Y = 45;
    private static final int RC_NORMAL_BTN_MARGIN_ON_GALLERY_X = (45 + 30);
    private static final int RC_NORMAL_BTN_MARGIN_X = 65;
    /**
     * Square side lengths; the play/pause square is centred on the screen.
     */
    private static final int RC_PLAY_PAUSE_BTN_SIZ = 280;
    private static final int RC_NORMAL_BTN_SIZ = 160;
    private static final Uri HDMI_STATUS_URI = Uri.parse("content://com.motorola.provider.hdmi_status/hdmi_status");

    private CustomVideoView mVideo = null;
    private CaptionPlayer   mCaption  = null;

    /**
     * Held only while the video is paused from the remote, and released on play or when the
     * receiver is unregistered.
     */
    private PowerManager.WakeLock  mWakeLock = null;
    private Vibrator mVibrator = null;

    /**
     * Shared lockout for the display button and the previous/next buttons: while true, those
     * buttons ignore taps.
     */
    private boolean mPressed = false;
    /**
     * True only while the connecting progress dialog waits for a cable; the detect listener and
     * the timeout act only when it is set.
     */
    private boolean mDetectionCheck = false;
    /**
     * Choice in the incoming-call dialog: 0 means "check" and 1 means "ignore".
     */
    private int mClickedDialogEntryIndex = 0;

    private ProgressDialog mProgressDialog = null;
    private AlertDialog    mCallSettingDialog  = null;

    private Handler mDetectionChecker = new Handler();
    /**
     * Timeout for detection, posted by connectingHDMI. It dismisses the progress dialog and shows
     * a toast if no cable was found. Callers that end detection early remove it.
     */
    private Runnable mDetectionRunnable = new Runnable() {
        @Override
        public void run() {
            mDetectionCheck = false; // check end

            // finish detection progress dialog
            mProgressDialog.dismiss();

            // alert when nothing was detected
            if (!isHDMIDetected()) { // not detected
                alertDialog(mActivity.getString(R.string.cable_is_not_connected));
            }
        }
    };

    public HDMIController(MovieView activity) {
        // super sets the helper's own flags; the following initialize resets this class's private
        // state.
        super(activity);
        initialize();
        // A full wake lock keeps the screen and keyboard lit while the paused video is shown on
        // the TV.
        mWakeLock = ((PowerManager)activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "HDMIController");
        mVibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void initialize() {
        mPressed = false;
        mDetectionCheck = false;
        mClickedDialogEntryIndex = 0;
    }

    @Override
    public void unregisterHDMIReceiver() {
        super.unregisterHDMIReceiver();
        if (mWakeLock.isHeld())
            mWakeLock.release();
    }

    private void registerAllListener() {
        // HDMI connection status
        mDetectListener = new OnDetectListener() {
            public void onDetect(boolean connection) {
                // A connection counts as a detection result only while a check is pending; a
                // connect with no pending check does nothing here.
                if (connection && mDetectionCheck) { // detected
                    mDetectionCheck = false; // check end
                    mProgressDialog.dismiss(); // finish detection progress dialog
                    mDetectionChecker.removeCallbacks(mDetectionRunnable); // remove all handler callbacks

                    // show the incoming call setting dialog
                    callSettingDialog();
                }

                // On disconnection, whichever dialog is open is closed, detection is turned off
                // and playback resumes.
                if (!connection) { // detached
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        setDetection(false); // stop detection
                        mDetectionCheck = false; // check end
                        mProgressDialog.dismiss(); // finish detection progress dialog
                        mDetectionChecker.removeCallbacks(mDetectionRunnable); // remove all handler callbacks
                        mActivity.resumeVideo();
                    }
                    if (mCallSettingDialog != null && mCallSettingDialog.isShowing()) {
                        setDetection(false); // stop detection
                        mCallSettingDialog.dismiss();
                        mActivity.resumeVideo();
                    }
                }
            }
        };

        // handling HDMI cable detached while playing
        mDetachListener = new OnDetachListener() {
            // Called by the helper only when the cable is pulled while displaying. It stops
            // playback, asks for the display and detection to turn off, and closes the activity.
            public void onDetach() {
                mVideo.stopPlayback();
                setDisplay(false);
                setDetection(false);
                mActivity.finish();
            }
        };

        mExtControlListener = new OnExtControlListener() {
            public void OnExtControl(String key) {
                if (key != null) {
                    if (key.equals("PLAY")) {
                        // Playing again releases the pause wake lock, so the screen can dim
                        // normally.
                        if (mWakeLock.isHeld())
                            mWakeLock.release();
                        if (!mVideo.isPlaying()) {
                            mVideo.play();
                            mCaption.play(mVideo.getCurrentPosition()); // start caption
                        }
                    }
                    if (key.equals("STOP")) {
                        mCaption.stop(); // stop caption
                        mVideo.stopPlayback();
                        mActivity.finish();
                    }
                    if (key.equals("PAUSE")) {
                        if (mVideo.isPlaying()) {
                            mVideo.pause();
                            mCaption.stop(); // stop caption
                            mWakeLock.acquire();
                        }
                    }
                    // After each seek, captions are stopped and restarted from the new position so
                    // they stay in step with the video.
                    if (key.equals("RW")) {
                        mVideo.rewind();
                        mCaption.stop(); // stop caption
                        mCaption.play(mVideo.getCurrentPosition()); // start caption
                    }
                    // Both "FF" and "F" are treated as fast forward.
                    if (key.equals("FF") || key.equals("F")) {
                        mVideo.forward();
                        mCaption.stop(); // stop caption
                        mCaption.play(mVideo.getCurrentPosition()); // start caption
                    }
                }
            }
        };
    }

    // initialize
    public void setAppInstance(CustomVideoView video, CaptionPlayer caption) {
        // Must be called before any listener fires, because the listeners use mVideo and mCaption
        // unchecked.
        mVideo   = video;
        mCaption = caption;
        registerAllListener();
    }

    private void saveHDMISetting(String value) {
        ContentValues values = new ContentValues();
        values.put(Settings.Secure.NAME,  "hdmi_incoming_call");
        values.put(Settings.Secure.VALUE, value);
        mActivity.getContentResolver().insert(HDMI_STATUS_URI, values);
    }

    private void callSettingDialog() {
        String setting = "";
        // Reads the stored choice. A missing provider (null cursor) or no row leaves setting
        // empty, and the previous index is kept.
        Cursor c = mActivity.getContentResolver().query(HDMI_STATUS_URI, null, "name='hdmi_incoming_call'", null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                setting = c.getString(c.getColumnIndexOrThrow(Settings.Secure.VALUE));
            }
            c.close();
        }

        if (setting.length() != 0) {
            // "check" selects index 0; any other non-empty value selects 1.
            mClickedDialogEntryIndex = setting.equals("check") ? 0 : 1;
        }
        mCallSettingDialog = new AlertDialog.Builder(mActivity)
            .setTitle(R.string.incoming_call_setting_title)
            .setSingleChoiceItems(R.array.incoming_call_setting_items, mClickedDialogEntryIndex,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mClickedDialogEntryIndex = which;
                        }
                    })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                       // OK stores the choice, then starts the player again with
                       // getVideoPlayerIntent(uri, false) and finishes this instance.
                       saveHDMISetting(mClickedDialogEntryIndex == 0 ? "check" : "ignore");
                       // restart by default setting
                       mActivity.startActivity(mActivity.getVideoPlayerIntent(mActivity.getUri(), false));
                       mActivity.finish();
               }
            })
            .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                   // Discard and the back key both stop detection, close the dialog and resume
                   // playback without saving.
                   setDetection(false);
                   mCallSettingDialog.dismiss();
                   mActivity.resumeVideo();
               }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean consumed = false;
                    switch(event.getKeyCode()) {
                        case KeyEvent.KEYCODE_BACK:
                            setDetection(false);
                            mCallSettingDialog.dismiss();
                            mActivity.resumeVideo();
                            consumed = true;
                    }
                    return consumed;
                }
            }).show();
    }

    private void alertDialog(String string) {
        // show toast message
        Toast alert = Toast.makeText(mActivity, string, Toast.LENGTH_LONG);
        alert.show();
        // Detection is turned off only when no cable was found, so a late detection is left
        // running.
        if (!isHDMIDetected()) {
            setDetection(false);
        }
        mActivity.resumeVideo();
    }

    private void connectingHDMI() {
        // The progress dialog stays open until a cable is detected, the 20 second timeout runs,
        // the back key is pressed or hideProgressDialog is called.
        mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getResources().getString(R.string.connecting));
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consumed = false;
                switch(event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        // Back cancels the wait exactly as a disconnect does: stop detection,
                        // clear the flag, drop the timeout and resume.
                        setDetection(false);
                        mDetectionCheck = false; // detection end
                        mProgressDialog.dismiss();
                        mDetectionChecker.removeCallbacks(mDetectionRunnable); // remove all handler callbacks
                        mActivity.resumeVideo();
                        consumed = true;
                }
                return consumed;
            }
        });

        // The flag is set before the timeout is posted; the detect listener reads it to tell a
        // pending check from an unrelated connect.
        mDetectionCheck = true;
        mDetectionChecker.postDelayed(mDetectionRunnable, 20000); // check 20 seconds
    }

    /**
     * Aborts a pending detection without resuming playback, unlike the back key.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            setDetection(false); // stop detection
            mDetectionCheck = false; // detection end
            mProgressDialog.dismiss();
            mDetectionChecker.removeCallbacks(mDetectionRunnable); // remove all handler callbacks
        }
    }

    public void hideCallSettingDialog() {
        if (mCallSettingDialog != null && mCallSettingDialog.isShowing()) {
            mCallSettingDialog.dismiss();
        }
    }

    public void connectToTV() {
        // With a cable already reported, detection is skipped and the setting dialog opens at
        // once.
        if (isHDMIDetected()) {
            callSettingDialog();
        } else {
            setDetection(true);
            connectingHDMI();
        }
    }

    private void generateHapticFeedback() {
        // Android vibration pattern: wait 1 ms, vibrate 40 ms; a repeat index of -1 plays it once.
        mVibrator.vibrate(new long[]{1, 40}, -1);
    }

    /**
     * Sets the shared lockout for 700 ms, so a rapid second tap on previous or next is ignored.
     * The Handler posts to the calling thread's looper.
     */
    private void delayPressTime() {
        mPressed = true;
        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            public void run() {
                mPressed = false;
            }
        }, 700);
    }

    /**
     * Rectangles come from the screen size on every event. For example, at 1280x720 play/pause
     * spans x 500 to 780 and y 220 to 500; rewind spans x 65 to 225 and y 280 to 440; fast forward
     * starts at x 1280-160-65=1055. Only ACTION_DOWN is acted on, and every matching rectangle
     * fires.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        int RC_PLAY_PAUSE_BTN_X = (mActivity.getResources().getDisplayMetrics().widthPixels / 2) - (RC_PLAY_PAUSE_BTN_SIZ/2);
        int RC_PLAY_PAUSE_BTN_Y = (mActivity.getResources().getDisplayMetrics().heightPixels / 2) - (RC_PLAY_PAUSE_BTN_SIZ/2);
        int RC_RW_BTN_X         = RC_NORMAL_BTN_MARGIN_X;
        int RC_RW_BTN_Y         = (mActivity.getResources().getDisplayMetrics().heightPixels / 2) - (RC_NORMAL_BTN_SIZ/2);
        int RC_FF_BTN_X         = mActivity.getResources().getDisplayMetrics().widthPixels - RC_NORMAL_BTN_SIZ - RC_NORMAL_BTN_MARGIN_X;
        int RC_FF_BTN_Y         = (mActivity.getResources().getDisplayMetrics().heightPixels / 2) - (RC_NORMAL_BTN_SIZ/2);

        // rewind & fast forward on gallery
        if (mActivity.getCurrentMode() == PlayerUtils.Defs.MODE_GALLERY) {
            // In gallery mode at 1280 wide, rewind covers x 75 to 235 and y 45 to 205, and fast
            // forward starts at x 1280-160-75=1045.
            RC_RW_BTN_X = RC_NORMAL_BTN_MARGIN_ON_GALLERY_X;
            RC_RW_BTN_Y = RC_NORMAL_BTN_MARGIN_ON_GALLERY_Y;
            RC_FF_BTN_X = mActivity.getResources().getDisplayMetrics().widthPixels - RC_NORMAL_BTN_SIZ - RC_NORMAL_BTN_MARGIN_ON_GALLERY_X;
            RC_FF_BTN_Y = RC_NORMAL_BTN_MARGIN_ON_GALLERY_Y;
        }

        int RC_PREV_BTN_X_ON_GALLERY = RC_NORMAL_BTN_MARGIN_ON_GALLERY_X;
        // At 720 high, previous and next start at y 720-160-45=515 and apply only in gallery mode.
        int RC_PREV_BTN_Y_ON_GALLERY = mActivity.getResources().getDisplayMetrics().heightPixels - RC_NORMAL_BTN_SIZ - RC_NORMAL_BTN_MARGIN_ON_GALLERY_Y;
        int RC_NEXT_BTN_X_ON_GALLERY = mActivity.getResources().getDisplayMetrics().widthPixels - RC_NORMAL_BTN_SIZ - RC_NORMAL_BTN_MARGIN_ON_GALLERY_X;
        int RC_NEXT_BTN_Y_ON_GALLERY = mActivity.getResources().getDisplayMetrics().heightPixels - RC_NORMAL_BTN_SIZ - RC_NORMAL_BTN_MARGIN_ON_GALLERY_Y;

        int x = (int) event.getX();
        int y = (int) event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // display button
            if ((x > RC_DISPLAY_BTN_X && x < RC_DISPLAY_BTN_X + RC_DISPLAY_BTN_W) &&
                (y > RC_DISPLAY_BTN_Y && y < RC_DISPLAY_BTN_Y + RC_DISPLAY_BTN_H) &&
                !mActivity.isRentalDivxContent() && !mPressed) {
                // Setting the lockout with no timed reset blocks further display-button taps while
                // this instance finishes. Rental DivX content never leaves HDMI mode this way.
                mPressed = true;
                generateHapticFeedback();
                // restart by default setting
                mActivity.startActivity(mActivity.getVideoPlayerIntent(mActivity.getUri(), false));
                mActivity.finish();
            }

            // play & pause
            if ((x > RC_PLAY_PAUSE_BTN_X && x < RC_PLAY_PAUSE_BTN_X + RC_PLAY_PAUSE_BTN_SIZ) &&
                (y > RC_PLAY_PAUSE_BTN_Y && y < RC_PLAY_PAUSE_BTN_Y + RC_PLAY_PAUSE_BTN_SIZ)) {
                // The wake lock is released before any new acquire, so a touch-driven pause holds
                // it at most once.
                if (mWakeLock.isHeld())
                    mWakeLock.release();
                if (mVideo.isPlaying()) {
                    generateHapticFeedback();
                    mVideo.pause();
                    mCaption.stop(); // stop caption
                    mWakeLock.acquire();
                } else {
                    generateHapticFeedback();
                    mVideo.play();
                    mCaption.play(mVideo.getCurrentPosition()); // start caption
                }
            }

            // rewind
            if ((x > RC_RW_BTN_X && x < RC_RW_BTN_X + RC_NORMAL_BTN_SIZ) &&
                (y > RC_RW_BTN_Y && y < RC_RW_BTN_Y + RC_NORMAL_BTN_SIZ)) {
                generateHapticFeedback();
                mVideo.rewind();
                mCaption.stop(); // stop caption
                mCaption.play(mVideo.getCurrentPosition()); // start caption
            }

            // fast forward
            if ((x > RC_FF_BTN_X && x < RC_FF_BTN_X + RC_NORMAL_BTN_SIZ) &&
                (y > RC_FF_BTN_Y && y < RC_FF_BTN_Y + RC_NORMAL_BTN_SIZ)) {
                generateHapticFeedback();
                mVideo.forward();
                mCaption.stop(); // stop caption
                mCaption.play(mVideo.getCurrentPosition()); // start caption
            }

            // prev
            if ((mActivity.getCurrentMode() == PlayerUtils.Defs.MODE_GALLERY) && (x > RC_PREV_BTN_X_ON_GALLERY && x < RC_PREV_BTN_X_ON_GALLERY + RC_NORMAL_BTN_SIZ) &&
                    (y > RC_PREV_BTN_Y_ON_GALLERY && y < RC_PREV_BTN_Y_ON_GALLERY + RC_NORMAL_BTN_SIZ) && !mPressed) {
                generateHapticFeedback();
                mActivity.sendFindMediaUriIntent(false);
                delayPressTime();
            }
            // next
            if ((mActivity.getCurrentMode() == PlayerUtils.Defs.MODE_GALLERY) && (x > RC_NEXT_BTN_X_ON_GALLERY && x < RC_NEXT_BTN_X_ON_GALLERY + RC_NORMAL_BTN_SIZ) &&
                    (y > RC_NEXT_BTN_Y_ON_GALLERY && y < RC_NEXT_BTN_Y_ON_GALLERY + RC_NORMAL_BTN_SIZ) && !mPressed) {
                generateHapticFeedback();
                mActivity.sendFindMediaUriIntent(true);
                delayPressTime();
            }
        }
        // Every event is reported as consumed, including moves, ups and taps outside all buttons.
        return true;
    }
}
