/*
 * Read view of a JSON array parsed from text; a bad string throws JSONException, and getters use
 * opt, so an index out of range gives a default instead of an exception.
 */
package com.caltavan.ble.modules;

import org.json.JSONArray;
import org.json.JSONException;

public class ReadableArray {
    protected final JSONArray array;

    public ReadableArray() {
        array = new JSONArray();
    }

    public ReadableArray(String json) throws JSONException {
        array = new JSONArray(json);
    }

    public int size() {
        return array.length();
    }

    public int getInt(int index) {
        return array.optInt(index);
    }

    public String getString(int index) {
        return array.optString(index);
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
