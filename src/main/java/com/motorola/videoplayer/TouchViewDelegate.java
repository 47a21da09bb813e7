/*
 * Widens a view's touch target by a margin and forwards events that land in it to that view. The
 * constructor records the view's screen position and builds an inclusive screen rectangle around
 * it, enlarged on the sides picked by mode and clamped to the screen. dispatchTouchEvent tests
 * each event's raw coordinates against that rectangle. An ACTION_DOWN inside it sets
 * isEventCaught, so every later event is forwarded wherever it lands until ACTION_UP or
 * ACTION_CANCEL. The view must already be laid out when the constructor runs, because its position
 * and size are read only once.
 */
package com.motorola.videoplayer;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Widens the touch area of a view by a margin and forwards events that land in it to that view,
 * shifted to the view's own origin.
 */
public class TouchViewDelegate {
    public final static int MODE_H = 1;
    public final static int MODE_V = 2;
    /**
     * Equals 3 by bitwise OR, but the constructor matches exact values, so any mode other than 1,
     * 2 or 3 leaves the rectangle unwidened.
     */
    public final static int MODE_BOTH = MODE_H | MODE_V;
    
    private static final String TAG = "com.motorola.android.videoplayer";
    private View mDelegateView;
    private boolean isEventCaught = false;
    private int left = -1;
    private int top = -1;
    private int right = -1;
    private int bottom = -1;
    private int mDelta = -1;
    /**
     * Screen position of the view, captured once and reused to shift every forwarded event into
     * the view's own coordinates.
     */
    private int[] selfLoc = new int[2];
    
    
    public TouchViewDelegate(View delegateView, int mode, int delta) {
        mDelegateView = delegateView;
        mDelta = delta;
        mDelegateView.getLocationOnScreen(selfLoc);
        left = selfLoc[0];
        top = selfLoc[1];
        // The bounds are inclusive, hence the minus one: a view at left 100 with width 50 gets
        // right 149.
        right = left + delegateView.getWidth() - 1;
        bottom = top + delegateView.getHeight() - 1;
        WindowManager wm = (WindowManager) delegateView.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;
        
        switch (mode) {
            case MODE_H:
                // Clamps at the screen edge: with left 30 and delta 50 the bound becomes 0 rather
                // than -20.
                left = left < delta?0:(left - delta);
                right = right + delta > screenW?screenW:(right + delta);
                break;
            case MODE_V:
                top = top < delta?0:(top- delta);
                bottom = bottom + delta > screenH?screenH:(bottom + delta);
                break;
            case MODE_BOTH:
                left = left < delta?0:(left - delta);
                right = right + delta > screenW?screenW:(right + delta);
                top = top < delta?0:(top- delta);
                bottom = bottom + delta > screenH?screenH:(bottom + delta);
                break;
            default:
                break;
        }
        printMe();
    }
    
    public void printMe() {
        // A delta that is zero or negative is logged as an error, because it widens nothing.
        if (mDelta > 0) {
            Log.d(TAG, "mDelta is " + mDelta);
        } else {
            Log.e(TAG, "mDelta is " + mDelta);
        }
        Log.d(TAG, "TouchViewDelegate:TouchViewDelegate:left=" + left + " right=" + right + " top=" + top + " bottom=" + bottom + " width" + mDelegateView.getWidth());
    }
    
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean ret = false;

        // Raw coordinates are used because the bounds are in screen coordinates, not view
        // coordinates.
        int x = (int)event.getRawX();
        int y = (int)event.getRawY();
        
        if (isEventCaught) {
            // After ACTION_DOWN event is caught
            event.offsetLocation(-selfLoc[0], -selfLoc[1]);
            Log.d(TAG,"after caught, event x=" +event.getRawX() + " y=" + event.getRawY() + " action=" + event.getAction());
            if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                // Cleared before dispatch, so the ending event is still delivered while the next
                // gesture must start inside the rectangle again.
                isEventCaught = false;
            }
            ret = mDelegateView.dispatchTouchEvent(event);
            Log.d(TAG,"after caught, ret = " + ret);
        } else {
            // Before ACTION_DOWN event is caught
            if (x >= left && x <= right && y >= top && y <= bottom) {
                // It's seen as normal situation that receives an event first time
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isEventCaught = true;
                }
                Log.d(TAG,"before adjust event x=" +event.getRawX() + " y=" + event.getRawY() + " action=" + event.getAction());
                event.offsetLocation(-selfLoc[0], -selfLoc[1]);
                Log.d(TAG,"event x=" +event.getRawX() + " y=" + event.getRawY() + " action=" + event.getAction());
                // Focus is requested before every forwarded event outside a latched gesture, so
                // the delegate view owns focus when it handles the touch.
                mDelegateView.requestFocus();
                ret = mDelegateView.dispatchTouchEvent(event);
            }
        }
        
        return ret;
    }
}
