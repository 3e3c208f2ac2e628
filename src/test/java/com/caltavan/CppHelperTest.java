package com.caltavan;

import static org.junit.Assert.assertEquals;

import com.caltavan.ble.modules.Callback;

import org.junit.Test;

import java.util.Arrays;

public class CppHelperTest extends BridgeTestBase {
    @Test
    public void invokeWithRetSendsTheErrorSlotOrTheDataUnderItsKey() {
        Callback callback = new Callback("k", "f") {
            @Override
            public void invoke(Object... results) {
            }
        };
        CppHelper.invokeWithRet(callback, "rssi", "boom", 1);
        CppHelper.invokeWithRet(callback, null);
        CppHelper.invokeWithRet(callback, "");
        CppHelper.invokeWithRet(callback, "", null, "[1]");
        CppHelper.invokeWithRet(callback, "rssi", null, -60);
        CppHelper.invokeWithRet(callback, null, (Object) null);
        assertEquals(Arrays.asList("error k f boom", "ok k f {}", "ok k f [1]", "ok k f {\"rssi\":-60}"), replies);
    }
}
