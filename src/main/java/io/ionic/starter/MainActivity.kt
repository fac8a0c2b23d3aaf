package io.ionic.starter

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.getcapacitor.Plugin

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plug-ins not listed in init are not registered, so AndroidUsb must stay in this list.
        super.onCreate(savedInstanceState)

        // Initializes the Bridge with the app's own plug-ins
        init(savedInstanceState, arrayListOf<Class<out Plugin>>(AndroidUsb::class.java))
    }
}
