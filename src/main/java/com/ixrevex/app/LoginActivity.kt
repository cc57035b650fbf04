/*
 * Runs email sign-in without a password: Continue checks the address, asks the Supabase auth
 * plugin to mail a one-time sign-in link, and stores the address in preferences once that request
 * succeeds. Link intents go to handleDeeplinks, whether they start the activity or reach it later
 * through onNewIntent. A coroutine started in onCreate waits for the first Authenticated session
 * status, then opens MainActivity and finishes. A session already held and one imported from a
 * link therefore leave this screen the same way.
 */
package com.ixrevex.app

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.github.jan.supabase.gotrue.SessionStatus
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.handleDeeplinks
import io.github.jan.supabase.gotrue.providers.builtin.OTP
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Passwordless sign-in: Continue mails a sign-in link, and the link opens this activity again.
 * A stored or newly imported session goes straight on to MainActivity.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Set in onCreate before the click listener or any coroutine can use them.
     */
    private lateinit var emailInput: EditText
    private lateinit var btnContinue: Button
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        emailInput = findViewById(R.id.emailInput)
        btnContinue = findViewById(R.id.btnContinue)
        progressBar = findViewById(R.id.progressBar)

        btnContinue.setOnClickListener { sendSignInLink() }

        // Tied to the activity's lifecycle, so the wait is cancelled if the screen is destroyed
        // before a session appears.
        lifecycleScope.launch {
            SupabaseClient.client.auth.sessionStatus.first { it is SessionStatus.Authenticated }
            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
            // Finishing keeps back from returning to the login screen.
            finish()
        }
        // Opened by the sign-in link: its fragment carries the session.
        SupabaseClient.client.handleDeeplinks(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        SupabaseClient.client.handleDeeplinks(intent)
    }

    private fun sendSignInLink() {
        val email = emailInput.text.toString().trim()
        // Input is trimmed first, so a blank entry becomes empty and fails this check, and nothing
        // is sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.error = "Enter a valid email address"
            return
        }
        progressBar.visibility = View.VISIBLE
        // Stays disabled until the request ends, on success or failure, so one tap sends one link.
        btnContinue.isEnabled = false
        lifecycleScope.launch {
            try {
                SupabaseClient.client.auth.signInWith(OTP) { this.email = email }
                getSharedPreferences("ixrevex_auth_prefs", MODE_PRIVATE).edit()
                    .putString("email", email).apply()
                Toast.makeText(this@LoginActivity, "Check your email and open the sign-in link", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@LoginActivity, "Sign-in failed: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                progressBar.visibility = View.GONE
                btnContinue.isEnabled = true
            }
        }
    }
}
