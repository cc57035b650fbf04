package com.ixrevex.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command, not a test: Robolectric hosts the app. The host's part is the
 * stand-in server, androidx.startup's provider and the launcher intent; then the user's part, an
 * email address (-Dlaunch.email) and the link the stand-in "mailed". It prints each screen reached.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val login = Host.launch()
        show(login.get())
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Host.signIn(System.getProperty("launch.email", "user@example.com"), login)).setup().get()
        Host.waitFor { main.findViewById<View>(R.id.btnUploadFree) }
        show(main)
        Host.signOut()
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName} (${activity.title})")
        fun walk(view: View) {
            if (!view.isShown) return
            when (view) {
                is EditText -> println("  ${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint }}")
                is TextView -> if (view.text.isNotBlank()) println("  ${view.javaClass.simpleName}: ${view.text}")
                is ViewGroup -> view.children.forEach(::walk)
            }
        }
        walk(activity.window.decorView)
    }
}
