/*
 * Hosts Home and Settings in one container and swaps in a fresh fragment instance for each
 * bottom-nav selection. System back is routed through whichever fragment is shown.
 */
package com.ixrevex.app

import android.os.Bundle
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixrevex.app.ui.SettingsFragment
import com.ixrevex.app.ui.home.HomeFragment

/**
 * The main screen: Home and Settings in fragmentContainer, switched by the bottom nav.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val bottomNav: BottomNavigationView = findViewById(R.id.bottomNav)

        bottomNav.setOnItemSelectedListener { item ->
            show(if (item.itemId == R.id.nav_settings) SettingsFragment.newInstance() else HomeFragment.newInstance())
            true
        }
        // After recreation the fragment manager restores the shown fragment, so Home is added only
        // on a first start.
        if (savedInstanceState == null) show(HomeFragment.newInstance())

        // Back on Home asks before leaving; on Settings it returns to Home.
        onBackPressedDispatcher.addCallback(this) {
            val current = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
            // Setting selectedItemId fires the listener above, which puts a new Home in place.
            if (current is HomeFragment) current.handleBackPress() else bottomNav.selectedItemId = R.id.nav_home
        }
    }

    /**
     * commit() runs the transaction later on the main thread, not at once.
     */
    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }
}
