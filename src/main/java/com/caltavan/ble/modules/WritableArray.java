/*
 * Adds ints and nested map objects to the wrapped JSON array.
 */
package com.caltavan.ble.modules;

public class WritableArray extends ReadableArray {
    public void pushInt(int value) {
        array.put(value);
    }

    public void pushMap(WritableMap map) {
        array.put(map.object);
    }
}
