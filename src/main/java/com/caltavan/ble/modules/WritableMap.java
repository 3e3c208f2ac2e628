/*
 * Builder over the wrapped JSON object: each put turns a JSONException into an
 * IllegalArgumentException, and putArray nests the array's own JSONArray, so later pushes to it
 * still appear.
 */
package com.caltavan.ble.modules;

import org.json.JSONException;

public class WritableMap extends ReadableMap {
    public WritableMap() {
    }

    public WritableMap(String json) throws JSONException {
        super(json);
    }

    public void putString(String name, String value) {
        put(name, value);
    }

    public void putInt(String name, int value) {
        put(name, value);
    }

    public void putArray(String name, WritableArray value) {
        put(name, value.array);
    }

    private void put(String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
