/*
 * Reads from the platform whether GeolocationHeadlessModule may start its location foreground
 * service: the permissions that such a service needs, and whether the app is in the foreground,
 * where Android 12+ lets it start one.
 */
package permissions

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

object PermissionChecker {

    /**
     * Fine or coarse location, and from Android 14 also the location foreground service type.
     */
    fun hasRequiredPermissions(context: Context): Boolean {
        val hasLocation = isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        return hasLocation && (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                isGranted(context, Manifest.permission.FOREGROUND_SERVICE_LOCATION)
            )
    }

    /**
     * The app may start a foreground service while its process is in the foreground, that is
     * visible to the user or already running a foreground service.
     */
    fun isForegroundServiceStartAllowed(context: Context): Boolean {
        val processInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(processInfo)
        return processInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
