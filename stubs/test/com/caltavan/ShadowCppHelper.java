/*
 * Stand-in for the Cocos engine's native (C++) reply side: a Robolectric shadow of CppHelper's
 * native methods that records each reply in order as "ok|error|data key function payload".
 */
package com.caltavan;

import java.util.*;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CppHelper.class)
public class ShadowCppHelper {
    public static final List<String> replies = new ArrayList<>();

    @Implementation
    protected static void sentOKCallback(String key, String function, String msg) {
        replies.add("ok " + key + " " + function + " " + msg);
    }

    @Implementation
    protected static void sentErrorCallback(String key, String function, String msg) {
        replies.add("error " + key + " " + function + " " + msg);
    }

    @Implementation
    protected static void sentCallbackWithData(String key, String function, byte[] data) {
        replies.add("data " + key + " " + function + " " + Arrays.toString(data));
    }
}
