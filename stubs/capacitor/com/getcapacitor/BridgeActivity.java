// Stand-in for Capacitor 2's BridgeActivity, the host of the web app: it creates the app's plug-ins and
// lets the web side reach them by name. No WebView is run; the web side is whoever calls getPlugin.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final Map<String, Plugin> plugins = new HashMap<>();

    /**
     * No WebView or bridge is created; plug-ins only get their context and load.
     */
    protected void init(Bundle savedInstanceState, List<Class<? extends Plugin>> pluginClasses) {
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = this;
                plugin.load();
                plugins.put(pluginClass.getSimpleName(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + pluginClass.getName(), e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }
}
