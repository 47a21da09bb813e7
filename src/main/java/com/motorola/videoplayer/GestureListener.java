/*
 * Scroll callback, implemented by GestureListenerImpl and reached from CustomVideoView.
 */
package com.motorola.videoplayer;

import android.view.MotionEvent;

public interface GestureListener {
    boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    
}
