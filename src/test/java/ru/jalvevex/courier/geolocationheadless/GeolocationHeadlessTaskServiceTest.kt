/*
 * Drives GeolocationHeadlessTaskService through Robolectric's ServiceController, building it from
 * the intent the module sent. The task registered in setUp only counts its runs and queues its
 * finish, so each test decides when a run ends. finishTask calls the oldest finish and then idles
 * the main looper, because StubAppRegistry posts both the task and
 * HeadlessJsTaskContext.finishTask there. Tests then inspect the foreground notification, the
 * latest wake lock, the scheduled alarms and whether the service stopped itself. As in the module
 * test, setUp first clears the module's class-level state.
 */
package ru.jalvevex.courier.geolocationheadless

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.os.Looper
import android.os.SystemClock

import com.facebook.react.bridge.BridgeReactContext

import java.time.Duration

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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager

import ru.jalvevex.courier.MainActivity
import ru.jalvevex.courier.R

import stubs.JsPromise
import stubs.StubAppRegistry

@RunWith(RobolectricTestRunner::class)
class GeolocationHeadlessTaskServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read shows the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private var taskRuns = 0
    /** The finish of each run of the JS task that has not finished yet. */
    private val unfinished = ArrayDeque<() -> Unit>()

    @Before
    fun setUp() {
        // The module's state outlives each test's app: begin with no start requested.
        GeolocationHeadlessModule.markForegroundPromoted()
        GeolocationHeadlessModule.stopService(app)
        shadowOf(app).nextStoppedService
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE_LOCATION
        )
        // The registry is class-level, so this replaces any task registered earlier under the same
        // key.
        StubAppRegistry.registerHeadlessTask("geolocation-headless-task") { _, finish ->
            taskRuns += 1
            unfinished.addLast(finish)
        }
    }

    /**
     * Each call makes a new module, but all of them share the module's class-level state, so calls
     * add to the same request.
     */
    private fun requestStart(intervalMs: Double = 60_000.0): JsPromise {
        val module = GeolocationHeadlessModule(BridgeReactContext(app))
        return JsPromise().also { module.start(intervalMs, it.promise) }
    }

    /** Starts the service from the intent that the module sent, as Android would. */
    private fun startedService(): ServiceController<GeolocationHeadlessTaskService> =
        Robolectric.buildService(
            GeolocationHeadlessTaskService::class.java,
            shadowOf(app).nextStartedService
        )

    /**
     * Start id 1; the idle lets the task run that the first tick posted actually run.
     */
    private fun runService(intervalMs: Double = 60_000.0): ServiceController<GeolocationHeadlessTaskService> {
        requestStart(intervalMs)
        return startedService().create().startCommand(0, 1).also { idle() }
    }

    /**
     * Runs only messages already due; the clock does not move.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun finishTask() {
        // Throws if no run is waiting to finish.
        unfinished.removeFirst()()
        idle()
    }

    @Test
    fun theForegroundNotificationShowsItsStringsAndOpensMainActivity() {
        val service = runService().get()
        val title = app.getString(R.string.geolocation_notification_title)
        val text = app.getString(R.string.geolocation_notification_text)

        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.foregroundServiceType)
        // The shadow records the id passed to startForeground.
        assertEquals(92902, shadowOf(service).lastForegroundNotificationId)
        val channel = app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel("geolocation_headless_task_channel")
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertEquals(title, channel.name)
        assertEquals(text, channel.description)

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(channel.id, notification.channelId)
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        // Tapping the notification opens MainActivity, which is also the launcher activity checked
        // below.
        val opened = shadowOf(notification.contentIntent).savedIntent.component!!.className
        assertEquals(MainActivity::class.java.name, opened)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
    }

    @Test
    fun aServiceThatCannotEnterTheForegroundStopsItself() {
        requestStart()
        val controller = startedService()
        // Set before create(), because onCreate() is where the service promotes itself.
        shadowOf(controller.get()).setThrowInStartForeground(IllegalStateException("not allowed"))
        val service = controller.create().get()
        assertNull(shadowOf(service).lastForegroundNotification)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun eachTickRunsTheTaskUnderAWakeLockAndItsFinishSetsTheNextTick() {
        runService(intervalMs = 2000.0)
        // The first tick runs at startCommand, and no alarm exists until that run finishes.
        assertEquals(1, taskRuns)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        assertTrue(alarms.isEmpty())

        finishTask()
        // The wake lock is held only while a run is in progress.
        assertFalse(wakeLock.isHeld)
        // An interval under the floor waits 5 s, on the handler and on a wakeup alarm.
        val alarm = alarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType())
        // Interval 2000 ms is raised to the 5000 ms floor: trigger = now + 5000.
        assertEquals(SystemClock.elapsedRealtime() + 5_000, alarm.triggerAtMs)
        // Firing the alarm takes the alarm path to the next tick.
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        idle()
        assertEquals(2, taskRuns)
        assertTrue(wakeLock.isHeld)

        finishTask()
        // Moving the clock 5000 ms takes the handler path instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000))
        assertEquals(3, taskRuns)
        // The handler's tick cancelled the alarm.
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun aTickWhileTheTaskRunsOnlySetsTheNextTick() {
        val controller = runService()
        // A second start command arrives while run 1 has not finished.
        controller.startCommand(0, 2)
        idle()
        assertEquals(1, taskRuns)
        // 60 000 ms is above the floor, so the interval is used as given.
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarms.single().triggerAtMs)
    }

    @Test
    fun aStopBeforePromotionIsConsumedInOnStartCommand() {
        requestStart()
        // Before promotion this only leaves a stop pending; no intent is sent.
        GeolocationHeadlessModule.stopService(app)
        assertNull(shadowOf(app).nextStoppedService)

        val service = startedService().create().startCommand(0, 1).get()
        idle()
        // onStartCommand finds the pending stop, stops the service and runs no task.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(0, taskRuns)
    }

    /**
     * A plain Application is no ReactApplication, so the service finds no React context to run the
     * task in.
     */
    @Test
    @Config(application = Application::class)
    fun withoutAnActiveReactContextTheServiceStopsAndClearsTheModuleState() {
        val service = runService().get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The service also sends a stop intent of its own.
        assertNotNull(shadowOf(app).nextStoppedService)
        // The state is cleared, so a later start starts the service again.
        assertEquals(listOf("resolved"), requestStart().outcomes)
        assertNotNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun taskRemovalAndTimeoutsShutTheServiceDown() {
        val removed = runService()
        // Task removal makes the service leave the foreground, stop itself and send a stop intent.
        removed.get().onTaskRemoved(null)
        assertTrue(shadowOf(removed.get()).isStoppedBySelf)
        assertTrue(shadowOf(removed.get()).isForegroundStopped)
        assertNotNull(shadowOf(app).nextStoppedService)
        // Destroying the first service before the second runs keeps their states apart.
        removed.destroy()

        val timedOut = runService()
        // A foreground-service timeout for start id 1 shuts the service down the same way.
        timedOut.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        assertTrue(shadowOf(timedOut.get()).isStoppedBySelf)
        assertTrue(shadowOf(timedOut.get()).isForegroundStopped)
    }

    @Test
    fun onDestroyCleansUpAndClearsOnlyItsOwnGenerationsState() {
        val older = runService()
        // The older service is promoted, so this stop clears the state at once and the next start
        // gets a new generation.
        GeolocationHeadlessModule.stopService(app)
        requestStart()
        val newer = startedService()

        // The older service's run never finished, yet destroy still releases its wake lock.
        older.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The newer start is still requested: a repeated start starts no second service.
        assertEquals(listOf("resolved"), requestStart().outcomes)
        assertNull(shadowOf(app).nextStartedService)

        // Destroying the service of the current generation clears the state, so the next start
        // sends an intent again.
        newer.create().startCommand(0, 1).destroy()
        requestStart()
        assertNotNull(shadowOf(app).nextStartedService)
    }
}
