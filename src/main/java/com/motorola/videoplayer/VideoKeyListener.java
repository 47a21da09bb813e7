/*
 * Single-method callback through which key codes and their events are handed to a listener.
 */
package com.motorola.videoplayer;

import android.view.KeyEvent;

public interface VideoKeyListener {
    public void onKey(int keyCode, KeyEvent event);
}
