/*
 * Drives the app end to end through Host. Bad addresses stay on the login screen, and signing in
 * reaches Home and then Settings. A stored session skips login, and logout clears both local and
 * server state. Each test signs out afterwards because the client is one object shared by every
 * test.
 */
package com.ixrevex.app

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixrevex.app.ui.SettingsFragment
import com.ixrevex.app.ui.home.HomeFragment
import io.github.jan.supabase.gotrue.auth
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @After
    fun signOut() = Host.signOut()

    /**
     * Signs in through the login screen and builds MainActivity from the intent that login
     * started.
     */
    private fun main(email: String) = Robolectric.buildActivity(MainActivity::class.java, Host.signIn(email)).setup().get()

    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    private fun MainActivity.openSettings() {
        findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_settings
        // The fragment swap is committed later, so this waits until Settings is shown.
        Host.waitFor { shown() as? SettingsFragment }
    }

    @Test
    fun signedOutLauncherShowsLoginAndRefusesBadEmails() {
        val login = Host.launch().get()
        val input = login.findViewById<EditText>(R.id.emailInput)
        // A blank entry is trimmed to empty, so both inputs fail the address check.
        for (bad in listOf("  ", "not-an-email")) {
            input.setText(bad)
            login.findViewById<Button>(R.id.btnContinue).performClick()
            assertEquals("Enter a valid email address", input.error)
        }
        // For a rejected address no link was mailed and no screen was started.
        assertNull(Host.mail("not-an-email"))
        assertNull(shadowOf(login).nextStartedActivity)
        assertTrue(!login.isFinishing)
    }

    @Test
    fun signInReachesHomeThenSettingsShowsEmailAndBackReturnsHome() {
        val main = main("ann@example.com")
        assertTrue(main.shown() is HomeFragment)
        main.openSettings()
        // Empty text maps to null, so the wait goes on until the address is filled in.
        assertEquals("ann@example.com", Host.waitFor {
            main.findViewById<TextView>(R.id.userEmailText).text.toString().ifEmpty { null }
        })
        main.onBackPressedDispatcher.onBackPressed()
        Host.waitFor { main.shown() as? HomeFragment }
    }

    @Test
    fun storedSessionSkipsLogin() {
        Host.signIn("bo@example.com")
        val again = Host.launch().get()
        assertEquals(MainActivity::class.java.name, Host.waitFor { shadowOf(again).nextStartedActivity }.component?.className)
    }

    @Test
    fun logoutEndsSessionAtServerAndOpensLoginInNewTask() {
        val main = main("cy@example.com")
        val prefs = main.getSharedPreferences("ixrevex_auth_prefs", Context.MODE_PRIVATE)
        assertEquals("cy@example.com", prefs.getString("email", null))
        // Kept before logout so the server can be asked about it afterwards.
        val token = SupabaseClient.client.auth.currentSessionOrNull()!!.accessToken
        main.openSettings()
        main.findViewById<Button>(R.id.btnLogout).performClick()

        val next = Host.waitFor { shadowOf(main).nextStartedActivity }
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // Together the two flags start the login screen in a new task and drop the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(main.isFinishing)
        assertTrue(prefs.all.isEmpty())
        assertNull(SupabaseClient.client.auth.currentSessionOrNull())
        // A 401 for the old token shows the session was ended at the server, not only on the
        // device.
        val check = URL("${Host.server}/auth/v1/user").openConnection() as HttpURLConnection
        check.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(401, check.responseCode)
    }
}
