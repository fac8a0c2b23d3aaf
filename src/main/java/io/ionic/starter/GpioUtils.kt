/*
 * Toggles GPIO port 7 as a square wave: a lazily created singleton runs one coroutine on the IO
 * dispatcher that writes low, waits one second, then alternates high and low every three seconds
 * until stopGpioThread cancels it. Each level is sent as an Android broadcast through the
 * application object that MyApplication.onCreate stores, so that must run first.
 */
package io.ionic.starter

import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GpioUtils {
    companion object {
        @JvmStatic
        val instance: GpioUtils by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GpioUtils()
        }
    }

    private val scope = CoroutineScope(Job() + Dispatchers.IO)
    private var job: Job? = null
    fun startGpioThread() {
        // Starts a loop only when no job is active, so repeated calls don't stack loops.
        if (job?.isActive != true) {
            job = scope.launch {
                gpioWriteLow()
                delay(1000)
                var level = true
                while (true) {
                    if (level) {
                        //gpio为高电平
                        gpioWriteHigh()
                    } else {
                        //gpio为低电平
                        gpioWriteLow()
                    }
                    level = !level
                    // Cancellation takes effect at this delay, so a stopped loop may leave the pin
                    // at either level.
                    delay(3000)
                }
            }
        }
    }

    fun stopGpioThread() {
        if (job?.isActive == true) {
            job?.cancel()
        }
    }

    val ACTION_GPIO_WRITE: String = ""

    private fun gpioWriteHigh() {
        gpioWrite("7", "1")
    }

    private fun gpioWriteLow() {
        gpioWrite("7", "0")
    }

    /**
     * gpio写入
     *
     * @param gpio   端口号
     * @param status 电平，"1"高/"0"低
     */
    private fun gpioWrite(gpio: String?, status: String?) {
        val intent = Intent()
        intent.action = ACTION_GPIO_WRITE
        intent.putExtra("", gpio)
        intent.putExtra("", status)
        MyApplication.application.sendBroadcast(intent)
    }
}
