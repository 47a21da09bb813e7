/*
 * Stand-in for the framework's PolicyManager, which later Android releases removed. It makes
 * windows the way the framework itself now does, as a PhoneWindow.
 */
package com.android.internal.policy;

import android.content.Context;
import android.view.Window;

public final class PolicyManager {
    private PolicyManager() {
    }

    public static Window makeNewWindow(Context context) {
        return new PhoneWindow(context);
    }
}
