package com.motorola.videoplayer;

import android.util.Log;
import android.view.MotionEvent;

/**
 * An implementation of the interface GestureListener.
 * If a gesture happens on controller, gesture listener
 * will receive the event.
 * 
 *
 */
public class GestureListenerImpl implements GestureListener {
    private static final String TAG = "com.motorola.android.videoplayer";
    
    private CustomVideoView mView;
    
    
    public GestureListenerImpl(CustomVideoView video) {
        mView = video;
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
    	Log.d(TAG, "GestureListenerImpl:onScroll:Get gesture from controller.");
        // Only gallery mode switches videos, and only for mostly horizontal scrolls. distanceX is
        // the previous X minus the current X, so a positive value means the finger moved left.
        if(mView.getMode() == PlayerUtils.Defs.MODE_GALLERY) {
        	if(Math.abs(distanceX) >Math.abs(distanceY)) {
        		// switch to next or previous video...
        		if(distanceX > 0) {
        			mView.nextVideo();
        		} else {
        			// Calls notifyPre directly, so a swipe skips the 5-second restart rule that
        			// preVideo applies.
        			mView.notifyPre();
        		}
        	}
        }
        
        return false;
    }


}
