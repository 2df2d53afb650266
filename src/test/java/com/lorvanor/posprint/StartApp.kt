package com.lorvanor.posprint

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README), run by name only: MainActivity launched and resumed as Android starts
 * the launcher activity, with -Dpms.url saved first when given; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("pms.url")?.let { Prefs.setPmsUrl(app, it) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        if (activity.findViewById<View>(R.id.setupPanel).visibility == View.VISIBLE) {
            println("Panel: " + activity.findViewById<TextView>(R.id.setupTitle).text +
                " | " + activity.findViewById<TextView>(R.id.setupMessage).text)
            println("Started: " + shadowOf(activity).nextStartedActivity?.component?.className)
        } else {
            println("Loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        }
    }
}
