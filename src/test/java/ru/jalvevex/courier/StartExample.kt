/*
 * The start: does the JS side's part of the app under Robolectric, with the JS runtime of stubs/.
 * It registers the headless task, gets GeolocationHeadlessModule from the app's React context as JS
 * does, starts the service, lets it tick, stops it and prints what happened. Not a test: run it
 * with the README's start command.
 */
package ru.jalvevex.courier

import android.Manifest
import android.os.Looper
import android.os.SystemClock

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import ru.jalvevex.courier.geolocationheadless.GeolocationHeadlessModule
import ru.jalvevex.courier.geolocationheadless.GeolocationHeadlessTaskService

import stubs.JsPromise
import stubs.StubAppRegistry

@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE_LOCATION
        )
        StubAppRegistry.registerHeadlessTask("geolocation-headless-task") { _, finish ->
            println("geolocation-headless-task runs at ${SystemClock.elapsedRealtime()} ms")
            finish()
        }

        val module = app.reactHost!!.currentReactContext!!
            .getNativeModule("GeolocationHeadlessModule") as GeolocationHeadlessModule
        val started = JsPromise()
        module.start(2000.0, started.promise)
        println("start(2000.0): ${started.outcomes}")

        // Android starts the service from the intent that the module sent.
        val service = Robolectric.buildService(
            GeolocationHeadlessTaskService::class.java,
            shadowOf(app).nextStartedService
        ).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))

        val stopped = JsPromise()
        module.stop(stopped.promise)
        println("stop(): ${stopped.outcomes}")
        if (shadowOf(app).nextStoppedService != null) {
            service.destroy()
            println("the service ended")
        }
    }
}
