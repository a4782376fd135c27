/*
 * Stand-in for React Native's native libraries, which do not load on the JVM: Robolectric shadows
 * (registered in robolectric.properties) for the calls that would load them. Arguments makes React
 * Native's own Java maps, SoLoader loads nothing, and DefaultReactHost gives the app one ReactHost
 * whose context is StubReactContext, in place of the native host of the JS engine.
 */
package stubs

import android.content.Context

import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader

import java.lang.reflect.Proxy

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, externalSoMapping: ExternalSoMapping) {
        }
    }
}

@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {
    companion object {
        /** Like the real one, it keeps one host: the app's, made for its ReactNativeHost. */
        private var current: Pair<ReactNativeHost, ReactHost>? = null

        @JvmStatic
        @Implementation
        fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost {
            current?.let { (owner, host) -> if (owner === reactNativeHost) return host }
            val reactContext = StubReactContext(context, reactNativeHost)
            // The project reads only the current React context of its host.
            val host = Proxy.newProxyInstance(
                ReactHost::class.java.classLoader,
                arrayOf(ReactHost::class.java)
            ) { _, method, _ ->
                if (method.name != "getCurrentReactContext") {
                    throw UnsupportedOperationException(method.name)
                }
                reactContext
            } as ReactHost
            current = reactNativeHost to host
            return host
        }
    }
}
