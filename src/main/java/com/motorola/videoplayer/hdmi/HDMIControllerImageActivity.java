package com.motorola.videoplayer.hdmi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.motorola.videoplayer.MovieView;
import com.motorola.videoplayer.PlayerUtils;
import com.motorola.videoplayer.R;

/**
 * Receives a launch intent and determines whether it needs to play a video file.
 * If not, a remote controller panel is shown while HDMI is switched.
 */
public class HDMIControllerImageActivity extends Activity implements PlayerUtils.Defs {
	/* constants */
	private static final String TAG = "HDMIOnVideoPlayer";

	/* Public intents */
	private static final String EXTDISP_STATUS_DISPLAY = "com.motorola.intent.action.EXTDISP_STATUS_DISPLAY";
	private static final String EXTDISP_CONTROL_DISPLAY = "com.motorola.intent.action.EXTDISP_CONTROL_DISPLAY";
	private static final String EXTDISP_CONTROL_DETECTION = "com.motorola.intent.action.EXTDISP_CONTROL_DETECTION";
	// held by the device's HDMI service, which sends the status broadcast
	private static final String EXTDISP_STATUS_PERMISSION = "android.permission.HDMI_CEC";

	private Uri mUri = null;
	private String mPosition = "";
	private String mLanguage = "";
	private boolean mPlayMediaUri = false; // if user tap a video file to
	// play, it will be set true.
	private boolean mHdmiIsOn = false;
	private boolean mDisplaySubtitle = false;

	private int mFontSize = -1;
	private int mPositionWhenPaused = -1;
	private int mMode = MODE_NONE;
	private boolean mStartVideoPlayer = false;

	private boolean mSendOnOffControlMsg = false;
	private boolean mIsRentalContents = false;

	private Handler mSendOnOffControlMsgHandler = new Handler();
	/**
	 * Posted with a 2000 ms delay from onWindowFocusChanged. Once it runs, mSendOnOffControlMsg
	 * tells onPause that the display-on request was already sent, so onPause skips the
	 * detection-off broadcast.
	 */
	private Runnable mSendOnOffControlMsgRunnable = new Runnable() {
		public void run() {
			sendBroadcast(new Intent(EXTDISP_CONTROL_DISPLAY).putExtra("hdmi",
					true));
			mSendOnOffControlMsg = true;
		}
	};

	/**
	 * Save any current HDMI connection status... state can be "on" or "off".
	 * 
	 * @param state
	 */
	private void saveConnectionStatus(boolean state) {
		ContentValues values = new ContentValues();
		values.put("name", "hdmi");
		values.put("value", (state ? "on" : "off"));
		ContentResolver resolver = getContentResolver();
		resolver.insert(Uri
				.parse("content://com.motorola.provider.hdmi_status/hdmi_status"),
				values);
	}

	/**
	 * Setting mStartVideoPlayer first makes the onPause that follows finish() skip the HDMI-off
	 * broadcasts. StartFromHDMIController is false only when the user tapped a file while HDMI was
	 * off. LaunchMode is "MediaGallery" only for gallery mode.
	 */
	private void startVideoPlayer(boolean hdmiIsOn) {
		mStartVideoPlayer = true;
		// launch MovieView
		startActivity(new Intent(HDMIControllerImageActivity.this,
				MovieView.class)
				.setData(mUri)
				.putExtra(
						"LaunchMode",
						mMode == MODE_GALLERY ? "MediaGallery"
								: "")
				.putExtra("Position",
						mPosition)
				.putExtra("FontSize",
						mFontSize)
				.putExtra("Language",
						mLanguage)
				.putExtra("DisplaySubtitle",
						mDisplaySubtitle)
				.putExtra(
						"StartFromHDMIController",
						(mHdmiIsOn || !mPlayMediaUri))
				.putExtra(
						"PositionWhenPaused",
						mPositionWhenPaused)
				.putExtra("HdmiIsOn", hdmiIsOn)
				.putExtra("IsRentalContents",
						mIsRentalContents));
		finish();
	}

	private void registerHDMIReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(EXTDISP_STATUS_DISPLAY);
		registerReceiver(mExtConnectionReceiver, filter, EXTDISP_STATUS_PERMISSION, null);
		Log.i(TAG, "HDMIControllerImageActivity:registerHDMIReceiver()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get Intent
		Intent i = getIntent();
		if (i != null) {
			mUri = i.getData();
			Bundle extras = i.getExtras();
			if (extras != null) {
				mPlayMediaUri = extras.getBoolean("PlayMediaUri");
				mHdmiIsOn = extras.getBoolean("HdmiIsOn");
				// When extras exist, missing keys replace the field defaults. getString gives null
				// rather than "", and getInt gives 0, so a missing "mode" selects the gallery
				// layout. The default MODE_NONE holds only when there are no extras at all.
				mPosition = extras
						.getString("Position");
				mFontSize = extras.getInt("FontSize");
				mLanguage = extras.getString("Language");
				mDisplaySubtitle = extras
						.getBoolean("DisplaySubtitle");
				mPositionWhenPaused = extras
						.getInt("PositionWhenPaused");
				mMode = extras
						.getInt("mode");
				mIsRentalContents = extras.getBoolean("IsRentalContents");
			}
			Log
					.i(TAG,
							"HDMIControllerImageActivity:onCreate():IsHDMIOn?:"
									+ mHdmiIsOn);

			// requestWindowFeature must run before any setContentView call below, or the framework
			// throws.
			getWindow()
					.addFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN
									| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			// hide the title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// show remote controller panel
			if (mPlayMediaUri || mHdmiIsOn) {
				// A blank view is used because this screen either hands off to the player at once
				// or waits for a status broadcast.
				ImageView controller = new ImageView(this);
				setContentView(controller);
			} else {
				if (mMode == MODE_GALLERY) {
					setContentView(R.layout.hdmi_rc_view_for_gallery);
					if (mIsRentalContents) {
						ImageView backToPhoneButton = (ImageView) findViewById(R.id.back_to_phone_btn);
						backToPhoneButton.setVisibility(View.INVISIBLE);
					}
				} else {
					setContentView(R.layout.hdmi_rc_view);
					if (mIsRentalContents) {
						ImageView backToPhoneButton = (ImageView) findViewById(R.id.back_to_phone_btn);
						backToPhoneButton.setVisibility(View.INVISIBLE);
					}
				}
			}

			// startVideoPlayer finishes this activity straight away, so the receiver is never
			// registered on this path. onPause relies on that when it unregisters only if
			// mPlayMediaUri is false.
			if (mPlayMediaUri) {
				// if user tap a file to play, launch it...
				startVideoPlayer(mHdmiIsOn);
			} else {
				registerHDMIReceiver();
				Log
						.i(TAG,
								"HDMIControllerImageActivity:EXTDISP_CONTROL_ONOFF:"
										+ (!mHdmiIsOn));
				// With HDMI already on, both the display and its detection are switched off.
				if (mHdmiIsOn) {
					sendBroadcast(new Intent(EXTDISP_CONTROL_DISPLAY)
							.putExtra("hdmi", false));
					sendBroadcast(new Intent(EXTDISP_CONTROL_DETECTION)
							.putExtra("hdmi", false));
					Log
							.i(
									TAG,
									"HDMIControllerImageActivity:EXTDISP_CONTROL_DETECTION:"
											+ false);
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && !mHdmiIsOn) {
			// Every regain of focus while HDMI is off posts another delayed request.
			// removeCallbacks in onPause drops all pending ones.
			mSendOnOffControlMsgHandler.postDelayed(
					mSendOnOffControlMsgRunnable, 2000);
		}

		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onPause() {
		// This mirrors the condition under which registerHDMIReceiver ran. Unregistering a
		// receiver that was never registered throws.
		if (!mPlayMediaUri) {
			unregisterReceiver(mExtConnectionReceiver);
			// Any pending on-request is cancelled, also when the player took over.
			mSendOnOffControlMsgHandler
					.removeCallbacks(mSendOnOffControlMsgRunnable);

			// Leaving without handing off to the player turns the display off and closes this
			// screen.
			if (!mStartVideoPlayer) {
				sendBroadcast(new Intent(EXTDISP_CONTROL_DISPLAY).putExtra(
						"hdmi", false));
				// Detection is switched off only if the delayed display-on request never went out.
				if (!mSendOnOffControlMsg) {
					sendBroadcast(new Intent(EXTDISP_CONTROL_DETECTION)
							.putExtra("hdmi", false));
				}

				finish();
			}
			Log.i(TAG, "HDMIControllerImageActivity:unregisterReceiver()");
		}

		super.onPause();
	}

	/**
	 * Every touch and key, including Back, is swallowed. The screen closes only through the status
	 * broadcast or onPause.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return true; // consume them all
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		return true; // consume them all
	}

	// BroadcastReceiver to handle state of HDMI connection
	private BroadcastReceiver mExtConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				Bundle extras = intent.getExtras();
				if (action != null && extras != null
						&& action.equals(EXTDISP_STATUS_DISPLAY)) {
					// A missing "hdmi" extra reads as false. The status is stored for
					// HDMIIncomingCallReceiver before this screen is replaced by the player.
					boolean hdmiIsOn = extras.getBoolean("hdmi");

					Log.i(TAG, "HDMIControllerImageActivity:EXTDISP_STATUS_DISPLAY:"
							+ hdmiIsOn);

					// Save HDMI connection status
					saveConnectionStatus(hdmiIsOn);

					// start VideoPlayer
					startVideoPlayer(hdmiIsOn);
				}
			}
		}
	};
}
