/*
 * Runs a React Native headless JS task repeatedly while keeping the app in a location foreground
 * service. The service promotes itself to the foreground on creation and on each start command,
 * then either consumes a stop left by the module or starts ticking. Each tick takes a timed wake
 * lock and starts the JS task. When the task finishes, the wake lock is released and the next tick
 * is scheduled on both the handler and a wakeup alarm, so whichever fires first runs it. Lifecycle
 * and finish callbacks run their work on the main looper, so tick state is only touched from that
 * thread.
 */
package ru.jalvevex.courier.geolocationheadless

import strings.NotificationStrings

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener

import kotlin.math.max

import ru.jalvevex.courier.MainActivity

class GeolocationHeadlessTaskService : Service(), HeadlessJsTaskEventListener {

    /**
     * Created on first use and reused for later ticks.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This is the id of the headless task now running. It is null when no tick is in flight, and
     * tick() uses it to avoid starting a second task.
     */
    private var tickJobId: Int? = null
    @Volatile
    private var foregroundActive: Boolean = false
    private var stopped = false
    /**
     * This is the module generation that started this instance. It is passed back on destroy so a
     * newer start's state is not cleared.
     */
    private var generation: Long = 0L

    /**
     * A single Runnable instance lets removeCallbacks() cancel exactly the pending tick.
     */
    private val tickRunnable = Runnable { tick() }

    /**
     * The same listener object goes to both set() and cancel(), so the alarm can be cancelled. The
     * alarm tick and the handler tick share this path.
     */
    private val alarmListener = AlarmManager.OnAlarmListener { tick() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        // Promote to foreground as early as possible.
        startForegroundSafely()
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundSafely()
        // A null intent or a missing extra keeps the generation this instance already has.
        generation = intent?.getLongExtra("generation", generation) ?: generation
        // This runs only after startForegroundSafely(), so a stop that was waiting for promotion
        // is honoured here.
        if (GeolocationHeadlessModule.consumePendingStop()) {
            shutdown()
        } else {
            stopped = false
            // Clearing the scheduled work first means a repeated start command leaves only the
            // immediate tick.
            cancelScheduled()
            // Run the first tick on the handler right away.
            handler.post(tickRunnable)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopped = true
        cancelScheduled()
        // The service registers as a task listener in tick(), so it unregisters here to stop
        // receiving finish callbacks once destroyed.
        val reactContext = getReactContext()
        if (reactContext != null) {
            HeadlessJsTaskContext.getInstance(reactContext).removeTaskEventListener(this)
        }
        tickJobId = null
        releaseWakeLock()
        GeolocationHeadlessModule.clearIfGeneration(generation)
        stopForegroundIfActive()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Treat task removal as a full service stop.
        GeolocationHeadlessModule.stopService(this)
        shutdown()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * The system calls this when a foreground service reaches its time limit, and the service
     * stops at once.
     */
    override fun onTimeout(startId: Int) {
        shutdown()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        shutdown()
    }

    private fun tick() {
        // Cancel any pending backup tick; this tick runs now.
        cancelScheduled()

        if (stopped) return

        // Only one headless JS task is allowed at a time; if a previous
        // dispatch is still running, schedule the next tick and bail out
        // instead of stacking dispatches on top of it.
        if (tickJobId != null) {
            scheduleBackupAlarm()
            return
        }

        val reactContext = getReactContext()
        // Without a live React instance there is nowhere to run the JS task, so the service stops
        // itself. It also clears the module state, so a later start() starts again from scratch.
        if (reactContext == null || !reactContext.hasActiveReactInstance()) {
            Log.w(TAG, "No active React context, stopping geolocation service")
            GeolocationHeadlessModule.stopService(this)
            shutdown()
            return
        }

        // The wake lock is held until the finish callback releases it, or until its timeout
        // expires.
        acquireTickWakeLock()

        // Register this service as a listener before kicking off the task so
        // we never miss the finish callback.
        val headlessManager = HeadlessJsTaskContext.getInstance(reactContext)
        headlessManager.addTaskEventListener(this)

        try {
            // The last argument allows the task to run while the app is in the foreground.
            tickJobId = headlessManager.startTask(
                HeadlessJsTaskConfig(
                    TASK_KEY,
                    Arguments.createMap(),
                    TICK_TIMEOUT_MS,
                    true
                )
            )
        } catch (error: Exception) {
            Log.e(TAG, "Failed to start geolocation headless tick", error)
            // No JS callback will ever fire for this tick.
            tickJobId = null
            releaseWakeLock()
            scheduleBackupAlarm()
        }
    }

    override fun onHeadlessJsTaskStart(taskId: Int) {
        // Nothing to do here; the wake lock is acquired before startTask.
    }

    override fun onHeadlessJsTaskFinish(taskId: Int) {
        // The work is posted to the handler so tickJobId, the wake lock and scheduling are updated
        // on the same thread as tick().
        handler.post {
            // Other headless tasks on the same React context also report here. Only the finish of
            // this service's own tick counts.
            if (taskId == tickJobId) {
                tickJobId = null
                // The tick is done, so the wake lock is no longer needed.
                releaseWakeLock()
                if (!stopped) {
                    scheduleBackupAlarm()
                }
            }
        }
    }

    private fun scheduleBackupAlarm() {
        cancelScheduled()
        val intervalMs = GeolocationHeadlessModule.getIntervalMs()
        // For example, an interval of 60000 gives 60000 ms. An interval of 1000 is raised to the
        // 5000 ms floor.
        val backupDelayMs = max(BACKUP_DELAY_MS_FLOOR, intervalMs)

        // Schedule the next tick both on the handler and as a wakeup alarm;
        // whichever fires first cancels the other.
        handler.postDelayed(tickRunnable, backupDelayMs)

        try {
            // This alarm wakes the device, while the handler delay may not run during deep sleep.
            // The listener runs on the handler's looper.
            getAlarmManager().set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + backupDelayMs,
                ALARM_TAG,
                alarmListener,
                handler
            )
        } catch (error: Exception) {
            Log.w(TAG, "Failed to schedule backup alarm for geolocation tick", error)
        }
    }

    private fun cancelScheduled() {
        handler.removeCallbacks(tickRunnable)
        try {
            getAlarmManager().cancel(alarmListener)
        } catch (_: Exception) {
        }
    }

    private fun acquireTickWakeLock() {
        val lock = wakeLock ?: run {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                WAKE_LOCK_TAG
            ).apply {
                // Without reference counting, one release() drops the lock however many ticks
                // acquired it.
                setReferenceCounted(false)
            }.also {
                wakeLock = it
            }
        }

        try {
            // A timed acquire makes the lock expire after 35 s even if release() is never reached.
            lock.acquire(TICK_WAKE_LOCK_TIMEOUT_MS)
        } catch (error: Exception) {
            Log.w(TAG, "Failed to acquire tick wake lock", error)
        }
    }

    private fun releaseWakeLock() {
        val lock = wakeLock ?: return
        try {
            if (lock.isHeld) {
                lock.release()
            }
        } catch (_: Exception) {
            // Ignore release race with timeout-based expiration.
        }
    }

    private fun getAlarmManager(): AlarmManager {
        return getSystemService(ALARM_SERVICE) as AlarmManager
    }

    private fun getReactContext(): ReactContext? {
        // This returns null when the application is not a ReactApplication, or when no host or
        // React context exists yet.
        val reactApplication = application as? ReactApplication ?: return null
        return reactApplication.reactHost?.currentReactContext
    }

    private fun startForegroundSafely() {
        // A running instance can get a new start command after start() has reset the promotion
        // flag. Re-marking it here lets a later stop() stop the service directly.
        if (foregroundActive) {
            GeolocationHeadlessModule.markForegroundPromoted()
            return
        }

        // A notification on this channel needs the channel to exist first. Creating a channel with
        // an existing id does not add a second channel.
        createNotificationChannel()

        var notification: Notification
        try {
            notification = buildNotification()
        } catch (error: Exception) {
            Log.e(TAG, "Failed to build geolocation notification, using fallback", error)
            notification = buildFallbackNotification()
        }

        // Try to promote with the location foreground service type, then with the
        // fallback notification, and finally with an untyped startForeground().
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                locationForegroundServiceType()
            )
            foregroundActive = true
            GeolocationHeadlessModule.markForegroundPromoted()
        } catch (error: Exception) {
            Log.e(TAG, "Typed startForeground failed, retrying with fallback notification", error)
            try {
                ServiceCompat.startForeground(
                    this,
                    NOTIFICATION_ID,
                    buildFallbackNotification(),
                    locationForegroundServiceType()
                )
                foregroundActive = true
                GeolocationHeadlessModule.markForegroundPromoted()
            } catch (fallbackError: Exception) {
                Log.e(TAG, "Fallback startForeground failed", fallbackError)
                try {
                    // This last attempt uses the platform call with no service type.
                    startForeground(NOTIFICATION_ID, buildFallbackNotification())
                    foregroundActive = true
                    GeolocationHeadlessModule.markForegroundPromoted()
                } catch (finalError: Exception) {
                    Log.e(TAG, "Unable to enter foreground; stopping service", finalError)
                    // Without a foreground state the service cannot keep running as intended, so
                    // it stops itself.
                    stopSelf()
                }
            }
        }
    }

    private fun shutdown() {
        stopped = true
        // Cancelling the scheduled work and setting stopped also drop any tick still queued on the
        // handler or the alarm.
        cancelScheduled()
        stopForegroundIfActive()
        stopSelf()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(NotificationStrings.title),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(NotificationStrings.text)
        }

        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val launchIntent = Intent(this, MainActivity::class.java)
        // The immutable flag lets this PendingIntent be created on Android 12 and later, where a
        // mutability flag is required. Tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(NotificationStrings.title))
            .setContentText(getString(NotificationStrings.text))
            .setSmallIcon(resolveAppIcon())
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /**
     * This notification uses a system icon and has no content intent, so it does not depend on the
     * app's launcher icon or activity.
     */
    private fun buildFallbackNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(NotificationStrings.title))
            .setContentText(getString(NotificationStrings.text))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    private fun resolveAppIcon(): Int {
        return try {
            // getIdentifier() returns 0 when no resource matches, which selects the system icon.
            val resId = resources.getIdentifier("ic_launcher", "mipmap", packageName)
            if (resId != 0) resId else android.R.drawable.ic_menu_mylocation
        } catch (_: Exception) {
            android.R.drawable.ic_menu_mylocation
        }
    }

    private fun locationForegroundServiceType(): Int {
        // The location service type constant exists from Android 10. Below that, 0 means no
        // service type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
            0
        }
    }

    /**
     * Removes the foreground state if it was entered, ignoring any failure
     * while doing so.
     */
    private fun stopForegroundIfActive() {
        if (!foregroundActive) return
        try {
            // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
            ServiceCompat.stopForeground(this, STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
            // Ignore edge cases of trying to stop previously failed/stopped foreground instances.
        }
        foregroundActive = false
    }

    companion object {
        private const val CHANNEL_ID = "geolocation_headless_task_channel"
        private const val NOTIFICATION_ID = 92902
        private const val WAKE_LOCK_TAG = "courier:geolocationTick"
        private const val ALARM_TAG = "courier:geolocationTick"

        /**
         * This key must match the name the JS side registered the headless task under.
         */
        private const val TASK_KEY = "geolocation-headless-task"
        /**
         * This is the JS task timeout passed in HeadlessJsTaskConfig. The wake lock timeout is set
         * 5 s longer.
         */
        private const val TICK_TIMEOUT_MS = 30_000L

        // Bound the wake lock so it always releases by itself, even if a tick
        // hangs longer than the JS timeout.
        private const val TICK_WAKE_LOCK_TIMEOUT_MS = 35_000L

        // Minimum delay between two ticks.
        private const val BACKUP_DELAY_MS_FLOOR = 5_000L

        private const val TAG = "GeolocationHeadless"
    }
}
