/*
 * Checks GeolocationHeadlessModule from the JS side: each test calls start or stop with a
 * JsPromise, reads its outcomes, then asks the app's Robolectric shadow which service intents were
 * sent. The module's request state is reached through class-level calls, not an instance, so it
 * carries over from one test to the next; setUp clears it and drains the stop intent that clearing
 * sends. The module is looked up by name in the app's React context, as JS finds it. Permissions
 * start ungranted, and tests that need a start grant them.
 */
package ru.jalvevex.courier.geolocationheadless

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Process

import com.facebook.react.bridge.BridgeReactContext

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import ru.jalvevex.courier.MainApplication

import stubs.JsPromise

@RunWith(RobolectricTestRunner::class)
class GeolocationHeadlessModuleTest {

    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private lateinit var module: GeolocationHeadlessModule

    @Before
    fun setUp() {
        // The module's state outlives each test's app: begin with no start requested.
        GeolocationHeadlessModule.markForegroundPromoted()
        // With promotion marked, this stop acts at once and clears the state, where an unpromoted
        // stop would only be left pending.
        GeolocationHeadlessModule.stopService(app)
        // Reading the intent removes it, so later assertions see only intents sent by the test
        // itself.
        shadowOf(app).nextStoppedService
        module = app.reactHost!!.currentReactContext!!
            .getNativeModule("GeolocationHeadlessModule") as GeolocationHeadlessModule
    }

    /**
     * Returns the settled outcomes, "resolved" or a reject code. One test passes a module whose
     * context refuses service starts.
     */
    private fun start(intervalMs: Double, module: GeolocationHeadlessModule = this.module) =
        JsPromise().also { module.start(intervalMs, it.promise) }.outcomes

    private fun stop() = JsPromise().also { module.stop(it.promise) }.outcomes

    /**
     * Fine location plus the location service type is enough for a start on any SDK.
     */
    private fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.FOREGROUND_SERVICE_LOCATION
    )

    @Test
    fun theAppHandsTheModuleToReactNativeUnderItsName() {
        // The name the module reports must be the one the lookup uses.
        val found = app.reactHost!!.currentReactContext!!.getNativeModule(module.name)
        assertEquals("GeolocationHeadlessModule", module.name)
        assertTrue(found is GeolocationHeadlessModule)
    }

    @Test
    fun startRejectsWithoutTheLocationPermissions() {
        assertEquals(listOf("GEOLOCATION_HEADLESS_PERMISSION_DENIED"), start(60_000.0))
        // From Android 14 location alone is not enough: the service type needs its own permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(listOf("GEOLOCATION_HEADLESS_PERMISSION_DENIED"), start(60_000.0))
        // Neither rejected start sent a service intent.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun startRejectsWhileTheAppIsInTheBackground() {
        grantPermissions()
        // IMPORTANCE_CACHED is numerically above IMPORTANCE_VISIBLE, so PermissionChecker's
        // importance <= IMPORTANCE_VISIBLE check fails for this process.
        val background = ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid()
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(background))
        assertEquals(listOf("GEOLOCATION_HEADLESS_BACKGROUND_START_BLOCKED"), start(60_000.0))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun startStartsTheServiceOnceAndARepeatedStartWithdrawsAPendingStop() {
        grantPermissions()
        // 1500.7 ms is kept as 1500 ms: the fraction is dropped.
        assertEquals(listOf("resolved"), start(1500.7))
        val intent = shadowOf(app).nextStartedService
        assertEquals(GeolocationHeadlessTaskService::class.java.name, intent.component!!.className)
        // The generation extra is compared across starts at the end of
        // stopStopsAtOnceWhenNeverRequestedOrOncePromoted.
        assertTrue(intent.hasExtra("generation"))
        assertEquals(1500L, GeolocationHeadlessModule.getIntervalMs())

        // The service is not promoted yet, so stop() leaves a pending stop that start() withdraws.
        assertEquals(listOf("resolved"), stop())
        // No stop intent is sent, because the service has not yet been promoted.
        assertNull(shadowOf(app).nextStoppedService)
        // A start that withdraws a pending stop sends no new intent and leaves the interval at
        // 1500, not 0.
        assertEquals(listOf("resolved"), start(0.0))
        assertNull(shadowOf(app).nextStartedService)
        // False means the pending stop is already gone, so onStartCommand would not stop the
        // service.
        assertFalse(GeolocationHeadlessModule.consumePendingStop())
        assertEquals(1500L, GeolocationHeadlessModule.getIntervalMs())
    }

    @Test
    fun startRejectsWhenTheServiceCannotBeStarted() {
        grantPermissions()
        // A React context wraps the application context, so the refusing context stands in for it.
        val refusing = object : ContextWrapper(app) {
            // Returning itself makes the module's start reach the throwing startForegroundService
            // below, not the real app.
            override fun getApplicationContext() = this

            override fun startForegroundService(service: Intent): ComponentName =
                throw IllegalStateException("foreground service start not allowed")
        }
        val outcomes = start(60_000.0, GeolocationHeadlessModule(BridgeReactContext(refusing)))
        // The exception from startForegroundService becomes a reject, not a crash.
        assertEquals(listOf("GEOLOCATION_HEADLESS_START_FAILED"), outcomes)
        // The failed start withdrew its request, so the next start launches the service.
        assertEquals(listOf("resolved"), start(60_000.0))
        assertNotNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun stopStopsAtOnceWhenNeverRequestedOrOncePromoted() {
        // When no start was ever requested, stop has nothing pending to wait for and sends the
        // stop intent at once.
        assertEquals(listOf("resolved"), stop())
        assertNotNull(shadowOf(app).nextStoppedService)

        grantPermissions()
        start(60_000.0)
        val first = shadowOf(app).nextStartedService
        // onCreate() promotes the service to the foreground.
        Robolectric.buildService(GeolocationHeadlessTaskService::class.java, first).create()
        // Once promoted, the service is stopped at once, not left pending.
        assertEquals(listOf("resolved"), stop())
        assertNotNull(shadowOf(app).nextStoppedService)

        // The stop cleared the state, so the next start starts the service under a new generation.
        start(60_000.0)
        val second = shadowOf(app).nextStartedService
        // Each start after a cleared state is given a larger generation than the one before.
        assertTrue(second.getLongExtra("generation", 0) > first.getLongExtra("generation", 0))
    }
}
