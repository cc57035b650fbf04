/*
 * Robolectric tests of the settings tab on the main screen with no one signed in. The helper
 * builds MainActivity, selects the settings item in the bottom navigation and hands the activity
 * back once the container holds a SettingsFragment. Each test then clicks a row or reads a line
 * and checks the result: a bundled asset page under its title, an About dialog, or the account and
 * version text.
 */
package com.ixrevex.app

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixrevex.app.ui.SettingsFragment
import com.ixrevex.app.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /** Settings on the main screen, with no one signed in. */
    private fun settings(): MainActivity {
        Host.launch()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_settings
        Host.waitFor { main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? SettingsFragment }
        return main
    }

    @Test
    fun helpPrivacyAndTermsShowTheirBundledPageUnderTheirTitle() {
        val main = settings()
        for ((row, file, title) in listOf(Triple(R.id.helpRow, "help_support.html", "Help & Support"),
                Triple(R.id.privacyRow, "privacy_policy.html", "Privacy Policy"),
                Triple(R.id.termsRow, "terms_and_conditions.html", "Terms & Conditions"))) {
            main.findViewById<ViewGroup>(row).performClick()
            // Robolectric does not start activities on its own, so the click only records an
            // intent, and the page is built from that recorded intent.
            val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            val web = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            assertEquals("file:///android_asset/$file", shadowOf(web).lastLoadedUrl)
            // Also opening the asset means a missing file or one without a heading fails here, not
            // just a wrong URL.
            assertTrue("<h1>" in page.assets.open(file).reader().readText())
            assertEquals(title, page.supportActionBar!!.title)
            // The up button must finish the page before the loop clicks the next row.
            page.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
            assertTrue(page.isFinishing)
        }
    }

    @Test
    fun aboutShowsNameAndVersionUntilClosed() {
        settings().findViewById<ViewGroup>(R.id.aboutRow).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("About", dialog.findViewById<TextView>(R.id.dialogTitle).text)
        assertEquals("IXREVEX\nVersion 1.0.0", dialog.findViewById<TextView>(R.id.dialogMessage).text)
        dialog.findViewById<Button>(R.id.dialogCloseButton).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun signedOutAccountLineAndManifestVersion() {
        val main = settings()
        // The line may still be empty right after the tab opens; turning empty text into null
        // keeps the wait going until some text appears.
        assertEquals("Not signed in", Host.waitFor {
            main.findViewById<TextView>(R.id.userEmailText).text.toString().ifEmpty { null }
        })
        assertEquals("1.0.0", main.findViewById<TextView>(R.id.versionText).text)
    }
}
