/*
 * The app's launcher activity. Its screen is drawn by React Native from the JS component below.
 */
package ru.jalvevex.courier

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "courier"
}
