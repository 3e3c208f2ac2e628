package com.caltavan.ble.modules;

/**
 * A reply channel for one call: key is the caller's request key and functionKey the name of the
 * called function. invoke takes results in (error, data) order.
 */
public abstract class Callback {
    private final String key;
    private final String functionKey;

    public Callback(String key, String functionKey) {
        this.key = key;
        this.functionKey = functionKey;
    }

    public String getkey() {
        return key;
    }

    public String getFunctionkey() {
        return functionKey;
    }

    public abstract void invoke(Object... results);
}
