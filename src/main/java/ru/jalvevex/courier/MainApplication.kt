/*
 * The app's Application: it hands React Native the packages, GeolocationHeadlessPackage among them,
 * and gives GeolocationHeadlessTaskService the reactHost whose context runs the headless task.
 */
package ru.jalvevex.courier

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

import ru.jalvevex.courier.geolocationheadless.GeolocationHeadlessPackage

/**
 * Gives React Native the app's packages and host; StartExample and the tests get
 * GeolocationHeadlessModule by name from this host's current React context.
 */
class MainApplication : Application(), ReactApplication {

    /**
     * Built once per Application, so each reactHost read hands getDefaultReactHost the same
     * instance and gets back the same host.
     */
    override val reactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
            // Without GeolocationHeadlessPackage here, looking up "GeolocationHeadlessModule" in
            // the React context finds nothing.
            override fun getPackages(): List<ReactPackage> =
                listOf(MainReactPackage(), GeolocationHeadlessPackage())

            override fun getJSMainModuleName(): String = "index"

            override fun getUseDeveloperSupport(): Boolean = false
        }

    /**
     * Not stored: each read asks getDefaultReactHost, which returns the one host kept for this
     * reactNativeHost.
     */
    override val reactHost: ReactHost
        get() = getDefaultReactHost(applicationContext, reactNativeHost)

    override fun onCreate() {
        super.onCreate()
        // Under Robolectric, ShadowSoLoader makes this call do nothing.
        SoLoader.init(this, OpenSourceMergedSoMapping)
    }
}
