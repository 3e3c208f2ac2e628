package com.caltavan.ble.modules;

/** The reply to one call: the caller's request key and the function's name; results are (error, data). */
public abstract class Callback {
    private final String key;
    private final String functionKey;

    public Callback(String key, String functionKey) {
        this.key = key;
        this.functionKey = functionKey;
    }

    public String getKey() {
        return key;
    }

    public String getFunctionKey() {
        return functionKey;
    }

    public abstract void invoke(Object... results);
}
