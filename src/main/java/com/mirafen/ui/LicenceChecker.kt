package com.mirafen.ui

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.call.checkLicence
import app.enrollment.LicenceException
import app.enrollment.LicenceService
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import com.mirafen.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import onboarding.DialogActionListener

/** The licence work of Home on the plain SIP path: the weekly licence check and the update check. */
object LicenceChecker {
    /** The weekly check of the stored key ([checkLicence]): a refusal signs the SIP side out. */
    suspend fun check(activity: HomeActivity, key: String) = checkLicence(activity, key)

    /**
     * Records when it asked ("update_checked_at"), then asks the licence server for the latest
     * release. A newer one is offered with its notes and the download; otherwise only a check the
     * user asked for ([manual]) reports the answer.
     */
    suspend fun checkForUpdate(activity: HomeActivity, key: String, manual: Boolean) {
        activity.getSharedPreferences("mirafen.licence", Context.MODE_PRIVATE).edit()
            .putLong("update_checked_at", System.currentTimeMillis())
            .apply()
        val result = withContext(Dispatchers.IO) { runCatching { LicenceService.latestRelease(activity, key) } }
        val release = result.getOrElse { error ->
            if (manual) {
                val message = if (error is LicenceException) error.message else activity.getString(R.string.licence_network_error)
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
            return
        }
        if (isNewer(release.version, "1.0.21")) {
            AlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.update_available, release.version))
                .setMessage(release.notes)
                .setPositiveButton(R.string.update_download, DialogActionListener(activity.lifecycleScope, activity, key))
                .setNegativeButton(R.string.btn_cancel, null)
                .show()
        } else if (manual) {
            Toast.makeText(activity, R.string.update_none, Toast.LENGTH_SHORT).show()
        }
    }

    /** Compares dotted version numbers part by part ("1.0.22" is newer than "1.0.21"). */
    private fun isNewer(version: String, current: String): Boolean {
        val a = version.split('.').map { it.toIntOrNull() ?: 0 }
        val b = current.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
