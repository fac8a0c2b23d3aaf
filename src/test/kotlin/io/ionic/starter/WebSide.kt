package io.ionic.starter

import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The web side of the app for the tests and the start example: launches MainActivity as the host does,
 * calls its AndroidUsb plug-in and keeps (and, with echo, prints) every resolve, reject and event.
 */
class WebSide(private val echo: Boolean = false) {
    /**
     * setup() runs MainActivity.onCreate, so the plug-in is registered before getPlugin looks it
     * up.
     */
    val plugin = Robolectric.buildActivity(MainActivity::class.java).setup().get().getPlugin("AndroidUsb") as AndroidUsb
    /**
     * Copy-on-write, since data events may be added from another thread while a test reads the
     * list.
     */
    val results = CopyOnWriteArrayList<String>()

    /** A call named [name] for the results, with [data] as its arguments. */
    fun call(name: String, vararg data: Pair<String, Any>) =
        PluginCall(JSObject().apply { data.forEach { put(it.first, it.second) } }) { result, error, _ ->
            val line = if (error != null) "$name rejected: $error" else "$name: $result"
            // One line per resolve, reject or event; a listener's call gets one line per event.
            results.add(line)
            if (echo) println(line)
        }

    /** Subscribes to [eventName], as the web side's addListener does. */
    fun listen(eventName: String) = plugin.addListener(call(eventName, "eventName" to eventName))

    /** Delivers the broadcasts waiting on the main thread. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
