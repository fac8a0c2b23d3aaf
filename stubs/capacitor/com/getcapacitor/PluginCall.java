// Stand-in for Capacitor 2's PluginCall: one call from the web side, with its data, and the way back for
// its results. Every resolve and reject goes to the Callback given by whoever made the call.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    /** The web side's end of a call: data is null for a reject, error is null for a resolve. */
    public interface Callback {
        void result(JSObject data, String error, Exception exception);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String key) {
        return data.getString(key);
    }

    public JSObject getObject(String key) {
        JSONObject value = data.optJSONObject(key);
        if (value == null || value instanceof JSObject) {
            return (JSObject) value;
        }
        try {
            return new JSObject(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        // Answers at once on the calling thread; Capacitor sends it to the WebView.
        callback.result(result, null, null);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, Exception exception) {
        callback.result(null, message, exception);
    }
}
