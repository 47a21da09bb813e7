/*
 * Turns left and right D-pad events into seek or track-change calls on a CustomVideoView, and
 * passes the down events of other keys to its onKeyDown. getActionForKey keeps a short history:
 * the pending key code and a count of its downs. A single press and release of one key maps to
 * next or previous, while each repeated down of a held key maps to forward or rewind. The history
 * resets on release or when a different key goes down. In live streaming mode, left and right skip
 * both the history and the view.
 */
package com.motorola.videoplayer;

import android.util.Log;
import android.view.KeyEvent;

public class VideoKeyListenerImpl implements VideoKeyListener {
    /**
     * nothing means the event was absorbed on purpose; invalid reaches the error log in onKey.
     */
    public enum KeyAction{
        forward,
        rewind,
        next,
        previous,
        invalid,
        nothing
    }
    
    private final static String TAG = "com.motorola.android.videoplayer";
    
    private CustomVideoView mView = null;
    
    /**
     * -1 means no key is pending; sameKeyCount counts downs of the pending key.
     */
    private int preKeyCode = -1;
    private int sameKeyCount = 0;
    
    public VideoKeyListenerImpl(CustomVideoView view) {
        mView = view;
    }
    
    public void onKey(int keyCode, KeyEvent event) {
        Log.d(TAG, "VideoKeyListenerImpl:onKey:onKey from controller." + keyCode);
        
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // In live streaming, left and right keys are ignored and the history is not touched.
            if (mView.getMode() != PlayerUtils.Defs.MODE_LIVE_STREAMING) {
                KeyAction action = getActionForKey(keyCode, event.getAction());
                Log.d(TAG, "VideoKeyListenerImpl:onKey:action is " + action);
                switch (action) {
                    case forward:
                        mView.forward();
                        break;
                    case rewind:
                        mView.rewind();
                        break;
                    case next:
                        mView.nextVideo();
                        break;
                    case previous:
                        mView.preVideo();
                        break;
                    case nothing:
                        return;
                    default:
                        Log.e(TAG, "VideoKeyListenerImpl:onKey:Invalid key sequence met.[keycode=" + keyCode +",keyAction=" + event.getAction() +"]");
                        break;
                }
            }
        } else {
        
        // For other keys only down events reach the view; up events are dropped.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            mView.onKeyDown(keyCode, event);
        }
        
        }
    }
    
    private void resetKeyHistory() {
        preKeyCode = -1;
        sameKeyCount = 0;
    }
    
    private KeyAction getActionForKey(int keyCode, int keyAction) {
        KeyAction action = KeyAction.invalid;
        
        // Trace: RIGHT down stores RIGHT with count 1 and returns nothing, then RIGHT up with
        // count 1 gives next. If RIGHT is held, the repeated downs raise the count to 2, 3 and so
        // on, and each returns forward; the final up then resets and returns nothing.
        if (preKeyCode == -1) {
            // An up with no pending key stays invalid.
            if (keyAction == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    preKeyCode = keyCode;
                    incSameKeyCount();
                    action = KeyAction.nothing;
                    Log.d(TAG, "VideoKeyListenerImpl:getActionForKey,return nothing111!!");
                }
            }
        } else {
            if (keyAction == KeyEvent.ACTION_DOWN) {
                // A different key going down clears the history and is not itself recorded, so the
                // following down starts fresh.
                if (keyCode != preKeyCode) {
                    resetKeyHistory();
                    action = KeyAction.invalid;
                } else {
                    incSameKeyCount();
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        action = KeyAction.rewind;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        action = KeyAction.forward;
                    }
                }
            } else if (keyAction == KeyEvent.ACTION_UP) {
                if (sameKeyCount == 1) {
                    resetKeyHistory();
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        action = KeyAction.previous;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        action = KeyAction.next;
                    }
                } else {
                    resetKeyHistory();
                    action = KeyAction.nothing;
                    Log.d(TAG, "VideoKeyListenerImpl:getActionForKey,return nothing222!!");
                }
            }
        }
        return action;
    }
    
    public int getPreKeyCode() {
        return preKeyCode;
    }

    public void setPreKeyCode(int preKeyCode) {
        this.preKeyCode = preKeyCode;
    }
    
    public void incSameKeyCount() {
        sameKeyCount ++;
    }
}
