/*
 * Gets one location fix for a promise. A cached GPS or network fix no older than five minutes is
 * used at once; otherwise live updates are requested from every enabled provider, the first valid
 * one wins, and the request is rejected after 15 seconds. Every step runs on the main looper
 * (posted starts and cancels, update callbacks, the timeout), so pending and each request's state
 * are touched from one thread. cleanup makes finish and fail settle the promise exactly once,
 * whichever comes first.
 */
package expo.modules.xunyuamap

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.Promise

class CyvedorForegroundLocation(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    // Requests still waiting for a location update, so cancelAll can fail them.
    private val pending = mutableSetOf<Request>()

    fun current(promise: Promise) {
        main.post { Request(promise).start() }
    }

    fun cancelAll() {
        // Iterates over a copy because fail removes the request from pending through cleanup.
        main.post { pending.toList().forEach { it.fail("定位已停止，请返回寻羽重试") } }
    }

    private inner class Request(private val promise: Promise) : LocationListener {
        private var finished = false
        private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        private val timeout = Runnable { fail("定位时间过长，请到开阔处重试") }

        fun start() {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return fail("请在系统设置中为寻羽开启精确位置")
            }
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
            if (providers.isEmpty()) return fail("请开启手机系统定位服务")
            // Elapsed-realtime ages are in nanoseconds, so 300_000_000_000 is five minutes, and a
            // fix with a negative age is excluded. Among the remaining fixes, the one with the
            // smallest accuracy radius wins.
            providers.mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                .filter { valid(it) && SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos in 0..300_000_000_000 }
                .minByOrNull { it.accuracy }
                ?.let { return finish(it) }
            // The request is registered before updates are requested so cancelAll can reach it,
            // and the 15000 ms timeout rejects it if no valid update arrives.
            pending.add(this)
            main.postDelayed(timeout, 15000)
            var requested = false
            providers.forEach {
                try {
                    manager.requestLocationUpdates(it, 0, 0f, this, Looper.getMainLooper())
                    requested = true
                } catch (e: Exception) {
                }
            }
            // If every provider threw, fail also clears the timeout and the pending entry.
            if (!requested) fail("系统定位暂不可用，请稍后重试")
        }

        /**
         * The MAX_VALUE checks are false for NaN and infinity. Fixes without accuracy, or coarser
         * than 100 m, are ignored here and in onLocationChanged, so such updates keep the request
         * waiting.
         */
        private fun valid(value: Location) =
            kotlin.math.abs(value.latitude) <= Double.MAX_VALUE &&
                kotlin.math.abs(value.longitude) <= Double.MAX_VALUE &&
                value.latitude in -90.0..90.0 &&
                value.longitude in -180.0..180.0 &&
                value.hasAccuracy() &&
                value.accuracy <= 100f

        override fun onLocationChanged(location: Location) {
            if (valid(location)) finish(location)
        }

        /**
         * Returns true only on the first call, so later updates, timeouts or cancels do nothing.
         */
        private fun cleanup(): Boolean {
            if (finished) return false
            finished = true
            main.removeCallbacks(timeout)
            pending.remove(this)
            runCatching { manager.removeUpdates(this) }
            return true
        }

        private fun finish(location: Location) {
            if (!cleanup()) return
            promise.resolve(
                mapOf(
                    "latitude" to location.latitude,
                    "longitude" to location.longitude,
                    "accuracy" to location.accuracy.toDouble(),
                    "timestamp" to location.time.toDouble(),
                ),
            )
        }

        fun fail(message: String) {
            if (cleanup()) promise.reject("ERR_CYVEDOR_FOREGROUND_LOCATION", message, null)
        }

        @Deprecated("Framework compatibility callback")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
    }
}
