/*
 * Read view of a JSON object parsed from text; getInt uses opt, so a missing or non-numeric key
 * gives 0 instead of throwing.
 */
package com.caltavan.ble.modules;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadableMap {
    protected final JSONObject object;

    public ReadableMap() {
        object = new JSONObject();
    }

    public ReadableMap(String json) throws JSONException {
        object = new JSONObject(json);
    }

    public boolean hasKey(String name) {
        return object.has(name);
    }

    public int getInt(String name) {
        return object.optInt(name);
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
