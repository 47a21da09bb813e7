/*
 * Tracks HDMI and TV-out state from status broadcasts and sends control broadcasts back to the
 * external display service. The receiver registered by registerHDMIReceiver keeps two flags,
 * connected and displaying. It moves the caption layout's padding to suit the current output, and
 * passes connection, detach and remote-key events to the three public listener fields. The setters
 * only broadcast requests, so the flags change only when the matching status broadcast comes back.
 * sendAllStatus clears the flags and asks the service to resend every status.
 */
package com.motorola.videoplayer.hdmi;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;

import com.motorola.videoplayer.MovieView;
import com.motorola.videoplayer.R;

public class HDMIConnectionHelper {
    private static final String TAG = "HDMIOnVideoPlayer";

    private static final String EXTDISP_CONTROL_DETECTION     = "com.motorola.intent.action.EXTDISP_CONTROL_DETECTION";
    private static final String EXTDISP_CONTROL_DISPLAY       = "com.motorola.intent.action.EXTDISP_CONTROL_DISPLAY";
    private static final String EXTDISP_CONTROL_GFXALIGN      = "com.motorola.intent.action.EXTDISP_CONTROL_GFXALIGN";
    private static final String EXTDISP_CONTROL_MUTE          = "com.motorola.intent.action.EXTDISP_CONTROL_MUTE";
    private static final String EXTDISP_CONTROL_SENDALLSTATUS = "com.motorola.intent.action.EXTDISP_CONTROL_SENDALLSTATUS";

    private static final String EXTDISP_STATUS_CONNECTION      = "com.motorola.intent.action.EXTDISP_STATUS_CONNECTION";
    private static final String EXTDISP_STATUS_DISPLAY         = "com.motorola.intent.action.EXTDISP_STATUS_DISPLAY";
    private static final String EXTDISP_STATUS_RESOLUTION      = "com.motorola.intent.action.EXTDISP_STATUS_RESOLUTION";
    private static final String EXTDISP_STATUS_EXTCONTROL      = "com.motorola.intent.action.EXTDISP_STATUS_EXTCONTROL";
    private static final String EXTDISP_STATUS_TVOUTNOTICE     = "com.motorola.intent.action.EXTDISP_STATUS_TVOUTNOTICE";
    // held by the device's HDMI service, which sends the status broadcasts
    private static final String EXTDISP_STATUS_PERMISSION      = "android.permission.HDMI_CEC";

    /**
     * Set from the "hdmi" extra of a connection broadcast; mDisplayed comes from a display
     * broadcast and is also cleared when the cable is pulled while displaying. Both start false
     * and are reset by initialize.
     */
    private boolean mConnection = false;
    private boolean mDisplayed  = false;

    /**
     * Public and null until a caller assigns them; every dispatch checks for null, so events with
     * no listener are dropped.
     */
    public OnDetectListener mDetectListener      = null;
    public OnDetachListener mDetachListener      = null;
    public OnExtControlListener mExtControlListener  = null;

    /**
     * Owning activity, used to find the caption view, register the receiver, send broadcasts and
     * reach the content resolver.
     */
    public MovieView mActivity = null;

    /**
     * Each branch tests a different action, so one broadcast runs at most one branch. Intents with
     * no action or no extras are ignored, since every branch reads an extra.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (action == null || extras == null) {
                return;
            }

            // HDMI connection status
            if (action.equals(EXTDISP_STATUS_CONNECTION)) {
                boolean tvout = extras.getBoolean("tvout");
                mConnection   = extras.getBoolean("hdmi");
                Log.i(TAG, "HDMIConnectionHelper:mConnection:" + mConnection);
                // Padding moves only when HDMI is not connected: with TV out it becomes 75 pixels
                // per side and 20 at the bottom, otherwise 10 and 10.
                if (!mConnection) {
                    if (tvout) { // TV out
                        // set caption position
                        adjustCaptionPosition(75, 20);
                    } else {
                        // set caption position
                        adjustCaptionPosition(10, 10);
                    }
                }
                if (mDetectListener != null) {
                    mDetectListener.onDetect(mConnection);
                }
                // Runs after the detect listener has been told. mDisplayed is cleared before
                // onDetach, so a repeated disconnect broadcast does not call onDetach a second
                // time.
                if (!mConnection && mDisplayed) { // HDMI cable detached while displaying
                    Log.i(TAG, "HDMIConnectionHelper:hdmi cable detached!");
                    mDisplayed = false;
                    if (mDetachListener != null) {
                        mDetachListener.onDetach();
                    }
                }
            }

            // HDMI displaying status
            if (action.equals(EXTDISP_STATUS_DISPLAY)) {
                // Every display status is also stored through the provider as "on" or "off", so it
                // is kept outside this object.
                mDisplayed = extras.getBoolean("hdmi");
                saveConnectionStatus(mDisplayed);
                Log.i(TAG, "HDMIConnectionHelper:mDisplayed:" + mDisplayed);
            }

            // HDMI resolution
            if (action.equals(EXTDISP_STATUS_RESOLUTION)) {
                String res = extras.getString("hdmi");
                Log.i(TAG, "HDMIConnectionHelper:EXTDISP_STATUS_RESOLUTION:" + res);
                // Resolution only matters while displaying: "1280x720" asks for bottom-center
                // graphics, "720x480" sets caption padding to 40 and 20, and any other string is
                // only logged.
                if (mDisplayed && (res != null)) {
                    if (res.equals("1280x720")) { // align graphics to the bottom center
                        setGfxAlign("BOTTOM_CENTER");
                    }
                    if (res.equals("720x480")) { // set caption position
                        adjustCaptionPosition(40, 20);
                    }
                }
            }

            // HDMI external control status
            if (action.equals(EXTDISP_STATUS_EXTCONTROL)) {
                String key = extras.getString("hdmi");
                Log.i(TAG, "HDMIConnectionHelper:EXTDISP_STATUS_EXTCONTROL:"+ key);
                // The key is passed on as received and may be null; the listener must check it.
                if (mExtControlListener != null) {
                    mExtControlListener.OnExtControl(key);
                }
            }

            // TV out status
            if (action.equals(EXTDISP_STATUS_TVOUTNOTICE)) {
                String status = extras.getString("status");
                if (status != null) {
                    // Compared ignoring case; any status other than attach or detach is ignored.
                    if (status.equalsIgnoreCase("attach")) { // TV out attach
                        // set caption position
                        adjustCaptionPosition(75, 20);
                    }
                    if (status.equalsIgnoreCase("detach")) { // TV out detach
                        // set caption position
                        adjustCaptionPosition(10, 10);
                    }
                }
            }
        }
    };

    public interface OnDetectListener {
        void onDetect(boolean connection);
    }

    public interface OnDetachListener {
        void onDetach();
    }

    public interface OnExtControlListener {
        void OnExtControl(String key);
    }

    public HDMIConnectionHelper(MovieView activity) {
        mActivity = activity;
        initialize();
    }

    /**
     * Padding is in pixels, applied equally to left and right, with top always 0. Expects the
     * activity's current layout to contain caption_layout.
     */
    private void adjustCaptionPosition(int padding_side, int padding_bottom) {
        LinearLayout caption_layout = (LinearLayout) mActivity.findViewById(R.id.caption_layout);
        caption_layout.setPadding(padding_side, 0, padding_side, padding_bottom);
    }

    /**
     * Private, so a subclass method with the same name does not replace it. Called from the
     * constructor and from sendAllStatus.
     */
    private void initialize() {
        mConnection   = false;
        mDisplayed    = false;
    }

    /**
     * Only broadcasts from senders holding EXTDISP_STATUS_PERMISSION are delivered. The flags are
     * not reset here, so values from an earlier registration remain until new statuses arrive.
     */
    public void registerHDMIReceiver() {
        Log.i(TAG, "HDMIConnectionHelper:registerHDMIReceiver()");
        IntentFilter filter = new IntentFilter();
        filter.addAction(EXTDISP_STATUS_CONNECTION);
        filter.addAction(EXTDISP_STATUS_DISPLAY);
        filter.addAction(EXTDISP_STATUS_RESOLUTION);
        filter.addAction(EXTDISP_STATUS_EXTCONTROL);
        filter.addAction(EXTDISP_STATUS_TVOUTNOTICE);
        mActivity.registerReceiver(mReceiver, filter, EXTDISP_STATUS_PERMISSION, null);
    }

    public void unregisterHDMIReceiver() {
        Log.i(TAG, "HDMIConnectionHelper:unregisterHDMIReceiver()");
        // Android throws IllegalArgumentException if the receiver is not registered at this point,
        // so calls must pair with registerHDMIReceiver.
        mActivity.unregisterReceiver(mReceiver);
    }

    public boolean isHDMIDetected() {
        return mConnection;
    }

    public boolean isHDMIDisplayed() {
        return mDisplayed;
    }

    public void setDetection(boolean on) {
        Log.i(TAG, "HDMIConnectionHelper:setDetection:" + on);
        // Fire-and-forget: the resulting connection state arrives later through the receiver, not
        // as a return value.
        mActivity.sendBroadcast(new Intent(EXTDISP_CONTROL_DETECTION).putExtra("hdmi", on));
    }

    public void setDisplay(boolean on) {
        Log.i(TAG, "HDMIConnectionHelper:setDisplay:" + on);
        mActivity.sendBroadcast(new Intent(EXTDISP_CONTROL_DISPLAY).putExtra("hdmi", on));
    }

    public void setGfxAlign(String align) {
        Log.i(TAG, "HDMIConnectionHelper:setGfxAlign:" + align);
        mActivity.sendBroadcast(new Intent(EXTDISP_CONTROL_GFXALIGN).putExtra("align", align));
    }

    public void setMute(boolean on) {
        Log.i(TAG, "HDMIConnectionHelper:setMute:" + on);
        mActivity.sendBroadcast(new Intent(EXTDISP_CONTROL_MUTE).putExtra("hdmi", on));
    }

    public void sendAllStatus() {
        Log.i(TAG, "HDMIConnectionHelper:sendAllStatus");
        // Flags are cleared before the request, so stale values do not stay; the service's replies
        // rebuild them, but only while the receiver is registered.
        initialize();
        mActivity.sendBroadcast(new Intent(EXTDISP_CONTROL_SENDALLSTATUS));
    }

    // save to db
    public void saveConnectionStatus(boolean on) {
        // Inserts a row named "hdmi" with value "on" or "off", using the Settings.Secure column
        // names as keys; called on every display status broadcast.
        ContentValues values = new ContentValues();
        values.put(Settings.Secure.NAME,  "hdmi");
        values.put(Settings.Secure.VALUE, on ? "on" : "off");
        mActivity.getContentResolver().insert(Uri.parse("content://com.motorola.provider.hdmi_status/hdmi_status"), values);
    }

}
