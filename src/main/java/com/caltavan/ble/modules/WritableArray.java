package com.caltavan.ble.modules;

/** A JSON array built as a reply. */
public class WritableArray extends ReadableArray {
    public void pushInt(int value) {
        array.put(value);
    }

    public void pushMap(WritableMap map) {
        array.put(map.object);
    }
}
