/*
 * Shows the account and app settings screen: it inflates the layout, binds its views, wires the
 * row clicks and fills in the signed-in user's email and the package version name. onCreateView
 * runs bindViews before setupListeners and loadSettings, because both touch the lateinit views and
 * would throw if binding came later. The help, privacy and terms rows open WebViewActivity with an
 * asset file name and a title as extras. The about row opens a full-screen dialog, and logout
 * signs out and restarts at LoginActivity. currentDialog holds at most one open dialog and is
 * shared by showInfoDialog and onDestroyView.
 */
package com.ixrevex.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.ixrevex.app.LoginActivity
import com.ixrevex.app.R
import com.ixrevex.app.SupabaseClient
import com.ixrevex.app.data.UserPrefs
import io.github.jan.supabase.gotrue.auth
import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {

    private lateinit var userEmailText: TextView
    private lateinit var btnLogout: Button
    private lateinit var versionText: TextView

    private lateinit var helpRow: LinearLayout
    private lateinit var privacyRow: LinearLayout
    private lateinit var termsRow: LinearLayout
    private lateinit var aboutRow: LinearLayout

    /**
     * Holds the dialog opened by showInfoDialog, so that a repeat tap or onDestroyView can dismiss
     * it; null when no dialog is showing.
     */
    private var currentDialog: AlertDialog? = null

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        bindViews(view)
        setupListeners()
        loadSettings()
        // Runs after loadSettings, which makes the same call, so the flag is set to true each time
        // the view is created.
        UserPrefs.setNotificationsEnabled(requireContext(), true)

        return view
    }

    private fun bindViews(view: View) {
        userEmailText = view.findViewById(R.id.userEmailText)
        btnLogout = view.findViewById(R.id.btnLogout)
        helpRow = view.findViewById(R.id.helpRow)
        privacyRow = view.findViewById(R.id.privacyRow)
        termsRow = view.findViewById(R.id.termsRow)
        aboutRow = view.findViewById(R.id.aboutRow)
        versionText = view.findViewById(R.id.versionText)
    }

    private fun setupListeners() {
        btnLogout.setOnClickListener { logout() }

        helpRow.setOnClickListener {
            val intent = Intent(requireContext(), WebViewActivity::class.java)
            intent.putExtra("FILE_NAME", "help_support.html")
            intent.putExtra("TITLE", "Help & Support")
            startActivity(intent)
        }

        privacyRow.setOnClickListener {
            val intent = Intent(requireContext(), WebViewActivity::class.java)
            intent.putExtra("FILE_NAME", "privacy_policy.html")
            intent.putExtra("TITLE", "Privacy Policy")
            startActivity(intent)
        }

        termsRow.setOnClickListener {
            val intent = Intent(requireContext(), WebViewActivity::class.java)
            intent.putExtra("FILE_NAME", "terms_and_conditions.html")
            intent.putExtra("TITLE", "Terms & Conditions")
            startActivity(intent)
        }

        aboutRow.setOnClickListener {
            // Reads versionText at click time, so the dialog shows whatever loadSettings put
            // there, either the package version name or its fallback string.
            showInfoDialog("About", "${getString(R.string.app_name)}\nVersion ${versionText.text}")
        }
    }

    private fun loadSettings() {
        // The auth lookup runs in a coroutine tied to the fragment's lifecycle, so it is cancelled
        // with the fragment. Any exception it throws shows an error line instead of propagating.
        lifecycleScope.launch {
            try {
                val user = SupabaseClient.client.auth.currentUserOrNull()

                if (user != null) {
                    // A user with no email still counts as signed in and gets the placeholder
                    // text.
                    userEmailText.text = user.email ?: "No email"
                } else {
                    userEmailText.text = "Not signed in"
                }
            } catch (e: Exception) {
                userEmailText.text = "Error loading user"
            }
        }

        // Runs right after the coroutine is launched, without waiting for it. getPackageInfo
        // throws if the package name is not found, and in that case a fixed version string is
        // shown.
        try {
            val packageInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
            versionText.text = packageInfo.versionName
        } catch (e: Exception) {
            versionText.text = "1.0.0"
        }
        UserPrefs.setNotificationsEnabled(requireContext(), true)
    }

    private fun logout() {
        lifecycleScope.launch {
            try {
                SupabaseClient.client.auth.signOut()
                // Runs only after signOut returns without throwing, and clears every key in this
                // preferences file.
                val prefs = requireContext().getSharedPreferences("ixrevex_auth_prefs", Context.MODE_PRIVATE)
                prefs.edit().clear().apply()
                val intent = Intent(requireContext(), LoginActivity::class.java)
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back
                // from LoginActivity cannot return here; finish also ends the host activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                requireActivity().finish()
            } catch (e: Exception) {
                // Navigate back to login even if sign-out failed
                val intent = Intent(requireContext(), LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                requireActivity().finish()
            }
        }
    }

    private fun showInfoDialog(title: String, message: String) {
        // Dismissing any earlier dialog first keeps at most one info dialog open when the row is
        // tapped again.
        currentDialog?.dismiss()
        currentDialog = null

        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_custom_info, null)

        val titleText = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val messageText = dialogView.findViewById<TextView>(R.id.dialogMessage)
        val closeButton = dialogView.findViewById<Button>(R.id.dialogCloseButton)

        titleText.text = title
        messageText.text = message

        // The no-title fullscreen theme, together with the MATCH_PARENT window size and black
        // background set after show, makes the dialog cover the whole screen.
        val dialog = AlertDialog.Builder(
            requireContext(),
            android.R.style.Theme_Black_NoTitleBar_Fullscreen
        )
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // Stored before show so that onDestroyView can dismiss it even if the close button is
        // never pressed.
        currentDialog = dialog

        closeButton.setOnClickListener {
            dialog.dismiss()
            currentDialog = null
        }

        dialog.show()

        dialog.window?.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismisses any open dialog when the view is torn down, so it does not outlive the
        // fragment's view.
        currentDialog?.dismiss()
        currentDialog = null
    }
}
