/*
 * Lets the React Native JS side start and stop a foreground location service, using
 * companion-object state that it shares with GeolocationHeadlessTaskService. start() stores the
 * tick interval and checks permissions. It then bumps a generation counter, marks a start as
 * requested and starts the service, and the service later reports when startForeground() succeeds.
 * stop() and the service both go through stopService(), which stops the service at once if it is
 * promoted or was never requested. Otherwise stopService() leaves a pending stop for the service
 * to consume. All compound updates to this state happen under one lock.
 */
package ru.jalvevex.courier.geolocationheadless

import permissions.PermissionChecker

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.util.concurrent.atomic.AtomicBoolean

class GeolocationHeadlessModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /**
     * React Native exposes the module to JS under this name.
     */
    override fun getName(): String = "GeolocationHeadlessModule"

    @ReactMethod
    fun start(intervalMs: Double, promise: Promise) {
        try {
            synchronized(lock) {
                // A zero or negative interval keeps the previous value, and a fractional one is
                // truncated, so 1500.7 becomes 1500 ms.
                if (intervalMs > 0) {
                    currentIntervalMs = intervalMs.toLong()
                }

                // Already started: cancel any pending stop and report success
                // without starting the service a second time.
                if (isStartRequested) {
                    // If a stop() came in before promotion and left a pending stop, a repeated
                    // start() withdraws it here, so the service keeps running.
                    pendingStop.set(false)
                    promise.resolve(null)
                    return
                }

                // A location foreground service needs the location permissions and,
                // on Android 12+, may only be started while the app is allowed to.
                if (!PermissionChecker.hasRequiredPermissions(context)) {
                    promise.reject(
                        "GEOLOCATION_HEADLESS_PERMISSION_DENIED",
                        "Location permissions required for foreground location service are not granted"
                    )
                    return
                }
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        !PermissionChecker.isForegroundServiceStartAllowed(context)
                ) {
                    promise.reject(
                        "GEOLOCATION_HEADLESS_BACKGROUND_START_BLOCKED",
                        "Cannot start foreground location service while app is in background"
                    )
                    return
                }

                val intent = Intent(context, GeolocationHeadlessTaskService::class.java)
                // Bump the generation so an old service instance finishing concurrently
                // can tell it no longer owns the current lifecycle.
                generation += 1
                // The service reads this extra in onStartCommand() and hands it back to
                // clearIfGeneration() when it is destroyed.
                intent.putExtra("generation", generation)

                // This is set before the service exists, so a stop() arriving before
                // startForeground() finishes becomes a pending stop instead of stopping an
                // unpromoted service.
                isStartRequested = true
                isForegroundPromoted.set(false)
                pendingStop.set(false)

                ContextCompat.startForegroundService(context, intent)
            }
            // The early returns exit the function from inside the lock, so they never reach this
            // second resolve.
            promise.resolve(null)
        } catch (error: Exception) {
            // Best-effort cleanup if starting the service failed: the start never happened, so
            // its request is withdrawn and stopService() resets the rest of the state, in one
            // locked step so that a start from another thread cannot come in between.
            synchronized(lock) {
                isStartRequested = false
                stopService(context)
            }
            promise.reject("GEOLOCATION_HEADLESS_START_FAILED", error)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            stopService(context)
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("GEOLOCATION_HEADLESS_STOP_FAILED", error)
        }
    }

    companion object {
        /**
         * This lock guards isStartRequested and generation, and makes each group of flag updates
         * atomic with respect to the others.
         */
        private val lock = Any()
        private var isStartRequested = false
        private val isForegroundPromoted = AtomicBoolean(false)
        private val pendingStop = AtomicBoolean(false)
        @Volatile
        private var currentIntervalMs: Long = 60_000L
        private var generation: Long = 0L

        /** Atomically consumes a pending stop request received before startForeground(). */
        fun consumePendingStop(): Boolean = pendingStop.getAndSet(false)

        fun getIntervalMs(): Long = currentIntervalMs

        /**
         * Taken under the lock, so a concurrent stopService() either sees the promotion or leaves
         * its pending stop before the service consumes it.
         */
        fun markForegroundPromoted() {
            synchronized(lock) { isForegroundPromoted.set(true) }
        }

        /** Clears service lifecycle state owned by [generation], ignoring stale instances. */
        fun clearIfGeneration(generation: Long) {
            synchronized(lock) {
                // For example, start() bumps the generation to 2 while an instance started with 1
                // is still being destroyed. The values differ, so the new start's flags are kept.
                if (generation == GeolocationHeadlessModule.generation) {
                    isForegroundPromoted.set(false)
                    pendingStop.set(false)
                    isStartRequested = false
                }
            }
        }

        /**
         * Stops/cancels the service. If the service entrypoint has been called but
         * startForeground() has not yet promoted it, the stop is recorded until the
         * service consumes it in onStartCommand() immediately after promotion.
         */
        fun stopService(context: Context) {
            synchronized(lock) {
                // There are two cases: nothing was requested, or the service has reached the
                // foreground. Either way the service can be stopped at once and all flags reset.
                if (!isStartRequested || isForegroundPromoted.get()) {
                    context.stopService(Intent(context, GeolocationHeadlessTaskService::class.java))
                    isStartRequested = false
                    isForegroundPromoted.set(false)
                    pendingStop.set(false)
                } else {
                    // The service is requested but not yet promoted, so the stop is left for
                    // onStartCommand() to act on.
                    pendingStop.set(true)
                }
            }
        }
    }
}
