/*
 * Stand-in for the JS promise that React Native's bridge hands a @ReactMethod: it records each time
 * it settles, as "resolved" or as the reject code.
 */
package stubs

import com.facebook.react.bridge.Promise

import java.lang.reflect.Proxy

class JsPromise {

    val outcomes = mutableListOf<String>()

    val promise = Proxy.newProxyInstance(
        Promise::class.java.classLoader,
        arrayOf(Promise::class.java)
    ) { _, method, args ->
        outcomes += if (method.name == "resolve") "resolved" else args[0].toString()
        null
    } as Promise
}
