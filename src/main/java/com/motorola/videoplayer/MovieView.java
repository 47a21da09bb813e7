/*
 * Plays one video URI full screen. A CustomVideoView does the playback, a VideoViewController
 * supplies the on-screen controls, and a CaptionPlayer shows subtitles. onCreate reads the launch
 * extras and subtitle settings, builds the views and listeners, checks the file with DivxLib, and
 * then either shows a DivX dialog, offers to resume from a MediaStore bookmark, or seeks straight
 * to a position handed over by the HDMI activity. onPause/pauseVideo and onResume/resumeVideo
 * share mPositionWhenPaused, mWasPlayingWhenPaused and mPauseBeforePrepare: pausing saves state
 * and releases playback, and resuming reloads the URI and seeks back. Receivers registered in
 * onResume and removed in onPause handle screen lock, dock, caption loading and switching to
 * another media URI.
 */
package com.motorola.videoplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.arcsoft.DivxLib.DivxFileInfo;
import com.arcsoft.DivxLib.DivxLib;
import com.motorola.videoplayer.caption.CaptionPlayer;
import com.motorola.videoplayer.hdmi.HDMIController;
import com.motorola.videoplayer.hdmi.HDMIControllerImageActivity;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnPreparedListener so onPrepared receives the MediaPlayer. PlayerUtils.Defs supplies
 * the MODE_ and EXIT_ constants used unqualified below.
 */
public class MovieView extends Activity 
    implements MediaPlayer.OnPreparedListener, PlayerUtils.Defs {
	
	private static final String TAG = "MovieView";
    
	/**
	 * Broadcast whenever the screen lock turns on, and again from onResume while mIsScreenLock is
	 * still set.
	 */
	private static final String BUTTON_LOCK = "com.motorola.intent.action.BUTTON_LOCK";

    /**
     * Broadcast when the lock turns off, and unconditionally from onPause, so listeners are
     * unlocked while this activity is away.
     */
    private static final String BUTTON_UN_LOCK = "com.motorola.intent.action.BUTTON_UN_LOCK";
    
    /**
     * Sent by the camera key in dispatchKeyEvent and received by mCommonReceiver. Each receipt
     * toggles the lock rather than setting it.
     */
    public static final String SCREEN_LOCK = "com.motorola.intent.action.SCREEN_LOCK";
    
    /**
     * Sent from the caption-loading thread in openCaptionFile once the file and settings are
     * applied, so captions can start on the UI thread.
     */
    public static final String CAPTION_LOADED = "com.motorola.intent.action.CAPTION_LOADED";
    
    private static final String RECEIVE_MEDIA_URI = "com.motorola.intent.action.RECEIVE_MEDIA_URI";
    
    /**
     * Broadcast by sendFindMediaUriIntent with the current URI and a NEXT_MEDIA flag.
     */
    private static final String FIND_MEDIA_URI = "com.motorola.intent.action.FIND_MEDIA_URI";
    
    /**
     * Compared against EXTRA_DOCK_STATE; only this value and DOCKED_DESK change the controller's
     * dock mode.
     */
    private static final int DOCKED_NONE = 0;
    
    private static final int DOCKED_DESK = 1;
    
    /**
     * Message code handled by mHandler to re-apply the actual-size layout; CHECK_MSG_DELAY_TIME is
     * its poll interval in milliseconds.
     */
    private static final int CHECK_VIDEO_SIZE = 1;
    
    private static final int CHECK_MSG_DELAY_TIME = 200;
    
    /**
     * Fallbacks used by readCaptionSetting when a subtitle setting row is missing or empty.
     */
    private static final int DEFAULT_FONT_SIZE = 20;
    
    private static final String DEFAULT_LANGUAGE = "kor";
    
    /**
     * Result codes returned in gallery mode so the starting activity can step to the previous or
     * next video.
     */
    private static final int PREV_VIDEO = 1;
    
    private static final int NEXT_VIDEO = 2;
    
    private CustomVideoView     mVideoView;
    private View                mProgressView;
    private VideoViewController mController;
    private CaptionPlayer       mCaptionPlayer;
    private HDMIController		mHDMIController;
    private boolean             mFinishOnCompletion;
    private Uri                 mUri;
    /**
     * -1 after initVariables means no position recorded, and resumeVideo acts only when this is >=
     * 0. Any launch with an extras bundle sets it from "PositionWhenPaused", and getInt gives 0
     * when that key is absent.
     */
    private int                 mPositionWhenPaused;
    /**
     * Captured in pauseVideo; resumeVideo restarts playback only if this or mPauseBeforePrepare is
     * true.
     */
    private boolean             mWasPlayingWhenPaused;
    private Handler mResumeCheckHandler = new Handler();
    /**
     * Set when pauseVideo runs before onPrepared, so the next resume plays even though nothing was
     * playing yet. onPrepared clears it.
     */
    private boolean             mPauseBeforePrepare;
    /**
     * Starts as -1, then MODE_CAMERA by default, MODE_GALLERY from the "LaunchMode" extra, or
     * MODE_PROGRESSIVE_DOWNLOAD for http/rtsp. onPrepared promotes it to MODE_LIVE_STREAMING when
     * the duration is -1.
     */
    private int                 mode;
    private LinearLayout        mLayout;
    /**
     * True while the view uses its normal layout. False while switchDisplaySize has laid it out at
     * the mActual* bounds.
     */
    private boolean             mIsFitToScreen;
    private int                 mVideoWidth, mVideoHeight;
    /**
     * Filled lazily by isActualSizeDisabled and swapped so that width >= height, whatever the
     * current orientation.
     */
    private int					mDisplayWidth, mDisplayHeight;
    /**
     * mDefault* holds the view bounds saved before switching to actual size. mActual* holds the
     * centred bounds computed from the video size.
     */
    private int                 mDefaultLeft, mDefaultTop, mDefaultRight, mDefaultBottom;
    private int                 mActualLeft, mActualTop, mActualRight, mActualBottom;
    private int                 mDuration;
    private MediaPlayer         mMediaPlayer;
    /**
     * Set on EXIT_ERROR so that pauseVideo, running during the finish, skips its 300 ms wait for
     * preparation.
     */
    private boolean             mErrorExit;
    /**
     * Gallery position string from the launch extras. "First", "Last" and "Single" (any case)
     * block the matching prev/next exits.
     */
    private String              mPos;
    /**
     * Set just before finish(). The exit listener then ignores further exits, and pauseVideo skips
     * stopPlayback.
     */
    private boolean             mExitFlag;
    /**
     * Also gates menu and volume keys, prev/next exits, menu item selection and HDMI touch
     * forwarding. Set in onPrepared and cleared in onPause.
     */
    private boolean             mIsPreparedStatus; // for receiving KEY_EVENT
    private int                 mFontSize;
    private String              mLanguage;
    private boolean             mDisplayCaption;
    // for bookmark
    private boolean             mHasBookmark;
    
    /**
     * While true, pauseVideo and resumeVideo return without doing anything.
     */
    private boolean             mOrientationChanged;
    /**
     * Toggled only by SCREEN_LOCK broadcasts. When true, touches and the menu, home and back keys
     * are swallowed.
     */
    private boolean             mIsScreenLock;
    /**
     * Set at the end of pauseVideo if the in-call screen is on top. onResume then delays resuming
     * by one second, and the next pauseVideo keeps the earlier saved position instead of
     * overwriting it.
     */
    private boolean             mPauseByIncall;
    
    /**
     * Prevents a second pauseVideo from saving the position again. resumeVideo clears it.
     */
    private boolean             mVideoPaused;
    
    /**
     * onResume and onConfigurationChanged do not resume playback while this dialog is showing.
     */
    private AlertDialog  mDeleteDialog;

    /**
     * Captured once in onCreate and never updated, so onConfigurationChanged always compares
     * against the launch orientation.
     */
    private int                 mCurrentOrientation;
    
    // for HDMI
    private boolean				mStartHdmiController;
    
    // for DivX
    private DivxLib             mDvxLib;
    /**
     * Set when the rental dialog is shown. resumeVideo then skips reloading the URI, and
     * isDivXProtectionContent reports true.
     */
    private boolean             mIsRentalDivxContent;
    /**
     * Set when isDigitalProtected reports protection for a plain DivX file. After rental
     * confirmation, protected content plays on the device with no HDMI prompt.
     */
    private boolean             mDivxProtectionContent;
    /**
     * Set when the user sends rental content to the TV; the next resumeVideo then finishes the
     * activity.
     */
    private boolean             mIsRentalDivxContent_hdmi;
    /**
     * Copied from the "IsRentalContents" extra and reported by isRentalDivxContent.
     */
    private boolean             mRentalContentOnHDMI;
    
    /**
     * Replaces the current video with the URI carried by the broadcast. Playback and captions stop
     * first. The new file is checked with GetDivxFileInfo: for codes 0, 1, 2, 3 and 5 a fresh
     * MovieView is started with the same gallery position and subtitle settings, so its own
     * startVideoPlayback shows any DivX dialog. Any other code opens the HDMI activity with
     * PlayMediaUri true. This instance always finishes.
     */
    private BroadcastReceiver mMediaUriReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (intent != null) {
    			String action = intent.getAction();
    			if (action != null && action.equals(RECEIVE_MEDIA_URI)) {
    				if (mVideoView != null) {
    					mVideoView.stopPlayback();
    					mCaptionPlayer.stop();
    				}
    				
    				// Start new intent
    	            Uri uri = intent.getData();
    	            if (uri != null) {
            			int retCode = mDvxLib.GetDivxFileInfo((getPath(uri)), new DivxFileInfo());
    	            	if(retCode == 0 || retCode == 3 || retCode == 1 || retCode == 5 || retCode == 2){
    	            		Intent new_intent = new Intent(MovieView.this, MovieView.class);
        	            	new_intent.setData(uri);
        	            	// Passes "MediaGallery" only when already in gallery mode, so the new
        	            	// instance keeps the same mode and prev/next rules.
        	            	new_intent.putExtra("LaunchMode", mode == MODE_GALLERY ? "MediaGallery" : "");
        	            	new_intent.putExtra("Position",mPos);
        	            	new_intent.putExtra("FontSize",mFontSize);
        	            	new_intent.putExtra("Language",mLanguage);
        	            	new_intent.putExtra("DisplaySubtitle",mDisplayCaption);
        	            	startActivity(new_intent);
    	            	}
    	            	else{
    	            		startActivity(getVideoPlayerIntent(uri, true));
    	            	}
    	            }
    				
    				// Finish current Activity
    				mExitFlag = true;
                    finish();
				} 
    		}
    	}
    };

    /**
     * Handles the audio-noisy, dock, screen-lock and caption-loaded broadcasts registered in
     * registerVideoReceiver. Each action is tested independently.
     */
    private BroadcastReceiver mCommonReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (intent != null) {
    			String action = intent.getAction();
    			if (action != null) {
    			
    				// When audio becomes noisy and no headset is plugged,
    				// nudge the playing video forward by seeking
    				if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
    					if (mVideoView != null && mVideoView.isPlaying() && !isHeadsetPlugged()) {
    						int currentPos = mVideoView.getCurrentPosition();
    						// The seek target is 10 ms past the current position.
    						mVideoView.seekTo(currentPos + 10);
    						Log.d(TAG, "MovieView:mCommonReceiver:ACTION_AUDIO_BECOMING_NOISY");
    					}
    				}
    				
    				if (action.equals(Intent.ACTION_DOCK_EVENT)) {
						// Defaults to undocked. Any state other than DOCKED_DESK or DOCKED_NONE is
						// only logged.
						int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
						if (dockState == DOCKED_DESK) {
							mController.setDockMode(true);
						}else if (dockState == DOCKED_NONE) {
							mController.setDockMode(false);
						}
						Log.d(TAG, "MovieView:mCommonReceiver:ACTION_DOCK_EVENT: " + dockState);
					}
					
					// SCREEN_LOCK
					if (action.equals(SCREEN_LOCK)) {
						// Flipping the flag means two camera presses lock and then unlock again.
						// The matching BUTTON_LOCK or BUTTON_UN_LOCK is broadcast to other
						// components.
						mIsScreenLock = !mIsScreenLock;
						Intent sendIntent = new Intent(mIsScreenLock ? BUTTON_LOCK : BUTTON_UN_LOCK);
						sendBroadcast(sendIntent);
						
						ImageView lockIcon = (ImageView)findViewById(R.id.lock_icon);
						// The lock icon and hidden seekbar mirror the flag; dispatchTouchEvent and
						// dispatchKeyEvent read the same flag to swallow input.
						lockIcon.setVisibility(mIsScreenLock ? View.VISIBLE : View.INVISIBLE);
						mController.setHideSeekbar(mIsScreenLock);
						
						Log.d(TAG, "MovieView:mCommonReceiver:SCREEN_LOCK:mIsScreenLock: " + mIsScreenLock);
					}

					if (action.equals(CAPTION_LOADED)) {
						// With a bookmark dialog pending, or playback not yet started, the dialog
						// buttons or onPrepared start the captions instead.
						if (!mHasBookmark && mVideoView.isPlaying()) {
							mCaptionPlayer.play(mVideoView.getCurrentPosition());
						}
					}
    			}
    		}
    		
    	}
    }; 
    
    /**
     * Posted one second after onResume when the last pause came from an incoming call. pauseVideo
     * removes it if another pause comes first.
     */
    private Runnable mResumeCheckRunnable = new Runnable() {
    	public void run() {
    		mPauseByIncall = false;
    		resumeVideo();
    	}
    };
    
    /**
     * CHECK_VIDEO_SIZE polling keeps the actual-size layout. While the view width still equals
     * mActualRight - mActualLeft it re-posts every 200 ms. Once a relayout changes the width, it
     * re-applies the actual bounds once and stops. Example: actual bounds 267..587 (width 320),
     * view width 320, so it polls again; the view is relaid to width 854, so it is laid back to
     * 267..587.
     */
    Handler mHandler = new Handler() {
    	
    	public void handleMessage(Message msg) {
    		if (msg.what == CHECK_VIDEO_SIZE) {
    			if ((mIsFitToScreen == false) && (mVideoView != null)) {
    				int width = mVideoView.getWidth();
    				Log.i(TAG, "view width" + width + "actual left" +mActualLeft+"actual right"+mActualRight);
					if (width == mActualRight-mActualLeft) {	
						sendEmptyMessageDelayed(CHECK_VIDEO_SIZE, CHECK_MSG_DELAY_TIME);
					} else {
						mVideoView.layout(mActualLeft, mActualTop, mActualRight, mActualBottom);
					}
    			}
    		}
    	}
    };
    
    // Turns the progress indicator off once a streamed video is playing.
    Runnable mPlayingChecker = new Runnable() {
		public void run() {
			if (mVideoView != null && mVideoView.isPlaying()){
				Log.i(TAG, "MovieView:Run:isplaying");
				if (mProgressView != null) {
					mProgressView.setVisibility(View.GONE);
				}
			} else {
				// Re-checks every 250 ms until playback starts. The exit listener, or pauseVideo
				// when finishing, clears these callbacks with removeCallbacksAndMessages.
				mHandler.postDelayed(mPlayingChecker, 250);
			}
		}
	};
	
	
    /**
     * Reacts to exit requests from the video view, but only until mExitFlag is set.
     */
    private PlayerUtils.OnPlayerExitListener mExitListener = new PlayerUtils.OnPlayerExitListener(){

		@Override
		public void OnPlayerExit(int exitMode) {
        	Log.d(TAG,"MovieView:OnPlayerExit");
        	if(!mExitFlag){
        		Intent intent = new Intent();
        		switch(exitMode){
        			case EXIT_PREV:
        				Log.i(TAG, "MovieView:OnPlayerExitListener:EXIT_PREV");
        				if (!mIsPreparedStatus) {
        					Log.d(TAG,"not prepared, return");
        					return;
        				}
        				// Pending size checks and the playing checker are cleared even when the
        				// mode or position below keeps the activity open.
        				mHandler.removeCallbacksAndMessages(null);
        				// Only gallery launches that are not at the first or only item may step
        				// back; otherwise the request does nothing.
        				if((mode == MODE_GALLERY) &&
        				    !("First".equalsIgnoreCase(mPos))&&
        				    !("Single".equalsIgnoreCase(mPos))){
		        			setResult(PREV_VIDEO, intent);
		        			Log.i(TAG, "EXIT_PREV,result code is:"+PREV_VIDEO);
		        			if(mVideoView != null){
		        				mVideoView.stopPlayback();
		        			}
		        			mExitFlag = true;
		        			if(mController != null){
		        				mController.hide();
		        			}
		        			finish();
        				}
        				break;
        			case EXIT_NEXT:
        				Log.i(TAG, "MovieView:OnPlayerExitListener:EXIT_NEXT");
        				if (!mIsPreparedStatus) {
        					Log.d(TAG,"not prepared, return");
        					return;
        				}
        				mHandler.removeCallbacksAndMessages(null);
        				// Mirror of EXIT_PREV: the last or only gallery item cannot step forward.
        				if((mode == MODE_GALLERY) &&
        				    !("Last".equalsIgnoreCase(mPos))&&
        				    !("Single".equalsIgnoreCase(mPos)) ){
	    	    			setResult(NEXT_VIDEO, intent);
		        			Log.i(TAG, "EXIT_NEXT,result code is:"+NEXT_VIDEO);
	    	    			if(mVideoView != null){
	    	    				mVideoView.stopPlayback();
	    	    			}
	    	    			mExitFlag = true;
	    	    			if(mController != null){
	    	    				mController.hide();
	    	    			}
	    	    			finish();
        				}
        				break;
        			case EXIT_ERROR:
        				Log.i(TAG, "MovieView:OnPlayerExitListener:EXIT_ERROR");
        				mHandler.removeCallbacksAndMessages(null);
    	    			if(mProgressView != null){
    	    				mProgressView.setVisibility(View.GONE);
    	    			}
    	    			// mErrorExit lets the pauseVideo triggered by finish() skip its wait for
    	    			// preparation.
    	    			mErrorExit = true;
    	    			mExitFlag = true;
    	    			finish();
    	    			break;
        			case EXIT_NORMAL:
        				Log.i(TAG, "MovieView:OnPlayerExitListener:EXIT_NORMAL");
        				mHandler.removeCallbacksAndMessages(null);
    	    			if(mProgressView != null){
    	    				mProgressView.setVisibility(View.GONE);
    	    			}
        				// EXTRA_FINISH_ON_COMPLETION defaults to true in onCreate. When false, the
        				// activity stays open with the progress view hidden.
        				if(mFinishOnCompletion){
        					mExitFlag = true;
        					finish();
        				}
        				break;
        			default:
        				break;
        		}
        	}
		}
    	
    };
    
    /**
     * Opens the detail screen for the current video. A URI whose path starts with /sdcard/ is
     * first converted to a MediaStore content URI by looking up its path in the _data column. If
     * no row matches, the original file URI is sent.
     */
    private PlayerUtils.OnVideoInfoListener mInfoListener = new PlayerUtils.OnVideoInfoListener(){

    	@Override
    	public void onVideoInfo() {
    		Log.d(TAG, "MovieView:onVideoInfo");
            Uri uri = mUri;

            if (uri.getPath().startsWith("/sdcard/")) {
            	String uriPath = uri.getPath();
                if (uriPath.startsWith("/sdcard/dcim/Camera")) {
                	// String.replace changes every occurrence, so
                	// "/sdcard/dcim/Camera/Camera1.mp4" becomes "/sdcard/dcim/camera/camera1.mp4"
                	// before the lookup.
                	uriPath = uriPath.replace("Camera", "camera");
                }
                
                Cursor video_cursor = getContentResolver().query(
                		Uri.parse("content://media/external/video/media/"), 
                		null, "_data=?", new String[] { uriPath }, null);
                
                if (video_cursor != null) {
                	if(video_cursor.moveToFirst()){
                		String rowId = video_cursor.getString(
                				video_cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                		uri = Uri.parse("content://media/external/video/media/"+rowId);
                	}
                	video_cursor.close();
                }
            }
            
            Intent showDetailIntent = new Intent("com.motorola.gallery.action.SHOWDETAIL");
            showDetailIntent.setData(uri);
            showDetailIntent.setClassName("com.motorola.gallery", "com.motorola.gallery.ShowDetail");
            
            // Outside gallery mode the detail screen is asked to disable tag editing.
            if (mode != MODE_GALLERY) {
            	showDetailIntent.putExtra("DISABLE_TAG_EDIT", true);
            }
            
    		try {
    			startActivity(showDetailIntent);
            } catch (ActivityNotFoundException e) {
            	Log.d(TAG, "MovieView:onVideoInfo:activity not found", e);
            }
        }
    	
    };
    
    /**
     * true means the controller paused playback, so captions stop. false means it resumed, so
     * captions restart at the current position.
     */
    private PlayerUtils.OnPauseResumeListener mPauseResumeListener = new PlayerUtils.OnPauseResumeListener(){

		@Override
		public void onPauseResume(boolean action) {
			if(action){
				mCaptionPlayer.stop();
			}else{
				mCaptionPlayer.play(mVideoView.getCurrentPosition());
				}
			}  	
    };
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG, "MovieView:OnCreate");
        // Must run first: it resets every field, including mPositionWhenPaused to -1, before the
        // intent extras overwrite them.
        initVariables();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(0x08020000);
        // Captured once; see onConfigurationChanged for how later changes are treated.
        mCurrentOrientation = getResources().getConfiguration().orientation;
        setContentView(R.layout.movie_view);
        mLayout = (LinearLayout) findViewById(R.id.view_layout);
        // The video view is created in code and added to view_layout so that it fills the parent.
        // It is still used if the layout is missing, but it is never attached.
        mVideoView = new CustomVideoView(this);
        if(mLayout != null){
            mLayout.addView(mVideoView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mVideoView.setBackgroundColor(0);

        // Built up front so mDeleteDialog is non-null for the isShowing checks in onResume and
        // onConfigurationChanged.
        mDeleteDialog = createDeleteDialog();

        // Get the URL from the Intent
        mFinishOnCompletion =
            getIntent().getBooleanExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);

        mUri = getIntent().getData();
        boolean checkCurrentHdmiConnectionStatus = false;
        boolean startFromHDMIController = false;
        
        // No URI means nothing to play, so the activity finishes before any views or listeners are
        // wired.
        if (mUri == null) {
        	Log.d(TAG, "MovieView:OnCreate:uri is null");
        	finish();
            return;
        }else{
        	Log.i(TAG,"MovieView:OnCreate:Uri="+mUri.toString());
        }
        mode = MODE_CAMERA;
        
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
        	String s = bundle.getString("LaunchMode");
        	if("MediaGallery".equalsIgnoreCase(s)){
        		mode = MODE_GALLERY;
        		mPos = bundle.getString("Position");
        	}
        	
        	// for HDMI
        	startFromHDMIController = bundle.getBoolean("StartFromHDMIController");
        	// getInt returns 0 when the key is missing, so any launch with extras ends up with a
        	// recorded position of 0. That is enough for resumeVideo to act.
        	mPositionWhenPaused = bundle.getInt("PositionWhenPaused");
        	checkCurrentHdmiConnectionStatus = bundle.getBoolean("HdmiIsOn");
        	
        	mRentalContentOnHDMI = bundle.getBoolean("IsRentalContents");
        }
        

        // Must precede openCaptionFile, whose loading thread applies mDisplayCaption, mFontSize
        // and mLanguage.
        readCaptionSetting();
        
        String scheme = mUri.getScheme();
        // http and rtsp URIs count as progressive download. The progress indicator stays visible
        // until mPlayingChecker sees playback start.
        if("http".equalsIgnoreCase(scheme)||"rtsp".equalsIgnoreCase(scheme)){
            mode = MODE_PROGRESSIVE_DOWNLOAD;
            mProgressView = findViewById(R.id.progress_indicator);
            if(mProgressView != null){
            	mProgressView.setVisibility(View.VISIBLE);
            }
            mHandler.postDelayed(mPlayingChecker, 250);
        }
        
        // The listener is set before setVideoURI so onPrepared is not missed.
        mVideoView.setOnPreparedListener(this);

		mDvxLib = new DivxLib();
		DivxFileInfo divxFile_info = new DivxFileInfo();
		String pathForDivxCheck = getPath(mUri);

		// The path and code are reused by startVideoPlayback and not queried again. getPath
		// returns null when the content row or its _data column cannot be read.
		int isDivx = mDvxLib.GetDivxFileInfo(pathForDivxCheck, divxFile_info);
        // Rental DivX files get their URI only after the user confirms
		if ((pathForDivxCheck == null)||!(isDivx == 0 && divxFile_info.isRental == 1)){
			mVideoView.setVideoURI(mUri);
		}
        
        mController = new VideoViewController(this);
        mVideoView.setMediaController(mController);
        mVideoView.setVideoMode(mode);
        mVideoView.requestFocus();
        mController.setVideoInfoListener(mInfoListener);
        mVideoView.setExitListener(mExitListener);
        mController.setPauseResumeListener(mPauseResumeListener);      

        // The "HdmiIsOn" extra decides the initial HDMI mode and whether the seekbar starts
        // hidden.
        mVideoView.setHDMIMode(checkCurrentHdmiConnectionStatus);
        mController.setHideSeekbar(checkCurrentHdmiConnectionStatus);
        // Creates mCaptionPlayer, so it must run before setAppInstance below and before any
        // playback path calls mCaptionPlayer.
        openCaptionFile();
        
		mHDMIController = new HDMIController(this);
		mHDMIController.setAppInstance(mVideoView, mCaptionPlayer);

		// A hand-off from the HDMI activity skips the DivX dialogs and the bookmark prompt and
		// continues from the passed position, with captions in step.
		if(!startFromHDMIController) {
			startVideoPlayback(pathForDivxCheck, divxFile_info, isDivx);
		} else {
			mVideoView.seekTo(mPositionWhenPaused);
			mVideoView.play();
			mCaptionPlayer.play(mPositionWhenPaused);
		}
    }
    
    /**
     * Decides from the file-info code whether a DivX dialog must come before playback; the check
     * runs only when a path is known. Code 0 with isRental set shows the rental dialog. Code 3
     * shows a similar dialog whose OK only finishes. Codes 1, 2 and 5 show the not-activated
     * dialog, which finishes. With no dialog, the error listener is enabled and checkBookmark
     * starts playback. With a dialog, errors are left unreported until a button enables them.
     */
    private void startVideoPlayback(String pathForDivxCheck, DivxFileInfo divxFile_info, int isDivx) {
    	boolean show_err_dialog = false;
		if(pathForDivxCheck != null) {
			Log.d(TAG, pathForDivxCheck);
			DivxFileInfo divxFileinfo_dbcp = new DivxFileInfo();
    		// check digital protection
    		int dhcp_retCode = mDvxLib.isDigitalProtected(pathForDivxCheck, divxFileinfo_dbcp);
    		if(isDivx == 0 ){
    			if(divxFile_info.isRental == 1) {
    				show_err_dialog = true;
			    	mIsRentalDivxContent = true;
			    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.divx_noti);
					// The Korean message puts the limit before the count with no spaces; other
					// locales put the count first. With useCount 2 and useLimit 5, line two reads
					// "5" + info2 + " 2" + info3 in Korean and "2 " + info2 + " 5 " + info3
					// otherwise.
					if(Locale.getDefault().equals(Locale.KOREA)) {
						builder.setMessage(getString(R.string.divx_rental_info1) 
								+ "\n" + String.valueOf(divxFile_info.useLimit) + getString(R.string.divx_rental_info2) 
								+ " " + String.valueOf(divxFile_info.useCount) + getString(R.string.divx_rental_info3)
								+ "\n" + getString(R.string.divx_rental_info4));
					} else {
						builder.setMessage(getString(R.string.divx_rental_info1) 
								+ "\n" + String.valueOf(divxFile_info.useCount) + " " + getString(R.string.divx_rental_info2) 
								+ " " + String.valueOf(divxFile_info.useLimit) + " " + getString(R.string.divx_rental_info3)
								+ "\n" + getString(R.string.divx_rental_info4));
					}						
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
								finish();
						}
					});						
					builder.setPositiveButton(R.string.divx_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
								// mDivxProtectionContent is set just after show() below, before
								// any click can arrive. Protected content therefore plays here
								// directly, and unprotected rental content first asks about TV
								// output.
								if(mDivxProtectionContent == true)
								{
									mVideoView.setErrorListener(true);
									mVideoView.setVideoURI(mUri);
									checkBookmark();
								}
								else{
									rental_hdmi_alert();
								}
						}
					});
					builder.setNegativeButton(R.string.divx_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
								finish();
						}
					});
					builder.show();
            	}
    			// Only code-0 files reach this check, and it runs whether or not the file is a
    			// rental.
    			if (dhcp_retCode == 0 && divxFileinfo_dbcp.digitprotect == 1) {
    				mDivxProtectionContent = true;
    			}

    		}
    		else if(isDivx == 3){
    			show_err_dialog = true;
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle(R.string.divx_noti);
        		if(Locale.getDefault().equals(Locale.KOREA)) {
        			builder.setMessage(getString(R.string.divx_rental_info1) 
        					+ "\n" + String.valueOf(divxFile_info.useLimit) + getString(R.string.divx_rental_info2) 
        					+ " " + String.valueOf(divxFile_info.useCount) + getString(R.string.divx_rental_info3) 
        					+ "\n" + getString(R.string.divx_rental_info5));
        		} else {
        			builder.setMessage(getString(R.string.divx_rental_info1)
                    + "\n" + String.valueOf(divxFile_info.useCount) + " " + getString(R.string.divx_rental_info2) 
        					+ " " + String.valueOf(divxFile_info.useLimit) + " " + getString(R.string.divx_rental_info3) 
        					+ "\n" + getString(R.string.divx_rental_info5));
        		}						
        		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        			public void onCancel(DialogInterface arg0) {
                   			finish();
        			}
        		});							
        		builder.setPositiveButton(R.string.divx_ok, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface arg0, int arg1) {
                  		finish();
        			}
        		});
        		builder.show();
            }
    		else if(isDivx == 1 || isDivx == 5 || isDivx == 2){
    			show_err_dialog = true;
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle(R.string.divx_noti);
        		builder.setMessage(getString(R.string.divx_is_not_activated));
        		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        			public void onCancel(DialogInterface arg0) {
        					finish();
        			}
        		});							
        		builder.setPositiveButton(R.string.divx_ok, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface arg0, int arg1) {
        					finish();
        			}
        		});
        		builder.show();
            }
		}
		
		
		// Any dialog leaves playback to that dialog's buttons. Otherwise playback starts now,
		// through the bookmark check.
		if(!show_err_dialog) {
			mVideoView.setErrorListener(true);
			checkBookmark();
		} else {
			mVideoView.setErrorListener(false);
		}
    }
    
    /**
     * Asks whether rental content should go to the TV. Yes hands it to the HDMI controller and
     * marks mIsRentalDivxContent_hdmi. No plays on the device exactly like the protected-content
     * path. Cancelling finishes.
     */
    private void rental_hdmi_alert() {
        AlertDialog.Builder builder_hdmi_popup = new AlertDialog.Builder(this);
		builder_hdmi_popup.setTitle(R.string.divx_noti);
		builder_hdmi_popup.setMessage(getString(R.string.divx_rental_hdmi_popup));
		builder_hdmi_popup.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
					finish();
			}
	     });							
	     builder_hdmi_popup.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface arg0, int arg1) {
				 displayOnTv_rental_content();
			 }
		 });
		 builder_hdmi_popup.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface arg0, int arg1) {
			        	mVideoView.setErrorListener(true);
			 			mVideoView.setVideoURI(mUri);
			 			checkBookmark();
			 }
		 });
		 builder_hdmi_popup.show();
    }

    /**
     * Offers to resume when getBookmark returns a position, and plays straight away otherwise.
     * mHasBookmark holds back the controller and captions in onPrepared until a button is chosen.
     * Resume seeks to the bookmark and starts captions there; Restart plays without seeking and
     * starts captions at 0. Cancelling the dialog finishes the activity. Every path that starts
     * playback also shows the lock_screen toast.
     */
    private void checkBookmark() {
    	Integer bookmark = getBookmark();
		if (bookmark != null) {
			mHasBookmark = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.resume_playing_title);
            builder.setMessage(String.format(getString(R.string.resume_playing_message), MenuHelper.formatDuration(this, bookmark)));
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                    finish();
                }
            });
            builder.setPositiveButton(R.string.resume_playing_resume, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                	mHasBookmark = false;
                    mVideoView.seekTo(bookmark);
                	mVideoView.play();
                	mCaptionPlayer.play(bookmark);
                	//display toast
                	Toast.makeText(MovieView.this, getString(R.string.lock_screen), Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton(R.string.resume_playing_restart, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                	mHasBookmark = false;
                	mVideoView.play();
                	mCaptionPlayer.play(0);
                	//display toast
                	Toast.makeText(MovieView.this, getString(R.string.lock_screen), Toast.LENGTH_SHORT).show();
                }
            });
            builder.show();
    		
    	} else {
    		mVideoView.play();
    		//display toast
        	Toast.makeText(MovieView.this, getString(R.string.lock_screen), Toast.LENGTH_SHORT).show();
    	}
    }
    /**
     * Reads one value from the hdmi_status provider by row name. Returns "" when the provider
     * gives no cursor or no row, and callers treat that empty string as unset.
     */
    private String getSubtitleSettings(String field) {
    	String value = "";
        Cursor c = getContentResolver().query(
                Uri.parse("content://com.motorola.provider.hdmi_status/hdmi_status"), 
                null, "name='" + field +"'", null, null);
        
        if (c != null) {
        	if(c.moveToFirst()) {
        		value = c.getString(c.getColumnIndexOrThrow("value"));
        	}
        	c.close();
        }
        return value;
    	
    }
    
    /**
     * Starts from the defaults and overrides each setting only when its row has a value.
     * Boolean.valueOf gives true only for "true" in any case, so "1" turns captions off.
     */
    private void readCaptionSetting() {
    	// default value setting
    	mDisplayCaption = true;
    	mFontSize = DEFAULT_FONT_SIZE;
    	mLanguage = DEFAULT_LANGUAGE;
    	
    	String value = getSubtitleSettings("display");
    	if (value.length() != 0) {
    		mDisplayCaption = Boolean.valueOf(value);
    	}
    	
    	value = getSubtitleSettings("fontsize");
    	if (value.length() != 0) {
    		mFontSize = Integer.valueOf(value);
    	}
    	
    	value = getSubtitleSettings("language");
    	if (value.length() != 0) {
    		mLanguage = value;
    	}
    }

    /**
     * Bookmarks are read and written only for content URIs under the MediaStore authority; file,
     * http and rtsp URIs never get one.
     */
    private static boolean uriSupportsBookmarks(Uri uri) {
        if (uri == null) {
            return false;
        }
        
        String scheme = uri.getScheme();
        String auth = uri.getAuthority();
        
        // Only support "content://media/..."
        return "content".equalsIgnoreCase(scheme) &&
                MediaStore.AUTHORITY.equalsIgnoreCase(auth);
    }

    /**
     * Returns the stored bookmark in milliseconds, or null when there is no row, no cursor or an
     * SQLite error, or when the position is not worth resuming.
     */
    private Integer getBookmark() {
        if (!uriSupportsBookmarks(mUri)) {
            return null;
        }

        String[] projection = new String[] {
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.BOOKMARK
        };

        int duration, bookmark;

        try {
            Cursor c = getContentResolver().query(mUri, projection, null, null, null);
            if (c == null) return null;
            try {
                if (!c.moveToFirst()) {
                    return null;
                }

                // getCursorInteger turns null or malformed values into 0, so a missing bookmark
                // becomes 0 and is rejected by the two-minute rule below.
                duration = getCursorInteger(c, 0);
                bookmark = getCursorInteger(c, 1);
            } finally {
                c.close();
            }
        } catch (SQLiteException ex) {
        	Log.w(TAG, "SQLiteException");
            return null;
        }

        // No bookmark if it is within the first two minutes, the video is
        // shorter than five minutes, or it is within the last minute
        if (bookmark < 2 * 60 * 1000.0f || duration < 5 * 60 * 1000.0f ||
                bookmark > duration - 60 * 1000.0f) {
            // Example with duration 600000: bookmark 90000 is under 120000, so null; 300000 is
            // returned; 550000 is above 540000, so null. Any duration under 300000 always gives
            // null.
            return null;
        }

        return bookmark;
    }

    /**
     * Maps unreadable values to 0 instead of letting the exception reach getBookmark.
     */
    private int getCursorInteger(Cursor c, int columnIndex) {
        try {
            return c.getInt(columnIndex);

        // Exception thrown if value is null, or is an invalid format
        } catch (SQLiteException ex) {
            return 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Saves the position as a string into the MediaStore bookmark column. pauseVideo calls it on
     * every pause, even at position 0. Permission, SQLite and unsupported-operation errors are
     * only logged, so pausing always continues.
     */
    private void setBookmark(int millis) {
        if (!uriSupportsBookmarks(mUri)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.VideoColumns.BOOKMARK, Integer.toString(millis));
        try {
            getContentResolver().update(mUri, values, null, null);
        } catch (SecurityException ex) {
        	Log.w(TAG, "SecurityException");
        } catch (SQLiteException ex) {
        	Log.w(TAG, "SQLiteException");
        } catch (UnsupportedOperationException ex) {
        	Log.w(TAG, "UnsupportedOperationException");
        }
    }

    /**
     * Stores the MediaPlayer for isActualSizeDisabled and marks playback as prepared, which
     * unblocks keys, menus and prev/next exits. A progressive download reporting duration -1
     * switches to live-streaming mode. Captions start here only if the background load already
     * finished; otherwise CAPTION_LOADED starts them.
     */
    public void onPrepared(MediaPlayer mp) 
    {
    	Log.d(TAG, "MovieView:onPrepared");
    	mMediaPlayer = mp;
    	mIsPreparedStatus = true;
    	mPauseBeforePrepare = false;
		if (MODE_PROGRESSIVE_DOWNLOAD == mode) {
			mDuration = mp.getDuration();
			Log.i(TAG, "duration is"+mDuration);
			if (mDuration == -1) {
				Log.i(TAG, "live streaming case");
				mode = MODE_LIVE_STREAMING;
				mVideoView.setVideoMode(mode);
			}
		}

        // The controller is shown when a position was recorded but playback was not running, so a
        // paused video comes back with its controls visible.
        if (!mWasPlayingWhenPaused && mPositionWhenPaused >= 0 && mController != null) {
	      	Log.i(TAG, "getFocus and paused");
	       	// to show controller when video is preloaded
	       	if (!mHasBookmark) {
	       		mController.show();
	       	}
		}
        
        if (!mHasBookmark && mCaptionPlayer.isCaptionLoaded()) {
        	mCaptionPlayer.play(mVideoView.getCurrentPosition());
        }
    }

    
    //for hidden menu: set between "on" or "off" for video playback check
    private boolean getVideoPlaybackValueForHiddenMenu() {
    	// True only when the settings row's value is exactly "1". onPause then skips pauseVideo,
    	// so playback is not stopped.
    	boolean isPlaybackOn = false;
    	String value = null;
    	Cursor cursor = getContentResolver().query(
    			Uri.parse("content://com.motorola.android.providers.settings/settings"), 
    			null, "name='hw_test_menu_video_playback'", null, null);
        
    	if (cursor != null) {			
    		if (cursor.moveToFirst()) {
    			value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
    			if (value != null && value.length() != 0 && value.equals("1")) {
    				isPlaybackOn = true;
    			}
    		}
    		cursor.close();
    	}
        
        return isPlaybackOn;
	}

    /**
     * Compares the text after the last '.' of the top task's flattened component name. Example:
     * "a.b/a.b.InCallScreen" gives "InCallScreen", so only the class name matters, not the
     * package.
     */
    private boolean checkCurrentActivity(String activityName) {
        ActivityManager atManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = atManager.getRunningTasks(1);
        if (tasks != null) {
            String topActivity = tasks.get(0).topActivity.flattenToString();
            if (topActivity.substring(topActivity.lastIndexOf('.')+1).equals(activityName)) {
            	Log.d(TAG, "Current Activity is " + activityName);
            	return true;
            }
        }
        return false;
    }
    
    /**
     * onPause undoes what onResume registered. Unless a hand-off to the HDMI activity is under
     * way, the HDMI display and detection are switched off and the saved connection status becomes
     * false. Clearing mMediaPlayer and mIsPreparedStatus blocks keys and menus until the next
     * onPrepared.
     */
    @Override 
    public void onPause()
    { 
    	Log.d(TAG, "MovieView:onPause");
    	// The BUTTON_UN_LOCK broadcast goes out even while mIsScreenLock stays true; onResume
    	// re-broadcasts the lock.
    	sendBroadcast(new Intent(BUTTON_UN_LOCK));
        if(!getVideoPlaybackValueForHiddenMenu()){
            pauseVideo();
        } 
        if (mMediaUriReceiver != null && mCommonReceiver != null) {
        	unregisterReceiver(mMediaUriReceiver);
        	unregisterReceiver(mCommonReceiver);
        }
        
        // for HDMI:
        if (mHDMIController != null) {
        	mVideoView.setHDMIMode(false);
        	mController.setHideSeekbar(false);
        	mHDMIController.unregisterHDMIReceiver();
        	if(!mStartHdmiController) {
        		mHDMIController.hideProgressDialog();
        		mHDMIController.hideCallSettingDialog();
            	if(mHDMIController.isHDMIDisplayed()) {
                	mHDMIController.setDisplay(false);
                }
            	
            	if(mHDMIController.isHDMIDetected()) {
                	mHDMIController.setDetection(false);
                }
            	mHDMIController.saveConnectionStatus(false);
        	}
        }
        mMediaPlayer = null;
        mIsPreparedStatus = false;
    	super.onPause();
    }


    /**
     * Saves position and playing state, writes the bookmark, then stops playback so resumeVideo
     * must reload the URI. If preparation has not finished (and no error exit), it sleeps 300 ms
     * on the calling thread and sets mPauseBeforePrepare so a later resume still plays. An
     * interrupt during that sleep returns without saving anything.
     */
    public void pauseVideo()
    {
    	if(mOrientationChanged || mVideoPaused){
    		return;
    	}
    	if (!mIsPreparedStatus && !mErrorExit) {
    		Log.d(TAG,"not prepared, wait 300ms");
    		try {
    			mPauseBeforePrepare = true;
    			Thread.sleep(300);
    		} catch (InterruptedException e){
    			return;
    		}	
    	}
    	if(mVideoView != null){
    		mResumeCheckHandler.removeCallbacks(mResumeCheckRunnable);
    		mCaptionPlayer.stop();
    		
    		// store the position and playing state before the incall screen is active
    		if (!mPauseByIncall) {
    			setBookmark(mVideoView.getCurrentPosition());
	            mPositionWhenPaused = mVideoView.getCurrentPosition();
	    		mWasPlayingWhenPaused = mVideoView.isPlaying();
    		} else {
    			mPauseByIncall = false;
    		}
    		
    		if(!mExitFlag){
    			mVideoView.stopPlayback();
    		}
    		if(mController != null){
    			mController.hide();
    		}
    		// When finishing, the view is hidden and queued size checks are dropped so nothing
    		// re-lays it out.
    		if (isFinishing()) {
    			mHandler.removeCallbacksAndMessages(null);
    			mVideoView.setVisibility(View.GONE);
    			mVideoView.requestLayout();
    		}
    	}
    	// Recorded after stopping, so onResume knows to wait one second before resuming.
    	mPauseByIncall = checkCurrentActivity("InCallScreen");
    	mVideoPaused = true;
    }
    
    /**
     * A different orientation from launch freezes pause/resume and hides the controller of a
     * paused video. Returning to the launch orientation clears the freeze and resumes, but only if
     * nothing is playing, the delete dialog is closed and this activity is on top.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);	
    	
    	if (mCurrentOrientation != newConfig.orientation) {
    		mOrientationChanged = true;
    		if(!mVideoView.isPlaying()){
    			mController.hide();
    		}
    	}else{
    		mOrientationChanged = false;
    		if(!mVideoView.isPlaying() && !mDeleteDialog.isShowing() && checkCurrentActivity("MovieView")){
    			resumeVideo();
    		}
    	}
    	Log.d(TAG, "MovieView:onConfigurationChanged:"+newConfig.orientation);
    }
    
    /**
     * Re-reads the subtitle settings, which may have changed while away, and reasserts the lock
     * broadcast. It registers the receivers that onPause removed, re-registers HDMI, and then
     * resumes, delayed by one second after an in-call pause.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "MovieView:onResume");

        readCaptionSetting();
        mCaptionPlayer.setCaptionSettings(mDisplayCaption, mFontSize, mLanguage);

        if (mIsScreenLock) {
        	mController.setHideSeekbar(mIsScreenLock);
        	sendBroadcast(new Intent(BUTTON_LOCK));
        }
        registerVideoReceiver();
        
        // for HDMI
    	if(mHDMIController != null) {
    		mHDMIController.registerHDMIReceiver();
    		mHDMIController.sendAllStatus();
    	}
    	
        if(!mDeleteDialog.isShowing()){
        	if(mPauseByIncall){
        		mResumeCheckHandler.postDelayed(mResumeCheckRunnable, 1000);
        	}else{
        		resumeVideo();
        	}
        }
        super.onResume();
    }

    /**
     * Reloads the URI and seeks back to the saved position, then plays if it was playing or was
     * paused before preparation. Nothing happens while the orientation differs or when no position
     * was recorded (-1). Example: paused at 42000 ms while playing, so setVideoURI, seekTo(42000),
     * play, and captions from 42000.
     */
    public void resumeVideo()
    {
        if (!mOrientationChanged) {	        
			if (mPositionWhenPaused >= 0 && mVideoView != null) {			
		        // In actual-size mode a size check is queued so the actual bounds are restored
		        // after the new layout.
		        if(!mIsFitToScreen){
					mHandler.sendEmptyMessageDelayed(CHECK_VIDEO_SIZE, CHECK_MSG_DELAY_TIME);
				}	
		        if(!mIsRentalDivxContent){
		        	Log.d(TAG, "MovieView:resumeVideo mIsRentalDivxContent == false");
		        	mVideoView.setVideoURI(mUri);
		    		mVideoView.seekTo(mPositionWhenPaused);
		        }
				else{
					// Rental content is never reloaded here. If it was sent to the TV, the
					// activity finishes instead.
					if(mIsRentalDivxContent_hdmi){
						
						finish();
						return;
					}	
		        }
				if (mWasPlayingWhenPaused || mPauseBeforePrepare) {
					Log.d(TAG, "onResume, start video");
					mVideoView.play();
					mCaptionPlayer.play(mPositionWhenPaused);
				}
				mVideoPaused = false;
			}
        }
    }
    
  
    
    /**
     * While HDMI output is on, touches go to the HDMI controller once prepared and are swallowed
     * before that. A screen lock swallows all touches. Touches no child handled hide the caption
     * sync controller and go to the video view if it has focus. The event is otherwise always
     * reported as handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
    	if (HDMIIsOn()) {
    		if (mIsPreparedStatus) {
    			return mHDMIController.dispatchTouchEvent(ev);
    		}
    		return true;
    	}
    	if (mIsScreenLock) {
    		return true;
    	}
        boolean handled = super.dispatchTouchEvent(ev);
        if(!handled){	
        	if (mCaptionPlayer != null) {
        		mCaptionPlayer.hideSyncController();
        	}
			if (mVideoView != null && mVideoView.isFocused()){
				return mVideoView.dispatchTouchEvent(ev);
			}
        }
        return true;
    }
    
    /**
     * Swallows menu and volume keys until prepared. The camera key toggles the screen lock on its
     * first down event only (no repeats or up events) unless HDMI output is on. Menu, home and
     * back are swallowed while locked; everything else goes through normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
		boolean handled = false;
    	if (((event.getKeyCode() == KeyEvent.KEYCODE_MENU)||
    		 (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)||
    		 (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP))&& !mIsPreparedStatus) {
            handled = true;
        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) && !HDMIIsOn()) {
    		if (event.getAction()==KeyEvent.ACTION_DOWN && event.getRepeatCount()==0) {
    			sendBroadcast(new Intent(SCREEN_LOCK));
    		}
    		handled = true;
    	} else if (mIsScreenLock && ((event.getKeyCode() == KeyEvent.KEYCODE_MENU)||
    			(event.getKeyCode() == KeyEvent.KEYCODE_HOME)||
    			(event.getKeyCode() == KeyEvent.KEYCODE_BACK))) {
    		handled = true;
    	}else{
            handled = super.dispatchKeyEvent(event);
    	}
    	return handled;
    }

    /**
     * Returning true without starting a search makes the search key do nothing here.
     */
    @Override
    public boolean onSearchRequested() 
    {
    	return true;
    }
    
    private void registerVideoReceiver() {
    	if (mMediaUriReceiver != null) {
    		IntentFilter intentFilter = new IntentFilter();
    		intentFilter.addAction(RECEIVE_MEDIA_URI);
    		
    		// only receive video types
    		try {
    			intentFilter.addDataType("video/*");
    		} catch (IntentFilter.MalformedMimeTypeException e) {
    			e.printStackTrace();
    		}
    		
    		registerReceiver(mMediaUriReceiver, intentFilter);
    	}
    	
    	if (mCommonReceiver != null) {
    		IntentFilter intentFilter = new IntentFilter();
    		intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    		intentFilter.addAction(Intent.ACTION_DOCK_EVENT);
    		intentFilter.addAction(SCREEN_LOCK);
    		intentFilter.addAction(CAPTION_LOADED);
    		registerReceiver(mCommonReceiver, intentFilter);
    	}
    }
    
    /**
     * Asks other components to find the next or previous media item relative to the current URI;
     * nextMedia fills the NEXT_MEDIA extra.
     */
    public void sendFindMediaUriIntent(boolean nextMedia) {
    	Intent intent = new Intent(FIND_MEDIA_URI);
		intent.setData(mUri);
		intent.putExtra("NEXT_MEDIA", nextMedia);
		sendBroadcast(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuHelper.onCreateOptionsMenu(this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	Log.d(TAG, "onPrepareOptionsMenu");
    	MenuHelper.onPrepareOptionsMenu(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// To prevent menu items from being selected when video is not ready
    	if (!mIsPreparedStatus) {
    		// Menu selections are consumed and ignored until onPrepared has run.
    		return true;
    	}
        if (MenuHelper.onOptionsItemSelected(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public int getLaunchMode(){
    	Log.d(TAG,"MovieView:getLaunchMode");
    	return mode;
    }
    
    public Uri getUri(){
    	Log.d(TAG,"MovieView:getUri");
    	return mUri;
    }

    /**
     * Resets every field to its "nothing yet" value; onCreate relies on mPositionWhenPaused -1,
     * mode -1 and mIsFitToScreen true as starting points.
     */
    private void initVariables() {
    	mVideoView = null;
    	mProgressView = null;
        mController = null;
        mCaptionPlayer = null;
        mHDMIController = null;
        mFinishOnCompletion = true;
        mUri = null;
        mPositionWhenPaused = -1;
        mWasPlayingWhenPaused = false;
        mPauseBeforePrepare = false;
        mode = -1;
        mLayout = null;
        mIsFitToScreen = true;
        mVideoWidth = 0; 
        mVideoHeight = 0;
        mDisplayWidth = 0; 
        mDisplayHeight = 0;
        mDefaultLeft = 0; 
        mDefaultTop = 0;
        mDefaultRight = 0;
        mDefaultBottom = 0;
        mActualLeft = 0;
        mActualTop = 0;
        mActualRight = 0;
        mActualBottom = 0;
        mDuration = 0;
        mMediaPlayer = null;
        mErrorExit = false;
        mPos = "";
        mExitFlag = false;
        mIsPreparedStatus = false;
        mFontSize = -1;
        mLanguage = "";
        mDisplayCaption = false;
        mStartHdmiController = false;
        mHasBookmark = false;
        mOrientationChanged = false;
        mIsScreenLock = false;
        mPauseByIncall = false;
    	
        mVideoPaused = false;
        
        mDeleteDialog = null;
        mDvxLib = null;
        mIsRentalDivxContent = false;
        mDivxProtectionContent = false;
        mIsRentalDivxContent_hdmi = false;
        
        mRentalContentOnHDMI = false;
    }
    
    
    public boolean isFitToScreen(){
    	Log.d(TAG,"MovieView:isFitToScreen");
    	return mIsFitToScreen;
    }  
    
    /**
     * Returns false, allowing actual size, only when the video is strictly smaller than the
     * display in both dimensions. The display size is read once and swapped so width is the larger
     * side; the video size comes from the stored MediaPlayer. Example: display 480x854 becomes
     * 854x480; a 320x240 video gives false and an 854x480 video gives true. With no MediaPlayer
     * and no cached size, the result is true.
     */
    public boolean isActualSizeDisabled(){
    	Log.d(TAG,"isActualSizeDisabled");
    	if(mDisplayWidth == 0 || mDisplayHeight ==0){
    		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    		Display display = wm.getDefaultDisplay();
    		mDisplayWidth = display.getWidth();
    		mDisplayHeight = display.getHeight();
    		if(mDisplayWidth <mDisplayHeight){
    			int tmp = mDisplayWidth;
    			mDisplayWidth = mDisplayHeight;
    			mDisplayHeight = tmp;
    		}
    		Log.i(TAG, "display width=" + mDisplayWidth);
    		Log.i(TAG, "display height=" + mDisplayHeight);
    	}
    	if ((mVideoWidth == 0 || mVideoHeight == 0) && mMediaPlayer != null) {
    		try {
    			mVideoWidth = mMediaPlayer.getVideoWidth();
    			mVideoHeight = mMediaPlayer.getVideoHeight();
    		} catch (IllegalStateException e) {
    			Log.i(TAG, "IllegalStateException");
    		}
    	}
    	Log.i(TAG,"videoWidth is "+mVideoWidth);
    	Log.i(TAG,"videoHeight is "+mVideoHeight);
    	if(mVideoWidth != 0 && mVideoHeight != 0 && mVideoWidth < mDisplayWidth && mVideoHeight < mDisplayHeight){
    		return false;
    	}else{
    		Log.d(TAG, "disable actual size menu");
            return true;
    	}
    }
    /**
     * Toggles between the default layout and the video's native size centred on the display. It
     * uses the display and video sizes cached by isActualSizeDisabled, which must have run first;
     * if they are still 0 the actual bounds collapse to an empty rectangle at 0,0. Either way a
     * paused video is started so the new size shows, and the controller is shown.
     */
    public void switchDisplaySize(){
    	Log.d(TAG,"MovieView:switchDisplaySize");
    	if(mVideoView == null || mController == null){
    		return;
    	}
    	if(mIsFitToScreen){
    		mDefaultLeft = mVideoView.getLeft();
    		mDefaultTop = mVideoView.getTop();
    		mDefaultRight = mVideoView.getRight();
    		mDefaultBottom = mVideoView.getBottom();
    		Log.i(TAG,"MovieView:switchDisplaySize:left="+mDefaultLeft+",top="+mDefaultTop+",right="+mDefaultRight+",bottom="+mDefaultBottom);
    		
    		// Integer division centres the video. Example: display 854x480 with video 320x240
    		// gives left 267, top 120, right 587, bottom 360; a 321-wide video gives left 267,
    		// right 588.
    		mActualLeft = (mDisplayWidth/2 -mVideoWidth/2);
    		mActualTop = (mDisplayHeight/2 -mVideoHeight/2);
    		mActualRight = mActualLeft +mVideoWidth;
    		mActualBottom = mActualTop + mVideoHeight;
    		Log.i(TAG,"MovieView:switchDisplaySize:left="+mActualLeft+",top="+mActualTop+",right="+mActualRight+",bottom="+mActualBottom);
    		
    		// If the video is paused, resume it so that the changed size
    		// is applied.
    		mVideoView.layout(mActualLeft, mActualTop, mActualRight, mActualBottom);
    		if(!mVideoView.isPlaying()){
    			mVideoView.play();
    			mCaptionPlayer.play(mVideoView.getCurrentPosition());
    		}
    		mController.show();
    		mIsFitToScreen = false;
    	}else{
    		mVideoView.layout(mDefaultLeft, mDefaultTop, mDefaultRight, mDefaultBottom);
    		// Similar with fit to screen, here if the video is paused then
    		// resume it so that the default size is applied.
    		if(!mVideoView.isPlaying()){
    			mVideoView.play();
    			mCaptionPlayer.play(mVideoView.getCurrentPosition());
    		}
    		mController.show();
    		mIsFitToScreen = true;
    	}
    }
    
    
    //Below is for delete function
    private AlertDialog createDeleteDialog() {
    	// Confirming stops playback and captions, deletes the item through MenuHelper, returns
    	// DELETE_VIDEO and finishes. Cancel dismisses and resumes. The key listener also dismisses
    	// and resumes on the back key, then still passes the key to the dialog's own onKeyDown.
    	return new AlertDialog.Builder(this)
    	  .setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle(R.string.Delete_title)
          .setMessage(R.string.confirm_delete_1_video)
          .setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                  	if (mVideoView != null && mCaptionPlayer != null) {
                  		mVideoView.stopPlayback();
                  		mCaptionPlayer.stop();
                  	}
                  	MenuHelper.deleteItem(MovieView.this, mUri);
               	    setResult(MenuHelper.DELETE_VIDEO);
                    finish();
                }
          })
          .setNegativeButton(android.R.string.cancel,
                  new DialogInterface.OnClickListener() { 
                      public void onClick(DialogInterface dialog, int which) {
                      	((AlertDialog)dialog).dismiss();
                      	resumeVideo();
                      }
                  })
          	.setOnKeyListener(new DialogInterface.OnKeyListener() {
                      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                      	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                      		((AlertDialog)dialog).dismiss();
                      		resumeVideo();
                      	}
                      	return ((AlertDialog)dialog).onKeyDown(keyCode, event);
                      }
                  })
          .create();
    }

    /**
     * Pausing first saves the position, so cancelling the dialog can resume from the same point.
     */
    public void handleDeleteVideo(){
    	pauseVideo();
    	mDeleteDialog.show();
    }

    /**
     * Creates the caption player bound to the video view and looks for a caption file, by path for
     * /sdcard/ URIs or from a query cursor otherwise. Loading and applying the settings happen on
     * a background thread, and the CAPTION_LOADED broadcast that follows lets the receiver start
     * captions on the UI thread. No thread is started when no file is found.
     */
    private void openCaptionFile() {
        mCaptionPlayer = new CaptionPlayer(this, mVideoView);
        mVideoView.setCaptionPlayer(mCaptionPlayer);
        
        File captionFile;
        if (mUri.getPath().startsWith("/sdcard/")) {
        	captionFile = mCaptionPlayer.getCaptionFile(mUri.getPath());
        } else {
        	captionFile = mCaptionPlayer.getCaptionFile(getContentResolver().query(
        			mUri, null, null, null, null));
        }
        
        if (captionFile != null) {
        	final File file = captionFile;
        	Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					mCaptionPlayer.setCaptionFile(file);
					mCaptionPlayer.setCaptionSettings(mDisplayCaption, mFontSize, mLanguage);
			        sendBroadcast(new Intent(CAPTION_LOADED));
				}
			});
        	thread.start();
        }
    }
    
    /**
     * Captions count as displayable only when enabled in settings and a caption file is present.
     */
    public boolean displayCaption() {
    	return mDisplayCaption && mCaptionPlayer.hasCaptionFile();
    }
    
    /**
     * HDMI counts as on only when the output is both detected and displayed.
     */
    public boolean HDMIIsOn() {
        if(mHDMIController != null && mHDMIController.isHDMIDetected() && mHDMIController.isHDMIDisplayed()) {
    	    return true;
        }
        return false;
    }
    
    public boolean isDivXProtectionContent() {
    	return (mDivxProtectionContent || mIsRentalDivxContent);
    }
    
    // Shows rental content on the TV over HDMI after the alert dialog
    public void displayOnTv_rental_content() {
    	// The flag makes the next resumeVideo finish the activity instead of playing on the
    	// device.
    	mIsRentalDivxContent_hdmi = true;
    	mHDMIController.connectToTV();
    }
    /**
     * Pausing first saves the position, which getVideoPlayerIntent falls back to when the stopped
     * view reports 0.
     */
    public void displayOnTv() {   
    	pauseVideo();
    	mHDMIController.connectToTV();
    }
    
    public void subtitleSync() {
    	mCaptionPlayer.displaySyncController();
    }
    
    public int getCurrentMode(){
    	return mode;
    }
    
    /**
     * Reports the "IsRentalContents" launch extra, not mIsRentalDivxContent.
     */
    public boolean isRentalDivxContent() {
    	return mRentalContentOnHDMI;
    }
    
    /**
     * Fills the extras that onCreate reads on the next launch (HdmiIsOn, PositionWhenPaused,
     * IsRentalContents), plus the gallery position, caption settings and mode.
     */
    private Intent makeVideoPlayerIntentData(Intent intent, int pos) {
		intent.putExtra("HdmiIsOn", mHDMIController.isHDMIDisplayed());
		intent.putExtra("Position", mPos);
    	intent.putExtra("FontSize", mFontSize);
    	intent.putExtra("Language", mLanguage);
    	intent.putExtra("DisplaySubtitle", mDisplayCaption);
    	intent.putExtra("PositionWhenPaused", pos);
		intent.putExtra("mode", mode);
		intent.putExtra("IsRentalContents", mIsRentalDivxContent);
		return intent;
    }
    
    /**
     * Builds the intent for the HDMI activity and sets mStartHdmiController so onPause leaves HDMI
     * state alone during the hand-off. A new media URI starts at 0. Otherwise the current position
     * is sent, or the saved pause position when the view reports 0.
     */
    public Intent getVideoPlayerIntent(Uri uri, boolean PlayMediaUri) {
    	mStartHdmiController = true;
    	int pos = 0;
    	if(!PlayMediaUri) {
    		pos = mVideoView.getCurrentPosition();
    		if(pos == 0) {
    			pos = mPositionWhenPaused;
    		}
    	}
		Intent intent = new Intent(this, HDMIControllerImageActivity.class);
		intent.setData(uri);
		intent.putExtra("PlayMediaUri", PlayMediaUri);
		return makeVideoPlayerIntentData(intent, pos);
    }
    
	/**
	 * True only when the provider's "headset" row holds exactly "plugged"; no cursor or no row
	 * means unplugged.
	 */
	private boolean isHeadsetPlugged() {
		boolean headsetPlugged = false;
		Uri destination = Uri.parse("content://com.motorola.provider.hdmi_status/hdmi_status");
		String content = "name='headset'";
        Cursor c = getContentResolver().query(destination, null, content, null, null);
        if (c != null) {
        	if(c.moveToFirst()) {
        		if (c.getString(c.getColumnIndexOrThrow("value")).equals("plugged")) {
        			headsetPlugged = true;
        		}
        	}
        	c.close();
        }
        return headsetPlugged;
	}

	/**
	 * /sdcard/ URIs use their path directly. Other URIs use the _data column of their first row,
	 * for example the file path stored for a MediaStore video. Returns null when no cursor or row
	 * comes back.
	 */
	private String getPath(Uri uri) {
		String path = null;
		if (uri.getPath().startsWith("/sdcard/")) {
			path = uri.getPath();
		} else {
	        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
	        if (cursor != null) {
	        	if (cursor.moveToFirst()) {
	        		path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
	        	}
	        	cursor.close();
	        }
		}
        return path;
    }

}
