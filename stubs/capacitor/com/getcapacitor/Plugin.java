// Stand-in for Capacitor 2's Plugin base class: its context, event listeners, one saved call and the destroy hook.
package com.getcapacitor;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {
    Context context;
    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();
    private PluginCall savedCall;

    public Context getContext() {
        return context;
    }

    public void load() {
    }

    /** Called when the host activity is destroyed. */
    protected void handleOnDestroy() {
    }

    /** Keeps the call under its "eventName": every later event of that name is resolved on it. */
    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName"), name -> new CopyOnWriteArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls != null) {
            for (PluginCall call : calls) {
                call.resolve(data);
            }
        }
    }

    public void saveCall(PluginCall call) {
        savedCall = call;
    }

    public PluginCall getSavedCall() {
        return savedCall;
    }

    public void freeSavedCall() {
        savedCall = null;
    }
}
