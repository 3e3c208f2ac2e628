/* Stand-in for the Cocos engine's com.cocos.lib.GlobalObject: the game's activity, set by the host. */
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
