/*
 * Wraps the platform VideoView with a transport controller, a caption player and an exit listener,
 * and turns key presses, touches and player errors into seeks, pause or resume, and exit codes.
 * setMediaController must come before setVideoMode, because the mode is only stored once a
 * controller exists; it also builds the key and gesture helpers that the controller and this view
 * share. Touches pass through dispatchTouchEvent, which either schedules a delayed controller show
 * or, after a horizontal drag, feeds the gesture detector, whose scroll goes to the gesture
 * helper. Stop, completion, errors and gallery next or previous all end by calling the exit
 * listener with a matching code.
 */
package com.motorola.videoplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.motorola.videoplayer.caption.CaptionPlayer;

/**
 * VideoView with Controller and Caption player
 * 
 * 
 */
public class CustomVideoView extends VideoView implements GestureDetector.OnGestureListener,
        PlayerUtils.Defs {
    private static final String TAG = "com.motorola.android.videoplayer";
    
    /**
     * Seek steps in milliseconds: rewind moves back 5000 and forward moves ahead 15000 from the
     * current position.
     */
    public static final int REWIND_RULE = 5000;//5s
    public static final int FWD_RULE = 15000;//15s
    
    /**
     * Null until setMediaController, so every use below checks it first.
     */
    private VideoViewController mController;
    /**
     * Both helpers are created in setMediaController and bound to this view; before that they are
     * null.
     */
    private VideoKeyListenerImpl mVKListener;
    private GestureListenerImpl mGListener;
    private GestureDetector mGestureDetector;
    private CaptionPlayer mCaptionPlayer;
    /**
     * Receives the EXIT_ codes from the notify methods; when it is null those calls do nothing.
     */
    private PlayerUtils.OnPlayerExitListener mExitListener;
    private Context mContext;
    
    private static final int MIN_MOVE_DISTANCE = 20;
    /**
     * Holds the ACTION_DOWN event of the current touch until a move of at least MIN_MOVE_DISTANCE
     * or any other action clears it; preMotionEventX is -1 when there is no stored down.
     */
    private MotionEvent preMotionEvent = null;
    private float preMotionEventX = -1;
    
    /**
     * Starts at MODE_NONE and only changes through setVideoMode. Live streaming blocks the
     * transport keys. Only gallery mode lets next and previous reach the exit listener.
     */
    private int mMode = MODE_NONE;
    /**
     * Read by onMeasure to choose between the parent's size and the full display size.
     */
    private boolean mHdmiConnected;
    
    /**
     * The what code of the delayed message that shows the controller after a touch down.
     */
    private static final int MSG_TOUCH_DOWN = 1;
    
    
    /**
     * Each constructor ends in init, so all three start with the same listeners and state.
     */
    public CustomVideoView(Context context) {
        super(context);
        init(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Sets the HDMI state; when connected, playback errors are shown
     * in a dialog that closes itself after 3 seconds.
     * @param on
     */
    public void setHDMIMode(boolean on) {
    	mHdmiConnected = on;
    	if(mHdmiConnected) {
        	// Replaces any earlier error listener; a later call with false leaves this one in
        	// place.
        	setOnErrorListener(new MediaPlayer.OnErrorListener() {
        	    public boolean onError(MediaPlayer mp, int what, int extra) {
        	        stopPlayback();
        	        if (mController != null) {
        	            mController.hide();
        	        }
        	        
        	        // show error message
        	        if (getWindowToken() != null) {
        	            int messageId;

        	            if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
        	                messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
        	            } else {
        	                messageId = R.string.Error_msg;
        	            }
        	            // Unlike the listener from setErrorListener, this dialog has no button;
        	            // the delayed task below dismisses it and reports the exit.
        	            final AlertDialog errorPopup =
        	            new AlertDialog.Builder(mContext)
        	                    .setTitle(R.string.Error_title)
        	                    .setMessage(messageId)
        	                    .show();
        	            // Created inside onError, so it posts to the looper of the thread that
        	            // delivers the error.
        	            Handler handler = new Handler();
        	            handler.postDelayed(new Runnable() {
        	            	@Override
        	            	public void run() {
        	            		errorPopup.dismiss();
        	            		 // notify error	        	    
        	            		 notifyError();
        	            		 if(mCompletionListener != null) {
        	            			 mCompletionListener.onCompletion(null);
        	            		 }
        	            	}
        	            	
        	            }, 3000);

        	        }

        	        // Returning true marks the error as handled, so MediaPlayer does not go on to
        	        // call the completion listener itself.
        	        return true;
        	    }
        	    
        	});
        }
    }
    
    /**
     * true installs the listener that shows a dialog and reports the exit from its button; false
     * installs one that only stops playback and hides the controller, with no exit call.
     */
    public void setErrorListener(boolean showDialog) {
    	if(showDialog)
    	    setOnErrorListener(mOnErrorListener);
    	else
    		setOnErrorListener(mDummyErrorListener);
    }
    
    /*
     * if mHdmiConnect, full screen is needed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	if(mHdmiConnected) {
    		// Ignores the parent's measure specs and takes the full display width and height in
    		// pixels.
    		setMeasuredDimension(mContext.getResources().getDisplayMetrics().widthPixels,
    				mContext.getResources().getDisplayMetrics().heightPixels);
    	}
    	else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
    
    private void init(Context context) {
    	mContext = context;
    	// Field initializers have already run by this point, so mCompletionListener is set;
    	// completion reports EXIT_NORMAL.
    	setOnCompletionListener(mCompletionListener);
    	mGestureDetector = new GestureDetector(this);
    	// Long press is turned off, so onLongPress is never reached.
    	mGestureDetector.setIsLongpressEnabled(false);
    	mCaptionPlayer = null;
    	mHdmiConnected = false;
    }

    public void setMediaController(VideoViewController controller) {
        // The gesture helper calls back into this view's nextVideo and notifyPre when the
        // controller reports a swipe.
        mVKListener = new VideoKeyListenerImpl(this);
        controller.setVideoKeyListener(mVKListener);
        
        mGListener = new GestureListenerImpl(this);
        controller.setGestureListener(mGListener);
        
        mController = controller;
        super.setMediaController(controller);
    }

    public void setCaptionPlayer(CaptionPlayer player) {
        mCaptionPlayer = player;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Log.i(TAG, "CustomVideoView:onKeyDown:enter video view's onKeyDown");
    	// Stays true for every key handled here; only the default case lets the parent decide.
    	boolean ret = true;
    	switch(keyCode) {
    	    case KeyEvent.KEYCODE_HEADSETHOOK:
    	    case KeyEvent.KEYCODE_DPAD_CENTER:
    	    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
    	    	if(mController != null)
    	    	    mController.show();
    	    	// In live streaming play/pause only shows the controller.
    	    	if(mMode == MODE_LIVE_STREAMING)
    	    		return true;
    	    	// Captions stop on pause and restart from the current position on resume, and the
    	    	// controller's pause button follows the new state.
    	    	if (isPlaying()) {
    	    		Log.i(TAG, "CustomVideoView:onKeyDown:pause the video");
    	    		pause();
    	    		if(mCaptionPlayer != null)
    	    		    mCaptionPlayer.stop();
    	    		if(mController != null)
    	    		    mController.setPausePlay(false);
 	    	    } else {
	    	    	Log.i(TAG, "CustomVideoView:onKeyDown:resume the video");
	    	    	start();
	    	    	if(mCaptionPlayer != null)
		    	        mCaptionPlayer.play(getCurrentPosition());
	    	    	if(mController != null)
	    	    	    mController.setPausePlay(true);
 	    	    }
    	    	break;
    	    case KeyEvent.KEYCODE_MEDIA_STOP:
    	        //Stop the video
    	    	if(mMode == MODE_LIVE_STREAMING) {
    	    		if(mController != null)
    	    		    mController.show();
    	    		return true;
    	    	}
    	        stopPlay();                
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            	// The key helper only records the press outside live streaming; in every mode the
            	// controller is shown.
            	if((mVKListener != null) && (mMode != MODE_LIVE_STREAMING)) {
            		mVKListener.setPreKeyCode(keyCode);
            		mVKListener.incSameKeyCount();
            	}
            	if(mController != null) {
            		mController.show();
            	}
            	break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            	if(mController != null) {
            		mController.show();
            	}
            	if(mMode == MODE_LIVE_STREAMING) {
    	    		return true;
    	    	}
            	// Captions are stopped and restarted from the current position after each of these
            	// transport keys, so they follow any jump in the playhead.
            	nextVideo();
            	if(mCaptionPlayer != null) {
                    mCaptionPlayer.stop();
                    mCaptionPlayer.play(getCurrentPosition());
                }
            	break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            	if(mController != null) {
            		mController.show();
            	}
            	if(mMode == MODE_LIVE_STREAMING) {
                	return true;
            	}
            	preVideo();
                if(mCaptionPlayer != null) {
                    mCaptionPlayer.stop();
                    mCaptionPlayer.play(getCurrentPosition());
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            	if(mMode == MODE_LIVE_STREAMING) {
            		if(mController != null)
            		    mController.show();
    	    		return true;
    	    	}
            	forward();
            	if(mCaptionPlayer != null) {
                    mCaptionPlayer.stop();
                    mCaptionPlayer.play(getCurrentPosition());
                }
            	break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            	if(mMode == MODE_LIVE_STREAMING) {
            		if(mController != null)
            		    mController.show();
    	    		return true;
    	    	}
            	rewind();
            	if(mCaptionPlayer != null) {
                    mCaptionPlayer.stop();
                    mCaptionPlayer.play(getCurrentPosition());
                }
            	break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
            	// Camera and focus keys are consumed so the parent never sees them.
            	ret = true;//do nothing
            	break;
            default:
            	// Keys not listed here go to VideoView, and its result is returned.
            	ret = super.onKeyDown(keyCode, event);
            	break;           
    	}
    	
	    return ret;
    }
    
    /**
     * Stops captions before playback, then reports EXIT_NORMAL to the exit listener.
     */
    public void stopPlay() {
        if(mCaptionPlayer != null) {
            mCaptionPlayer.stop();
        }

        // stop video player
        stopPlayback();
        notifyStop();
    }
    
    public void rewind() {
    	if(mController != null)
    	    mController.show();
    	// At 3000 ms, 3000 - 5000 = -2000, clamped to 0.
    	int position = getCurrentPosition();
		position -= REWIND_RULE;
		if(position < 0)
			position = 0;
		seekTo(position);
    	Log.i(TAG, "CustomVideoView:rewind:rewind video");
    }
    
    public void forward() {
    	if(mController != null)
    	    mController.show();
    	int position = getCurrentPosition();
		position += FWD_RULE;
		// Clamped to the duration: at 50000 ms of a 60000 ms video, 50000 + 15000 = 65000 becomes
		// 60000.
		if(position > getDuration())
			position = getDuration();
		seekTo(position);
		Log.i(TAG, "CustomVideoView:forward:forward video");
    }
    
    /**
     * Unlike the play/pause key, this does not touch the caption player or the controller's pause
     * button state.
     */
    public void play() {
        super.start();
        if(mController != null)
            mController.show();
    }
    
    public void nextVideo() {
    	Log.i(TAG, "CustomVideoView:nextVideo:mMode is " + mMode);
    	// In any mode other than gallery this only logs.
    	if (mMode == MODE_GALLERY) {
            notifyNext();
        }
    	Log.i(TAG, "CustomVideoView:nextVideo:next video");
    }
    
    public void preVideo() {
    	int currentPosition = getCurrentPosition();
        int duration = getDuration();
        Log.d(TAG, "preVideo:pos="+currentPosition+"duration="+duration);
        // Within the first 5000 ms, previous asks for the prior video (gallery mode only). Later it
        // restarts the current one, e.g. 12000 ms seeks to 0.
        if (currentPosition < 5000) {
            if (mMode == MODE_GALLERY) {
                notifyPre();
            }
        } else {
            seekTo(0);
            if (mController != null) {
                mController.show();
            }
        }
        Log.i(TAG, "CustomVideoView:preVideo:previous video");
    }
    
    public void setExitListener(PlayerUtils.OnPlayerExitListener listener) {
        mExitListener = listener;
    }
    
    private void notifyStop() {
        if (mExitListener != null) {
            mExitListener
                    .OnPlayerExit(EXIT_NORMAL);
        }
    }

    private void notifyNext() {
        if (mExitListener != null) {
        	Log.d(TAG, "CustomVideoView:notifyNext:next listener is not null ");
            mExitListener
                    .OnPlayerExit(EXIT_NEXT);
        }
        else {
        	Log.d(TAG, "CustomVideoView:notifyNext:next listener is null ");
        }
    }

    /**
     * Package-private; GestureListenerImpl calls it directly on a backward swipe, which skips the
     * 5000 ms check in preVideo.
     */
    void notifyPre() {
        if (mExitListener != null) {
            mExitListener
                    .OnPlayerExit(EXIT_PREV);
        }
    }

    private void notifyError() {
        if (mExitListener != null) {
            mExitListener
                    .OnPlayerExit(EXIT_ERROR);
        }
    }
    
    /**
     * For custom video view, need to set the mode
     * @param mode
     */
    public void setVideoMode(int mode) {
    	// The mode is only stored when a controller exists; called before that, the view keeps its
    	// previous mode.
    	if(mController != null) { 
    		mController.setMode(mode);
    		mMode = mode;
    	}
    }
    
    /**
     * Silent error path: no dialog and no exit code, so the exit listener is not told.
     */
    private MediaPlayer.OnErrorListener mDummyErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
        	stopPlayback();
            if(mController != null) {
                mController.hide();
            }
        	return true;
        }
    };
    
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.i(TAG, "CustomVideoView:what is "+what+" extraCode is "+extra);
            stopPlayback();
            if(mController != null) {
                mController.hide();
            }

            
            // show error message
            if (getWindowToken() != null) {
                int messageId;

                if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                    messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
                } else {
                    messageId = R.string.Error_msg;
                }

                // The dialog cannot be cancelled, so the exit is only reported when the button is
                // pressed; the click reports EXIT_ERROR and then EXIT_NORMAL.
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.Error_title)
                        .setMessage(messageId)
                        .setPositiveButton(
                                android.R.string.VideoView_error_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // notify error
                                        notifyError();
                                        if(mCompletionListener != null) {
                                            mCompletionListener.onCompletion(null);
                                        }
                                    }
                                })
                        .setCancelable(false)
                        .show();
            }

            return true;
        }
    };
    
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            // Both error paths also call this directly with a null player; it does not use its
            // argument.
            notifyStop();
        }
    };
    
    /**
     * Following are for gesture
     */
    @Override
    public boolean onDown(MotionEvent e) {
        // These return values have no effect on dispatch, since dispatchTouchEvent discards what
        // the detector returns.
        return false;
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }
    @Override
    public void onLongPress(MotionEvent e) {
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        Log.d(TAG, "CustomVideoView:onScroll:on scroll");
        // the gesture listener only exists once a controller is set
        if (mGListener != null) {
            // The detector only ever sees the down event and at most one move per touch, both
            // passed from dispatchTouchEvent.
            mGListener.onScroll(e1, e2, distanceX, distanceY);
        }
        return false;
    }
    @Override
    public void onShowPress(MotionEvent e) {
    } 
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    
    /**
     * Handler() binds to the looper of the thread that creates the view.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_TOUCH_DOWN:
                	// Shows the controller only if it is hidden.
                	if(mController != null && !mController.isShowing())
                        mController.show();
                    break;
            }
        }
    };

    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.d(TAG, "CustomVideoView:dispatchTouchEvent:on dispatchTouchEvent+action:"+ev);
        // Down and move are reported as handled without calling the parent, so VideoView only
        // receives the other actions.
        boolean handled = true;
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	if (preMotionEvent != null) {
                    // Cancels a show still pending from the previous touch, so only the newest
                    // down schedules one.
                    mHandler.removeMessages(MSG_TOUCH_DOWN); 
                }
                preMotionEvent = ev;
                preMotionEventX = ev.getRawX();
                // show the controller if no move follows shortly
                mHandler.sendEmptyMessageDelayed(MSG_TOUCH_DOWN, 300);
            	
            	mGestureDetector.onTouchEvent(ev);
                if(mController != null) {
                	// Passes the same down event and raw X to the controller.
                	mController.setPreMotionEvent(preMotionEvent, preMotionEventX);
                }
            	break;
            case MotionEvent.ACTION_MOVE:
            	if(mController != null) {
            		// Any move shows the controller at once, whether or not it passes the distance
            		// test.
            		mController.show();
            	}
            	
            	if (preMotionEvent != null) {
                    float eventX = ev.getRawX();
                    Log.i(TAG, "CustomVideoView:dispatchTouchEvent:Moving distance X="+Math.abs(eventX-preMotionEventX));
                    // Only horizontal raw distance counts: after a down at x=100, a move at 115 is
                    // only logged (15 < 20), while a move at 125 (25 >= 20) goes to the detector
                    // and cancels the delayed show.
                    if (Math.abs(eventX - preMotionEventX) >= MIN_MOVE_DISTANCE) {
                        mHandler.removeMessages(MSG_TOUCH_DOWN);               
                    	mGestureDetector.onTouchEvent(ev);
                        // Clearing the stored down means later moves of the same touch skip the
                        // detector, so one drag gives at most one scroll.
                        preMotionEvent = null;
                        preMotionEventX = -1;
                    } else {
                    	Log.i(TAG, "CustomVideoView:dispatchTouchEvent:too closed move");
                    }                	
                } else {
                	preMotionEventX = -1;
                }
                break;
            default:
            	// Up, cancel and any other action end the touch, show the controller and go to the
            	// parent.
            	preMotionEvent = null;
                preMotionEventX = -1;
                if(mController != null) {
                    mController.show();
                }
            	handled = super.dispatchTouchEvent(ev);
            	break;
        }

        return handled;
    }
    
    /**
     * Read by GestureListenerImpl to allow swipes only in gallery mode.
     */
    public int getMode() {
        return mMode;
    }
}
