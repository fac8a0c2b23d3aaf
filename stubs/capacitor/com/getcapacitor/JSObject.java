// Stand-in for Capacitor 2's JSObject: a JSON object passed between the web side and a plug-in.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /** Like Capacitor's, null for a missing key instead of an exception. */
    @Override
    public String getString(String key) {
        return has(key) ? optString(key) : null;
    }
}
