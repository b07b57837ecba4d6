/*
 * Runs the enrolment screen: one row per permission, then a sign-in card that appears only after
 * every permission is granted. onCreate binds the form, builds the permission rows into stepRows
 * and wires clicks to shared listener classes. onResume either hands off to the home screen, when
 * permissions and an account are both present, or refreshes the rows and consumes a pending
 * sign-in link from the intent. handleSignInLink parses the link, marks the form busy and starts
 * signIn in the lifecycle scope.
 */
package com.mirafen.enrol

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.call.ItemClickListener
import app.enrollment.EnrollLink
import androidx.activity.result.ActivityResultLauncher
import com.mirafen.R
import com.mirafen.sip.SipService
import com.mirafen.ui.HomeActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.LinearProgressIndicator
import androidx.appcompat.app.AppCompatActivity
import app.account.loadAccount
import com.google.android.material.color.MaterialColors
import androidx.viewbinding.ViewBindings
import kotlinx.coroutines.launch
import onboarding.ActivityResultHandler
import onboarding.OnboardingClickListener
import onboarding.Permission
import onboarding.signIn
import shared.ActivityContract
import ui.binding.PermissionRowBinding
import ui.binding.LoginFormBinding
import java.net.URI
import java.util.Locale

class OnboardingActivity : AppCompatActivity() {

    lateinit var binding: LoginFormBinding
    /**
     * LinkedHashMap keeps insertion order, so refreshStepStates walks the rows in the order
     * Permission.allPermissions produced them.
     */
    val stepRows = LinkedHashMap<Permission, PermissionRowBinding>()

    /**
     * All three launchers are registered in property initialisers, so they exist before the
     * activity starts, as registerForActivityResult requires; each handler gets this activity and
     * its own index.
     */
    val permissionLauncher: ActivityResultLauncher<Any?> =
        registerForActivityResult(ActivityContract(2), ActivityResultHandler(this, 0))
    val settingsLauncher: ActivityResultLauncher<Any?> =
        registerForActivityResult(ActivityContract(3), ActivityResultHandler(this, 1))
    val scanLauncher: ActivityResultLauncher<Any?> =
        registerForActivityResult(ActivityContract(3), ActivityResultHandler(this, 2))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binds the layout's views by id; a missing view fails with its resource name.
        val root = layoutInflater.inflate(2131427361, null, false)
        // missingId always holds the id of the view currently being looked up, so when a lookup
        // fails and the block returns null, the exception names that view.
        var missingId = 2131230827
        binding = run bind@{
            // Views whose lookup result is discarded, like this one and the last one checked, are
            // verified only for presence and are not passed to LoginFormBinding.
            if (ViewBindings.findChildViewById<TextView>(root, R.id.description) == null) return@bind null
            missingId = 2131230947
            val titleText = ViewBindings.findChildViewById<TextView>(root, R.id.error) ?: return@bind null
            missingId = 2131231048
            val firstButton = ViewBindings.findChildViewById<MaterialButton>(root, R.id.link) ?: return@bind null
            missingId = 2131231180
            val contentLayout = ViewBindings.findChildViewById<LinearLayout>(root, R.id.permissions) ?: return@bind null
            missingId = 2131231190
            val progressBar =
                ViewBindings.findChildViewById<LinearProgressIndicator>(root, R.id.progress) ?: return@bind null
            missingId = 2131231224
            val secondButton = ViewBindings.findChildViewById<MaterialButton>(root, R.id.scan) ?: return@bind null
            missingId = 2131231256
            val inputField = ViewBindings.findChildViewById<MaterialCardView>(root, R.id.signInCard) ?: return@bind null
            missingId = 2131231257
            val thirdButton = ViewBindings.findChildViewById<MaterialButton>(root, R.id.sip_account) ?: return@bind null
            missingId = 2131231337
            if (ViewBindings.findChildViewById<TextView>(root, R.id.title) == null) return@bind null
            LoginFormBinding(
                root as ScrollView, titleText, firstButton, contentLayout, progressBar,
                secondButton, inputField, thirdButton,
            )
        } ?: throw NullPointerException(
            "Missing required view with ID: " + root.resources.getResourceName(missingId),
        )
        setContentView(root)

        val inflater = LayoutInflater.from(this)
        for (permission in Permission.allPermissions) {
            val container = binding.contentLayout as LinearLayout
            // Each row is inflated against the container only for layout parameters, with
            // attachToRoot false, and is then added explicitly, once per permission.
            val rowView = inflater.inflate(2131427387, container, false)
            container.addView(rowView)
            var rowMissingId = 2131230769
            val row = run bind@{
                val actionButton =
                    ViewBindings.findChildViewById<MaterialButton>(rowView, R.id.actionButton) ?: return@bind null
                rowMissingId = 2131231335
                val iconView = ViewBindings.findChildViewById<ImageView>(rowView, R.id.stateIcon) ?: return@bind null
                rowMissingId = 2131231337
                val labelText = ViewBindings.findChildViewById<TextView>(rowView, R.id.title) ?: return@bind null
                rowMissingId = 2131231384
                val summaryText = ViewBindings.findChildViewById<TextView>(rowView, R.id.summary) ?: return@bind null
                PermissionRowBinding(rowView as LinearLayout, actionButton, iconView, labelText, summaryText)
            } ?: throw NullPointerException(
                "Missing required view with ID: " + rowView.resources.getResourceName(rowMissingId),
            )
            row.labelText.setText(permission.titleRes)
            row.summaryText.setText(permission.summaryRes)
            row.actionButton.setOnClickListener(ItemClickListener(this, 2, permission))
            stepRows[permission] = row
        }

        // The three listeners share one class and are told apart only by their index argument.
        binding.primaryButton.setOnClickListener(OnboardingClickListener(this, 0))
        binding.primaryLayout.setOnClickListener(OnboardingClickListener(this, 1))
        binding.toolbar.setOnClickListener(OnboardingClickListener(this, 2))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent lets onResume, which runs after onNewIntent, read a link delivered to an
        // already running activity.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // With every permission granted and an account stored, onboarding is complete: the SIP
        // service starts, home opens, this activity finishes and the rest of onResume is skipped.
        if (Permission.allGranted(this) && loadAccount(this) != null) {
            SipService.start(this)
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
            return
        }
        refreshStepStates()
        val dataString = intent?.data?.toString()
        // A link that arrives before every permission is granted waits in the intent until then.
        if (dataString != null && Permission.allGranted(this)) {
            // Clearing the data before submitting keeps a later onResume from sending the same
            // link again.
            intent.data = null
            handleSignInLink(dataString, null)
        }
    }

    /**
     * Showing progress disables both form controls; clearing busy enables them again but leaves an
     * error that was hidden still hidden.
     */
    fun setBusy(busy: Boolean) {
        binding.progressBar.visibility = if (busy) View.VISIBLE else View.GONE
        binding.primaryButton.isEnabled = !busy
        binding.primaryLayout.isEnabled = !busy
        if (busy) binding.titleText.visibility = View.GONE
    }

    fun handleSignInLink(raw: String, pin: String?) {
        // Accepts http(s) links whose path contains "/a/<code>"; everything before "/a/" is the server base.
        val link: EnrollLink? = run parse@{
            val uri = try {
                // A malformed string makes URI throw, and that becomes a null link instead of a
                // crash.
                URI(raw.trim())
            } catch (e: Exception) {
                return@parse null
            }
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return@parse null
            if (scheme != "https" && scheme != "http") return@parse null
            val host = uri.host ?: return@parse null
            val rawPath = uri.rawPath ?: return@parse null
            val marker = rawPath.indexOf("/a/")
            if (marker < 0) return@parse null
            val code = rawPath.substring(marker + 3).trim('/')
            // Surrounding slashes are trimmed, but a code with an inner slash, such as x/y, is
            // refused.
            if (code.isEmpty() || code.contains('/')) return@parse null
            // URI.port is -1 when the link names no port, so the base includes a port only when
            // the link spelled one out.
            val port = if (uri.port > 0) ":${uri.port}" else ""
            EnrollLink("$scheme://$host$port${rawPath.substring(0, marker)}", code)
        }
        if (link == null) {
            showError("That is not a Corvale sign-in code.")
            return
        }
        // Nothing in this method clears the busy state again, and the coroutine is cancelled along
        // with the lifecycle scope when the activity is destroyed.
        setBusy(true)
        lifecycleScope.launch { signIn(this@OnboardingActivity, link, pin, raw) }
    }

    fun refreshStepStates() {
        // A granted row hides its button and label; the card shows only once every permission is granted.
        for ((permission, row) in stepRows) {
            val granted = permission.isGranted(this)
            row.iconView.setImageResource(
                if (granted) R.drawable.ic_step_done else R.drawable.ic_step_todo,
            )
            // A granted row gets a fixed tint, and a pending row gets the themed stepPendingColor
            // attribute resolved from the row's own view.
            row.iconView.imageTintList =
                ColorStateList.valueOf(
                    if (granted) 0xFF2E7D32.toInt()
                    else MaterialColors.getColor(row.rootLayout, R.attr.stepPendingColor),
                )
            row.actionButton.visibility =
                if (granted) View.GONE else View.VISIBLE
            row.summaryText.visibility = if (granted) View.GONE else View.VISIBLE
        }
        binding.inputField.visibility =
            if (Permission.allGranted(this)) View.VISIBLE else View.GONE
    }

    /**
     * The message stays visible until setBusy(true) hides it.
     */
    fun showError(message: String) {
        binding.titleText.text = message
        binding.titleText.visibility = View.VISIBLE
    }
}
