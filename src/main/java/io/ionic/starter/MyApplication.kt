/*
 * Application subclass that on startup initialises the utilcode library, publishes itself in the
 * companion's application field for code without a Context, and turns console logging off.
 */
package io.ionic.starter

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils


class MyApplication : MultiDexApplication() {
    companion object {
        lateinit var application: MyApplication
    }

    override fun onCreate() {
        super.onCreate()



        Utils.init(this)
        application = this

        LogUtils.getConfig().setSingleTagSwitch(false)
        LogUtils.getConfig().setConsoleSwitch(false)
        MultiDex.install(this)
    }

}
