package com.ixrevex.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.startup.InitializationProvider
import com.ixrevex.app.ui.home.HomeFragment
import io.github.jan.supabase.gotrue.auth
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host's part under Robolectric, and the stand-in server from stubs/ on this machine. */
object Host {
    val server = URL(System.getProperty("ixrevex.supabase.url"))

    /** Starts stubs/StandInServer.java unless something already answers on its port. */
    fun startStandIn() {
        if (answers()) return
        val process = ProcessBuilder("java", "stubs/StandInServer.java", "${server.port}")
            .redirectErrorStream(true).redirectOutput(File("target/stand-in.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(300) { if (answers()) return; Thread.sleep(100) }
        error("the stand-in server did not start")
    }

    private fun answers() = try { Socket(server.host, server.port).close(); true } catch (e: IOException) { false }

    /** The sign-in link that the stand-in "mailed" to this address, if any. */
    fun mail(email: String): String? =
        try { URL("$server/mailbox?email=$email").readText() } catch (e: IOException) { null }

    /** Starts the app as a device does: androidx.startup's provider, then the launcher intent. */
    fun launch(): ActivityController<LoginActivity> {
        startStandIn()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        check(launcher.component!!.className == LoginActivity::class.java.name)
        return Robolectric.buildActivity(LoginActivity::class.java, launcher).setup()
    }

    /** Runs the main looper, its clock too, until [value] gives something. */
    fun <T> waitFor(value: () -> T?): T {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    /** Signs in on the login screen and through the mailed link; gives the intent that follows. */
    fun signIn(email: String, controller: ActivityController<LoginActivity> = launch()): Intent {
        val login = controller.get()
        login.findViewById<EditText>(R.id.emailInput).setText(email)
        login.findViewById<Button>(R.id.btnContinue).performClick()
        // The link reaches the login screen that is there (singleTask).
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(waitFor { mail(email) })))
        return waitFor { shadowOf(login).nextStartedActivity }
    }

    /** HomeFragment keeps its images for the whole process; a test starts without them. */
    fun clearImages() = HomeFragment().run {
        originalBitmap = null
        enhancedBitmap = null
        enhancementResult = null
    }

    fun signOut() = runBlocking {
        try { SupabaseClient.client.auth.signOut() } catch (e: Exception) { e.printStackTrace() }
    }
}
