package com.caltavan;

import android.app.Activity;

import com.caltavan.ble.BleManager;
import com.cocos.lib.GlobalObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

/** The host's part: a fresh game activity, a new BleManager and an empty reply record per test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCppHelper.class)
public abstract class BridgeTestBase {
    protected final List<String> replies = ShadowCppHelper.replies;
    protected Activity activity;

    @Before
    public void setUpHost() throws ReflectiveOperationException {
        Field instance = BleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalObject.setActivity(activity);
        replies.clear();
    }

    protected String last() {
        return replies.get(replies.size() - 1);
    }
}
