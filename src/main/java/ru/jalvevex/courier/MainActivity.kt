/*
 * The app's launcher activity. React Native draws its screen from the JS component named below.
 */
package ru.jalvevex.courier

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "courier"
}
