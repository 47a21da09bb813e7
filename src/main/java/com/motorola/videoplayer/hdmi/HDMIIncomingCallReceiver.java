package com.motorola.videoplayer.hdmi;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.List;

/*
 * If the incoming call screen is in front while HDMI is ON,
 * send commands to disconnect the HDMI.
 */
public class HDMIIncomingCallReceiver extends BroadcastReceiver {
	/* constants */
    private static final String TAG = "HDMIOnVideoPlayer";
    
    /**
     * Only the top task is asked for. The match uses the text after the last '.' of the flattened
     * component name, e.g. "com.x/.InCallScreen" gives "InCallScreen".
     */
    private boolean checkCurrentActivity(String targetActivity, Context context) {
    	boolean result = false;
		ActivityManager mgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = mgr.getRunningTasks(1);
		
		if (null != tasks) {
			String currentActivity = tasks.get(0).topActivity.flattenToString();
			int lastDot = currentActivity.lastIndexOf('.');
			currentActivity = currentActivity.substring(lastDot + 1);  // skip past the '.'
			result = currentActivity.equals(targetActivity);
		}
		return result;
    }
    
    /* 
     * check HDMI is ON or not.
     */
	private boolean isHDMIConnected(Context context) {
	    // This reads the row written by HDMIControllerImageActivity.saveConnectionStatus. No
	    // provider, no row, or any value other than "on" counts as off.
	    Uri uri = Uri.parse("content://com.motorola.provider.hdmi_status/hdmi_status");
    	Cursor c = context.getContentResolver().query(uri, null, "name='hdmi'", null, null);
		boolean hdmiIsOn = false;
		if (c != null) {
			if (c.moveToFirst()) {
				String value = c.getString(c.getColumnIndexOrThrow("value"));
				if (value.equals("on")) {
					hdmiIsOn = true;
				}
			}
			c.close();
		}
		return hdmiIsOn;
	}
	
    @Override
	public void onReceive(Context context, Intent intent) {
    	final String targetActivity = "InCallScreen";
    	
    	// check the incoming call screen is on top or not
    	boolean isInCallScreen = checkCurrentActivity(targetActivity, context);
		// The disconnect broadcasts go out only when the call screen is on top and the stored
		// status says HDMI is on.
		if (isInCallScreen &&
				(isHDMIConnected(context))) {
			Log.e(TAG, "Video Player processor is died!! So Incoming Receiver will disconnect HDMI connection.");
			// send intents to disconnect HDMI
			context.sendBroadcast(new Intent("com.motorola.intent.action.EXTDISP_CONTROL_DISPLAY").putExtra("hdmi", false));
			context.sendBroadcast(new Intent("com.motorola.intent.action.EXTDISP_CONTROL_DETECTION").putExtra("hdmi", false));
		}
	}
}
