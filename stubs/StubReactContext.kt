/*
 * Stand-in for React Native's JS runtime and native bridge, which cannot run on the JVM: a live
 * React context that creates the native modules of the ReactNativeHost's packages when JS looks
 * them up by name, and whose AppRegistry runs the headless tasks registered with it, as the app's
 * JS registers them with AppRegistry.registerHeadlessTask.
 */
package stubs

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.modules.appregistry.AppRegistry

class StubReactContext(context: Context, private val reactNativeHost: ReactNativeHost) :
    BridgeReactContext(context) {

    private val nativeModules = HashMap<String, NativeModule?>()
    private val appRegistry = StubAppRegistry(this)

    override fun hasActiveReactInstance(): Boolean = true

    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(appRegistry)

    /** As JS's NativeModules does, each module is made once, by the package that has its name. */
    override fun getNativeModule(moduleName: String): NativeModule? =
        nativeModules.getOrPut(moduleName) {
            packages().firstNotNullOfOrNull { reactPackage ->
                if (reactPackage is BaseReactPackage) {
                    reactPackage.getModule(moduleName, this)
                } else {
                    reactPackage.createNativeModules(this).find { it.name == moduleName }
                }
            }
        }

    @Suppress("UNCHECKED_CAST")
    private fun packages(): List<ReactPackage> =
        ReactNativeHost::class.java.getDeclaredMethod("getPackages")
            .apply { isAccessible = true }
            .invoke(reactNativeHost) as List<ReactPackage>
}

/**
 * A headless task of the app's JS: it gets the task's data and calls finish when its work is done,
 * as the promise of a JS task resolves.
 */
typealias HeadlessTask = (data: WritableMap, finish: () -> Unit) -> Unit

class StubAppRegistry(private val reactContext: StubReactContext) : AppRegistry {

    private val jsThread = Handler(Looper.getMainLooper())

    override fun startHeadlessTask(taskId: Int, taskKey: String, data: WritableMap) {
        val finish: () -> Unit = {
            jsThread.post { HeadlessJsTaskContext.getInstance(reactContext).finishTask(taskId) }
        }
        val task = headlessTasks[taskKey]
        if (task == null) {
            finish()
        } else {
            jsThread.post { task(data, finish) }
        }
    }

    override fun runApplication(appKey: String, appParameters: WritableMap) =
        throw UnsupportedOperationException("runApplication")

    override fun unmountApplicationComponentAtRootTag(rootNodeTag: Int) =
        throw UnsupportedOperationException("unmountApplicationComponentAtRootTag")

    companion object {
        private val headlessTasks = HashMap<String, HeadlessTask>()

        fun registerHeadlessTask(taskKey: String, task: HeadlessTask) {
            headlessTasks[taskKey] = task
        }
    }
}
