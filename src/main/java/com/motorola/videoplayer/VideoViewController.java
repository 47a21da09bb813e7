/*
 * Provides a media-control bar for video playback that is drawn in its own floating panel window
 * instead of inside the anchor's layout. The constructors build that window, makeControllerView
 * inflates and wires the buttons, seek bar and time labels, and show adds the window's decor view
 * to the window manager while hide removes it. A private Handler runs the once-a-second progress
 * refresh and the auto-hide timeout, and it shares mShowing, mDragging and mPlayer with the touch
 * and seek callbacks. Touches go first to per-control delegates and then to horizontal swipe
 * detection, which forwards to a GestureListener. Keys either toggle playback, lock the screen, or
 * pass to a VideoKeyListener. setMode decides which controls are enabled for gallery, camera,
 * live-stream or progressive-download playback.
 */
package com.motorola.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.policy.PolicyManager;

import java.util.Formatter;
import java.util.Locale;

/**
 * Acts as its own GestureDetector listener, and only onScroll does any work. PlayerUtils.Defs
 * supplies the MODE_* constants that setMode and setProgress switch on.
 */
public class VideoViewController extends MediaController implements
        GestureDetector.OnGestureListener, PlayerUtils.Defs {

    private static final String TAG = "com.motorola.android.videoplayer";

    /**
     * Used by show to add mDecor and by hide to remove it.
     */
    private WindowManager mWindowManager;

    private Window mWindow;

    /**
     * The decor view of mWindow. Its presence in the window manager is what makes the bar visible.
     */
    private View mDecor;

    private FrameLayout mParent;

    private TextView mCurrentTime;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is set, setProgress
     * returns 0 without touching the UI, onScroll ignores gestures and the handler stops
     * rescheduling.
     */
    private boolean mDragging = false;

    /**
     * Set only after a successful addView in show and cleared in hide. It keeps show from adding
     * the decor view twice.
     */
    private boolean mShowing = false;

    /**
     * MODE_NONE matches no case in setMode, so no mode-specific enabling applies until setMode is
     * called.
     */
    private int currentMode = MODE_NONE;

    /**
     * The same object that is passed to the superclass. It is null until setMediaPlayer is called,
     * and most methods check for that.
     */
    private MediaPlayerControl mPlayer;

    private View mRoot;

    private ProgressBar mProgress;

    private ImageButton mPauseButton;

    private ImageButton mInfoButton;

    private ImageButton mVolumeButton;

    private TextView mTotalTime;

    private Context mContext;

    /**
     * Receives every key event that the camera and play/pause branches of dispatchKeyEvent do not
     * take, so it must be set before such a key arrives.
     */
    private VideoKeyListener mVideoKeyListener;

    /**
     * Receives horizontal swipes from onScroll. It must be set before the first swipe reaches the
     * gesture detector.
     */
    private GestureListener mGestureListener;

    WindowManager.LayoutParams frameParams = null;

    /**
     * Backs mFormatter. stringForTime clears it before each format so every call returns only its
     * own text.
     */
    StringBuilder mFormatBuilder;

    Formatter mFormatter;

    StringBuilder mFormatBuilder1;

    Formatter mFormatter1;

    private PlayerUtils.OnVideoInfoListener mVideoInfoListener;

    /**
     * Told true when playback pauses or a seek drag starts while playing, and false when playback
     * resumes or the drag ends while playing. It is called without a null check.
     */
    private PlayerUtils.OnPauseResumeListener mPauseResumeListener;

    /**
     * show displays nothing and hide does nothing while this is null.
     */
    private View mAnchor;

    private GestureDetector mGestureDetector;

    /**
     * Auto-hide delay in milliseconds, applied only while the player is playing.
     */
    private static final int sDefaultTimeout = 3000;

    private static final int FADE_OUT = 1;

    private static final int SHOW_PROGRESS = 2;

    /**
     * The ACTION_DOWN that may begin a swipe. preMotionEventX holds its raw X, and -1 means no
     * swipe is pending.
     */
    private MotionEvent preMotionEvent = null;

    private float preMotionEventX = -1;

    /**
     * The four delegates are created lazily by setDelegateView, and each only once its view has a
     * non-zero width.
     */
    private TouchViewDelegate mSeekBarDelegate = null;

    private TouchViewDelegate mPlayBtnDelegate = null;

    private TouchViewDelegate mInfoBtnDelegate = null;

    private TouchViewDelegate mVolumeBtnDelegate = null;

    /**
     * Twenty pixels. It is both the offset given to each TouchViewDelegate and the horizontal
     * distance a move must cover before it counts as a swipe.
     */
    private static final int FINGER_OFFSET = 20;

    /**
     * When true, show does nothing at all; hide still works.
     */
    private boolean mHideSeekbar = false;

    /**
     * The volume button is visible, and its delegate is consulted, only when this is true.
     */
    private boolean mIsDockMode = false;

    /**
     * Passes useFastForward to MediaController, then builds the floating window that show and hide
     * manage.
     */
    public VideoViewController(Context context, boolean useFastForward) {
        super(context, useFastForward);
        Log.d(TAG, "VideoViewController:Enter the VideoViewController\n");
        mContext = context;
        initFloatingWindow();
    }

    public VideoViewController(Context context) {
        super(context);
        Log.d(TAG, "VideoViewController:Enter the VideoViewController\n");
        mContext = context;
        initFloatingWindow();
    }

    /**
     * The inflation constructor. Unlike the other two it does not call initFloatingWindow, so
     * mWindow, mDecor and mWindowManager stay null.
     */
    public VideoViewController(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        Log.d(TAG, "VideoViewController:Enter the VideoViewController\n");
        mContext = context;
    }

    /**
     * MediaController.setAnchorView calls this to build the view it adds. The result is also kept
     * in mRoot, which updatePausePlay, setPausePlay and setEnabled rely on.
     */
    protected View makeControllerView() {
        Log.d(TAG, "VideoViewController:Enter the makeControllerView\n");
        mRoot = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.video_controller, null);
        initControllerView(mRoot);
        return mRoot;
    }

    /**
     * Each lookup that fails is logged and its wiring is skipped, so the other controls still
     * work.
     */
    private void initControllerView(View v) {
        Log.d(TAG, "VideoViewController:Enter the initControllerView\n");
        mPauseButton = (ImageButton) v.findViewById(R.id.pause);
        if (mPauseButton == null) {
            Log.e(TAG, "VideoViewController:mPauseButton is null");
        } else {
            mPauseButton.setImageResource(R.drawable.ic_media_pause);
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
        }

        mProgress = (ProgressBar) v.findViewById(R.id.progressbar1);
        if (mProgress == null) {
            Log.e(TAG, "VideoViewController:mProgress is null");
        } else {
            // Only a SeekBar reports user drags, so the seek listener is attached only in that
            // case.
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
            }
            // A scale of 1000 makes progress a per-mille of the duration: position 45,000 of
            // 90,000 ms gives 500.
            mProgress.setMax(1000);
        }
        mInfoButton = (ImageButton) v.findViewById(R.id.info);
        if (mInfoButton == null) {
            Log.e(TAG, "VideoViewController:mInfoButton is null");
        } else {
            mInfoButton.setImageResource(R.drawable.ic_control_info);
            mInfoButton.requestFocus();
            // A touch listener fires onVideoInfo on ACTION_DOWN. The key listener makes DPAD
            // center on this button toggle playback.
            mInfoButton.setOnTouchListener(mInfoListener);
            mInfoButton.setOnKeyListener(mKeyListener);
        }

        mVolumeButton = (ImageButton) v.findViewById(R.id.volume);
        if (mVolumeButton == null) {
            Log.e(TAG, "VideoViewController:mVolumeButton is null");
        } else {
            mVolumeButton.setImageResource(R.drawable.ic_mp_volume_btn);
            mVolumeButton.requestFocus();
            mVolumeButton.setOnTouchListener(mVolumeListener);
        }
        // Sets the starting visibility from dock mode. setDockMode updates it later if the mode
        // changes.
        if (mIsDockMode) {
            mVolumeButton.setVisibility(View.VISIBLE);
        }
        else {
            mVolumeButton.setVisibility(View.INVISIBLE);
        }

        mCurrentTime = (TextView) v.findViewById(R.id.time_current);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        mTotalTime = (TextView) v.findViewById(R.id.total_time);
        mFormatBuilder1 = new StringBuilder();
        mFormatter1 = new Formatter(mFormatBuilder1, Locale.getDefault());
        // The controller is its own listener. Long press is disabled so that a held finger does
        // not turn into onLongPress.
        mGestureDetector = new GestureDetector(this);
        mGestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Stores the anchor before calling the superclass, which rebuilds the controller view through
     * makeControllerView.
     */
    @Override
    public void setAnchorView(View view) {
        Log.d(TAG, "VideoViewController:Enter the setAnchorView\n");
        mAnchor = view;

        removeAllViews();
        super.setAnchorView(view);
    }

    /**
     * Keeps its own reference for this class's methods and also hands the player to
     * MediaController.
     */
    public void setMediaPlayer(MediaPlayerControl mediaplayercontrol) {
        Log.d(TAG, "VideoViewController:Enter the setMediaPlayer\n");
        mPlayer = mediaplayercontrol;
        super.setMediaPlayer(mediaplayercontrol);
    }

    public void setHideSeekbar(boolean hide) {
        mHideSeekbar = hide;
    }

    /**
     * Applies the new visibility right away if the view already exists; otherwise
     * initControllerView applies it when the view is built.
     */
    public void setDockMode(boolean on) {
        mIsDockMode = on;

        if (mVolumeButton != null) {
            mVolumeButton.setVisibility(mIsDockMode ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Runs on every show. Because a delegate is made only after its view has been laid out, calls
     * made before layout leave it null and a later show tries again. An exception ends the
     * attempt, and the remaining delegates are retried the next time.
     */
    private void setDelegateView() {
        Log.d(TAG, "setDelegateView");
        if (mProgress != null) {
            try {
                // Add a delegate region for the seekbar control
                if (mSeekBarDelegate==null) {
                    // A width of 0 means the view has not been measured yet, so a delegate region
                    // would have no size.
                    if (mProgress.getWidth() != 0) {
                        mSeekBarDelegate = new TouchViewDelegate(mProgress, TouchViewDelegate.MODE_V, FINGER_OFFSET);
                    }
                }

                if (mPlayBtnDelegate==null) {
                    if (mPauseButton.getWidth() != 0) {
                        mPlayBtnDelegate = new TouchViewDelegate(mPauseButton, TouchViewDelegate.MODE_BOTH, FINGER_OFFSET);
                    }
                }

                if (mInfoBtnDelegate==null) {
                    if (mInfoButton.getWidth() != 0) {
                        mInfoBtnDelegate = new TouchViewDelegate(mInfoButton, TouchViewDelegate.MODE_BOTH, FINGER_OFFSET);
                    }
                }

                if (mVolumeBtnDelegate==null) {
                    if (mVolumeButton.getWidth() != 0) {
                        mVolumeBtnDelegate = new TouchViewDelegate(mVolumeButton, TouchViewDelegate.MODE_BOTH, FINGER_OFFSET);
                    }
                }
            } catch (Exception ex) {
            }
        } else {
            Log.e(TAG, "mProgress is null");
        }
    }

    /**
     * Builds a separate Window and makes this controller its content, so the bar floats above the
     * video independently of the anchor's hierarchy.
     */
    private void initFloatingWindow() {
        Log.d(TAG, "VideoViewController:Enter the initFloatingWindow\n");
        mWindowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        mWindow = PolicyManager.makeNewWindow(mContext);
        mWindow.setWindowManager(mWindowManager, null, null);

        mWindow.requestFeature(Window.FEATURE_NO_TITLE);
        mDecor = mWindow.getDecorView();
        // Touches that reach the decor view itself hide the bar (see mTouchListener).
        mDecor.setOnTouchListener(mTouchListener);
        // A view can have only one parent, so it is detached before it becomes the window's
        // content.
        mParent = (FrameLayout) getParent();
        mParent.removeView(this);
        mWindow.setContentView(this);
        // A transparent background lets the video show around the controls.
        mWindow.setBackgroundDrawableResource(android.R.color.transparent);
        // While this window has focus, the volume keys adjust the music stream.
        mWindow.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        requestFocus();
    }

    /**
     * Returns the current position in milliseconds and refreshes the bar and both time labels. For
     * example, position 30,000 and duration 120,000 give progress 250, current time "00:30" and
     * remaining time "-01:30". With no player, or during a drag, it returns 0 and leaves the UI
     * alone, so the handler's next delay becomes 1000 ms.
     */
    private int setProgress() {
        int position = 0;
        if (mPlayer == null || mDragging) {
            Log.d(TAG,
                    "VideoViewController:setProgress: mPlayer == null || mDragging \n");
            return position;
        }
        position = mPlayer.getCurrentPosition();
        Log.d(TAG, "VideoViewController:setProgress:position = " + position);
        int duration = mPlayer.getDuration();
        if (mProgress != null && duration > 0) {
            // The arithmetic is done in long because 1000 times a position over about 2,147,483 ms
            // would overflow an int.
            long pos = 1000L * position / duration;
            mProgress.setProgress((int) pos);
        }
        // Live streams are not clamped, since their position can pass the reported duration.
        if (currentMode != MODE_LIVE_STREAMING
                && position > duration) {
            position = duration;
        }
        if (mCurrentTime != null)
            mCurrentTime.setText(stringForTime(position));

        // Floored at 0 so the label never shows a negative remaining time.
        int remaining = duration - position;
        if (remaining < 0) {
            remaining = 0;
        }
        if (mTotalTime != null) {
            mTotalTime.setText("-" + stringForTime(remaining));
        }

        // Only progressive download shows buffering. A buffer of 40% becomes secondary progress
        // 400 on the 0–1000 scale.
        if (currentMode == MODE_PROGRESSIVE_DOWNLOAD) {
            int percent = mPlayer.getBufferPercentage();
            if (mProgress != null) {
                mProgress.setSecondaryProgress(percent * 10);
            }
        }

        return position;
    }

    /**
     * The window is added only when it is not yet showing and an anchor exists. Every call then
     * refreshes the delegates and the pause icon, restarts the progress loop and may reschedule
     * the fade-out.
     */
    public void show(int timeout) {
        if (mHideSeekbar == false) {
            Log.d(TAG, "VideoViewController:show:" + "currentMode =\n"
                    + currentMode);
            Log.d(TAG, "VideoViewController:mShowing=" + mShowing
                    + " mAnchor=" + mAnchor);
            if (!mShowing && mAnchor != null) {
                setProgress();
                final int[] location = new int[2];
                try {
                    mAnchor.getLocationOnScreen(location);
                } catch (Exception ex) {
                    Log.d(TAG, "catch exception on mAnchor.getLocationOnScreen");
                }
                // A panel window as wide as the display, with its y offset set to the display
                // height and content-wrapped height.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.gravity = android.view.Gravity.TOP;
                lp.width = mContext.getResources().getDisplayMetrics().widthPixels;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.x = 0;
                lp.y = mContext.getResources().getDisplayMetrics().heightPixels;
                lp.format = PixelFormat.TRANSLUCENT;
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                lp.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                lp.token = null;
                lp.windowAnimations = 0;
                mWindowManager.addView(mDecor, lp);
                mShowing = true;
                // Gives the seek bar focus so that DPAD keys move it.
                if(mProgress!=null)
                     {
                         mProgress.setFocusable(true);
                         mProgress.setFocusableInTouchMode(true);
                         mProgress.requestFocus();
                     }
            }
            setDelegateView();
            updatePausePlay();
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
            Message msg = mHandler.obtainMessage(FADE_OUT);
            // A non-zero timeout cancels any pending fade-out and reschedules it only while
            // playing, so a paused video keeps the bar up. A timeout of 0 leaves any pending
            // fade-out as it is.
            if (timeout != 0) {
                mHandler.removeMessages(FADE_OUT);
                if (mPlayer!=null && mPlayer.isPlaying()) {
                    mHandler.sendMessageDelayed(msg, timeout);
                }
            }
        }

    }

    /**
     * MediaController's no-argument show calls show(int) with its default timeout. The pause icon
     * is then forced regardless of the player state that updatePausePlay just read.
     */
    public void forcedShow() {
         show();
         if (mPauseButton != null) {
             mPauseButton.setImageResource(R.drawable.ic_media_pause);
          } 
    }

    /**
     * The pending messages are cleared first so that no progress update or second hide runs after
     * removal. If the view is already detached, removeView throws IllegalArgumentException; that
     * is caught and mShowing is still cleared.
     */
    public void hide() {
        if (mAnchor == null)
            return;

        if (mShowing) {
            try {
                mHandler.removeMessages(SHOW_PROGRESS);
                mHandler.removeMessages(FADE_OUT);
                mWindowManager.removeView(mDecor);
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "VideoViewController:hide:aleady removed");
            }
            mShowing = false;
        }
    }

    /**
     * The camera key hides the bar and broadcasts a screen-lock intent, and it is consumed on both
     * down and up. Center, space and headset-hook toggle playback on ACTION_DOWN, except in live
     * streaming, where they are consumed without effect.
     */
    public boolean dispatchKeyEvent(KeyEvent kevent) {
        int keycode;
        Log.d(TAG, "VideoViewController:dispatchKeyEvent,keycode="
                + kevent.getKeyCode() + "event action=" + kevent.getAction());
        keycode = kevent.getKeyCode();
        if (kevent.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
            hide();
            mContext.sendBroadcast(new Intent("com.motorola.intent.action.SCREEN_LOCK"));
            return true;
        } else if ((keycode == KeyEvent.KEYCODE_DPAD_CENTER
                || keycode == KeyEvent.KEYCODE_SPACE
                || keycode == KeyEvent.KEYCODE_HEADSETHOOK)
                && kevent.getAction() == KeyEvent.ACTION_DOWN) {
            if (currentMode == MODE_LIVE_STREAMING) {
                return true;
            } else {
                Log.d(TAG, "center key down||space key||headset key\n");
                doPauseResume();
                show(sDefaultTimeout);
                return true;
            }
        } else {
            // Everything else, including the ACTION_UP of center, space and headset-hook, goes to
            // mVideoKeyListener. Any ACTION_UP or play/pause key is then consumed, and only other
            // key-downs reach the superclass.
            mVideoKeyListener.onKey(keycode, kevent);
            if (kevent.getAction() == KeyEvent.ACTION_UP
                    || keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    show(sDefaultTimeout);
                }
                return true;
            }
            return super.dispatchKeyEvent(kevent);
        }
    }

    /**
     * Scrolls are ignored during a seek drag so that a swipe cannot compete with the seek bar. The
     * return value is not used by dispatchTouchEvent.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        if (!mDragging) {
            mGestureListener.onScroll(e1, e2, distanceX, distanceY);
        }
        return false;
    }

    /**
     * The remaining gesture callbacks do nothing; only onScroll is acted on.
     */
    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Flips the player state and tells mPauseResumeListener true when playback pauses. The icon
     * shows the action the next tap will take: play while paused, pause while playing.
     */
    private void doPauseResume() {
        if (mPlayer == null || mPauseButton == null) {
            return;
        }

        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            mPauseResumeListener.onPauseResume(true);
            mPauseButton.setImageResource(R.drawable.ic_media_play);
        } else {
            mPlayer.start();
            mPauseResumeListener.onPauseResume(false);
            mPauseButton.setImageResource(R.drawable.ic_media_pause);
        }
    }

    /**
     * Reads the actual player state, unlike setPausePlay, which trusts the caller's flag.
     */
    private void updatePausePlay() {
        Log.d(TAG, "VideoViewController:enter updatePausePlay()");
        if (mRoot == null || mPlayer == null || mPauseButton == null) {
           return;
        }
        if (mPlayer.isPlaying()) {
            Log.d(TAG, "VideoViewController:setImageResource(R.drawable.ic_media_pause)");
            mPauseButton.setImageResource(R.drawable.ic_media_pause);
        } else {
            Log.d(TAG, "VideoViewController:setImageResource(R.drawable.ic_media_play)");
            mPauseButton.setImageResource(R.drawable.ic_media_play);
        }
    }

    /**
     * Sets the icon from the caller's flag without asking the player, but still does nothing
     * before the view and player exist.
     */
    public void setPausePlay(boolean playing) {
        if (mRoot == null || mPlayer == null || mPauseButton == null) {
            return;
        }
        if (playing) {
            mPauseButton.setImageResource(R.drawable.ic_media_pause);
        } else {
            mPauseButton.setImageResource(R.drawable.ic_media_play);
        }
    }

    public void setVideoInfoListener(PlayerUtils.OnVideoInfoListener listener) {
        mVideoInfoListener = listener;
    }

    public void setPauseResumeListener(PlayerUtils.OnPauseResumeListener listener) {
        mPauseResumeListener = listener;
    }

    /**
     * Returns false so the touch keeps propagating after the bar is hidden.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            Log.d(TAG, "mTouchListener:onTouch");
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mShowing) {
                    hide();
                }
            }
            return false;
        }

    };

    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG, "onClick");
            doPauseResume();
            show(sDefaultTimeout);
        }

    };

    /**
     * Fires on ACTION_DOWN and returns false so the button still gets its normal press handling.
     */
    private View.OnTouchListener mInfoListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && mVideoInfoListener != null) {
                mVideoInfoListener.onVideoInfo();
            }
            return false;
        }

    };

    private View.OnTouchListener mVolumeListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Log.d(TAG, "VideoViewController:mVolumeListener");
                // Only ACTION_DOWN sends the intent, with a "start_type" extra of 1.
                mContext.sendBroadcast(new Intent("com.motorola.intent.action.LAUNCH_VOLUME_CONTROL").
					putExtra("start_type", 1));
            }
            return false;
        }

    };

    private View.OnKeyListener mKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                doPauseResume();
            }
            return false;
        }

    };

    /**
     * duration is re-read from the player on every change rather than cached once per drag.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        long duration;

        public void onStartTrackingTouch(SeekBar bar) {
            Log.d(TAG, "onStartTrackingTouch");
            // A one-hour timeout keeps the bar up during the drag. show runs before mDragging is
            // set so its setProgress call is not skipped.
            show(60 * 60 * 1000); // 1hour
            mDragging = true;
            // Removes the SHOW_PROGRESS that show just queued, so the handler cannot move the
            // thumb under the finger. The player keeps playing; only the listener is told it
            // paused.
            mHandler.removeMessages(SHOW_PROGRESS);
            Log.d(TAG, "VideoViewController:onStartTrackingTouch");
            if (mPlayer.isPlaying()) {
                mPauseResumeListener.onPauseResume(true);
            }
        }

        public void onProgressChanged(SeekBar bar, int progress,
                boolean fromuser) {

            // Changes made from code are ignored, so this method's own setProgress call and the
            // handler's updates do not trigger seeks.
            if (!fromuser)
                return;

            if (mDragging && mPlayer != null) {
                Log.d(TAG,
                        "VideoViewController:onProgressChanged:from touch "
                                + progress);
                duration = mPlayer.getDuration();
                // Seeks on every step. For example, duration 200,000 and progress 250 give 50,000,
                // which shows as "00:50" and "-02:30".
                long newposition = (duration * progress) / 1000L;
                mPlayer.seekTo((int) newposition);

                if (newposition > duration) {
                    newposition = duration;
                }
                if (mCurrentTime != null) {
                    mCurrentTime.setText(stringForTime((int) newposition));
                }

                long remaining = duration - newposition;
                if (remaining < 0) {
                    remaining = 0;
                }
                if (mTotalTime != null) {
                    mTotalTime.setText("-" +stringForTime((int) remaining));
                }
            }
            if (mProgress != null) {
                mProgress.setProgress(progress);
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {

            // Cleared first so that the following setProgress and handler update are not skipped.
            mDragging = false;
            Log.d(TAG,
                    "VideoViewController:onStopTrackingTouch:stop tracking touch");

            setProgress();

            updatePausePlay();
            show(sDefaultTimeout);

            // Restarts the refresh loop that onStartTrackingTouch stopped.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
            // maintain play state
            if (mPlayer.isPlaying()) {
                mPauseResumeListener.onPauseResume(false);
            }
        }
    };

    /**
     * Runs on the thread that created the controller. Nothing happens while there is no player.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mPlayer == null) {
                return;
            }
            int pos;
            switch (msg.what) {
            case FADE_OUT:
                hide();
                break;
            case SHOW_PROGRESS:
                pos = setProgress();
                if (!mDragging && mShowing && mPlayer.isPlaying()) {
                    msg = obtainMessage(SHOW_PROGRESS);
                    // Aligns the next refresh to the next whole second of playback: position
                    // 12,340 gives a delay of 660 ms. The loop stops once dragging, hidden or
                    // paused, and show restarts it.
                    sendMessageDelayed(msg, 1000 - (pos % 1000));
                }
                break;
            }
        }
    };

    /**
     * Uses h:mm:ss from one hour upward and mm:ss below that: 3,725,000 ms gives "1:02:05" and
     * 65,000 ms gives "01:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds)
                    .toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Enabling reapplies the current mode rather than enabling every control, so in live streaming
     * the buttons stay disabled. Under MODE_NONE no control is enabled. Disabling switches off
     * each control that exists.
     */
    @Override
    public void setEnabled(boolean enabled) {
        Log.d(TAG, "setEnabled " + enabled);
        if (enabled == true) {
            setMode(currentMode);
        } else {
            if(mPauseButton != null)
                mPauseButton.setEnabled(enabled);
            if(mProgress != null)
                mProgress.setEnabled(enabled);
            if(mInfoButton != null)
                mInfoButton.setEnabled(enabled);
            if(mVolumeButton != null)
                mVolumeButton.setEnabled(enabled);
        }

        mRoot.setEnabled(enabled);
    }

    /**
     * Lets another component seed the swipe start point used by the ACTION_MOVE branch of
     * dispatchTouchEvent.
     */
    void setPreMotionEvent(MotionEvent preEvent, float rawX) {
        preMotionEvent = preEvent;
        preMotionEventX = rawX;
    }

    /**
     * The delegates are tried in order, and the first one that claims the event wins. Otherwise
     * the event goes through swipe detection and then to the superclass.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.d(TAG, "VideoViewController:dispatchTouchEvent -- Enter");
        boolean returnValue = false;

        if (mSeekBarDelegate != null && mSeekBarDelegate.dispatchTouchEvent(ev)) {
            Log.d(TAG, "VideoViewController:dispatchTouchEvent -- mSeekBarDelegate");
            returnValue = true;
        } else if (mPlayBtnDelegate != null && mPlayBtnDelegate.dispatchTouchEvent(ev)) {
            Log.d(TAG, "VideoViewController:dispatchTouchEvent -- mPlayBtnDelegate");
            returnValue = true;
        } else if (mInfoBtnDelegate != null && mInfoBtnDelegate.dispatchTouchEvent(ev)) {
            Log.d(TAG, "VideoViewController:dispatchTouchEvent -- mInfoBtnDelegate");
            returnValue = true;
        } else if (mIsDockMode &&
                mVolumeBtnDelegate != null && mVolumeBtnDelegate.dispatchTouchEvent(ev)) {
            // volume button is displayed only in dock mode.
            Log.d(TAG, "VideoViewController:dispatchTouchEvent -- mVolumeBtnDelegate");
            returnValue = true;
        } else {
            switch (ev.getAction()) {
                // Records the swipe start, feeds the detector, and extends the timeout if the bar
                // is showing while playing. The event is consumed so that the moves and the up
                // that follow come here too.
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "VideoViewController:dispatchTouchEvent -- ACTION_DOWN");
                    preMotionEvent = ev;
                    preMotionEventX = ev.getRawX();
                    mGestureDetector.onTouchEvent(ev);
                    if (mShowing && mPlayer != null && mPlayer.isPlaying()) {
                        show(sDefaultTimeout);
                    }
                    returnValue = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG, "VideoViewController:dispatchTouchEvent -- ACTION_MOVE");
                    if (preMotionEvent != null) {
                        float curX = ev.getRawX();
                        // A move of at least 20 px horizontally from the start becomes a scroll,
                        // once per swipe, because the start is then cleared. For example, from raw
                        // X 100 a move to 115 goes to the superclass, while 121 triggers the
                        // scroll.
                        if (Math.abs(curX - preMotionEventX) >= FINGER_OFFSET) {
                            mGestureDetector.onTouchEvent(ev);
                            preMotionEvent = null;
                            preMotionEventX = -1;
                            returnValue = true;
                            break;
                        }
                    } else {
                        // Moves after a swipe has fired, or with no recorded start, are consumed
                        // without reaching the detector.
                        preMotionEventX = -1;
                        returnValue = true;
                        break;
                    }
                    // small moves are handled by the default dispatch
                    returnValue = super.dispatchTouchEvent(ev);
                    Log.d(TAG, "VideoViewController:dispatchTouchEvent -- Return:"+ returnValue + " from super");
                    break;

                case MotionEvent.ACTION_CANCEL:
                    Log.d(TAG, "VideoViewController:dispatchTouchEvent -- ACTION_CANCEL");
                    returnValue = true;
                    break;

                case MotionEvent.ACTION_UP:
                    Log.d(TAG, "VideoViewController:dispatchTouchEvent -- ACTION_UP");
                    // Tapping while paused and showing hides the bar. Any other ACTION_UP falls
                    // through to the default branch.
                    if ( mShowing && mPlayer != null && !mPlayer.isPlaying()) {
                        preMotionEvent = null;
                        preMotionEventX = -1;
                        hide();
                        returnValue = true;
                        break;
                    }
                default:
                    returnValue = super.dispatchTouchEvent(ev);
                    Log.d(TAG, "VideoViewController:dispatchTouchEvent -- Return:"+ returnValue + " from super");
                    break;
            }
        }

        return returnValue;
    }

    public void setVideoKeyListener(VideoKeyListener videoKeyListener) {
        mVideoKeyListener = videoKeyListener;
    }

    public void setGestureListener(GestureListener gestureListener) {
        mGestureListener = gestureListener;
    }

    /**
     * The mode is stored even when it is unrecognised, so later setEnabled(true) and setProgress
     * calls still see it.
     */
    public void setMode(int mode) {
        Log.d(TAG, "setMode:mode=" + mode + " currentMode=" + currentMode);
        currentMode = mode;
        switch (mode) {
        case MODE_GALLERY:
        case MODE_CAMERA:
            setModeNormal();
            break;
        case MODE_LIVE_STREAMING:
            setModeLive();
            break;
        case MODE_PROGRESSIVE_DOWNLOAD:
            setModePd();
            break;
        default:
            Log.d(TAG, "invalid launch mode " + mode);
            break;
        }
    }

    /**
     * Makes no change at all unless all four controls exist. Live playback shows an indeterminate,
     * disabled bar, hides the total time, and dims each button to alpha 127 of 255 and disables
     * it.
     */
    public void setModeLive() {
        Log.d(TAG, "setModeLive");
        if ((mInfoButton != null) && (mProgress != null) &&
            (mPauseButton != null) && (mVolumeButton != null)) {

            mProgress.setIndeterminate(true);
            mProgress.setEnabled(false);
            if (mTotalTime != null) {
                mTotalTime.setVisibility(View.INVISIBLE);
            }

            mInfoButton.setAlpha(127);
            mInfoButton.setEnabled(false);
            mVolumeButton.setAlpha(127);
            mVolumeButton.setEnabled(false);
            mPauseButton.setAlpha(127);
            mPauseButton.setEnabled(false);
        }
    }

    /**
     * Progressive download keeps seeking and play/pause active, and dims and disables info and
     * volume.
     */
    public void setModePd() {
        Log.d(TAG, "setModePd");
        if ((mInfoButton != null) && (mProgress != null) &&
            (mPauseButton != null) && (mVolumeButton != null)) {

            mProgress.setEnabled(true);

            if (mTotalTime != null) {
                mTotalTime.setVisibility(View.VISIBLE);
            }

            mInfoButton.setAlpha(127);
            mInfoButton.setEnabled(false);
            mVolumeButton.setAlpha(127);
            mVolumeButton.setEnabled(false);
            mPauseButton.setAlpha(255);
            mPauseButton.setEnabled(true);
        }
    }

    /**
     * Gallery and camera playback enable every control at full alpha, again only when all four
     * controls exist.
     */
    public void setModeNormal() {
        Log.d(TAG, "setModeNormal");
        if ((mInfoButton != null) && (mProgress != null) &&
            (mPauseButton != null) && (mVolumeButton != null)) {

            mProgress.setEnabled(true);

            if (mTotalTime != null) {
                mTotalTime.setVisibility(View.VISIBLE);
            }
            mInfoButton.setAlpha(255);
            mInfoButton.setEnabled(true);
            mVolumeButton.setAlpha(255);
            mVolumeButton.setEnabled(true);
            mPauseButton.setAlpha(255);
            mPauseButton.setEnabled(true);
        }
    }

}
