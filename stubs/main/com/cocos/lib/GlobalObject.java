/*
 * Stand-in for the Cocos engine's com.cocos.lib.GlobalObject, which holds the game's activity.
 * The host (the engine, or a test or example) sets the activity; the bridge reads it.
 */
package com.cocos.lib;

import android.app.Activity;

public class GlobalObject {
    private static Activity activity;

    public static void setActivity(Activity value) {
        activity = value;
    }

    public static Activity getActivity() {
        return activity;
    }
}
