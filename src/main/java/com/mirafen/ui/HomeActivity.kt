/*
 * Runs the main dialer screen: each time it resumes it checks for a stored account, starts the SIP
 * service and shows the registration state, a hideable dialpad sheet, a draggable in-call card and
 * a list of contacts or recent calls. updateDialpadResults draws that list from the shared fields
 * sipContacts and phoneContacts. onResume, the contacts sync and rebuildCallHistory fill those
 * fields. With a plain SIP account, sipContacts holds call history instead, and the presence,
 * voicemail and remote contact fetches are skipped. LinphoneManager LiveData observers and
 * main-thread Handler runnables keep the call card and status text current, and onPause removes
 * the repeating runnables that onResume posts.
 */
package com.mirafen.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.mirafen.enrol.OnboardingActivity
import com.mirafen.sip.ExternalCallWatcher
import com.mirafen.sip.LinphoneManager
import com.mirafen.sip.SipService
import com.mirafen.sip.TelecomBridge
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import app.contacts.ContactListUtils
import ui.binding.HomeBinding
import app.call.ContactsAdapter
import kotlin.math.abs
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import app.calls.PresenceStatus
import app.calls.CallEntry
import app.calls.CallHistory
import org.linphone.core.Call
import org.linphone.core.RegistrationState
import phonebook.ContactsPermission
import app.account.clearAccount
import app.account.loadAccount
import app.call.HomeCallPollRunnable
import app.call.HomeClickListener
import app.call.HomeObserver
import app.call.refreshMeetingsConfig
import app.call.refreshVoicemail
import app.call.updatePresenceStatus
import com.mirafen.R

/**
 * The activity owns all view state through binding, which is assigned in onCreate. Any member that
 * reads binding must therefore run only after onCreate has inflated the layout.
 */
class HomeActivity : AppCompatActivity() {

    lateinit var binding: HomeBinding
    /**
     * Set by the tab listener to true only when the tab at position 1 is selected; it makes
     * updateDialpadResults build the recents list instead of the contacts list.
     */
    var historyTabSelected = false

    /**
     * Lazy because binding is lateinit, so BottomSheetBehavior.from can only run once onCreate has
     * assigned it; reading it earlier would throw.
     */
    private val bottomSheetLazy = lazy { BottomSheetBehavior.from(binding.dialpadSheet) }

    /**
     * Refreshes the call card once a second and reposts itself only while a current call exists,
     * so the chain ends by itself when the call goes away. onResume removes it before posting so
     * only one chain runs, and onPause removes it.
     */
    val callTimerTick: Runnable = object : Runnable {
        override fun run() {
            LinphoneManager.currentCall.value?.let {
                updateCurrentCall(it)
                handler.postDelayed(this, 1000L)
            }
        }
    }

    /**
     * The first lambda is passed to ContactsAdapter before the second; this activity has the first
     * call placeCall with video false and the second with video true.
     */
    private val contactsAdapter = ContactsAdapter(
        { entry -> placeCall(entry.number, false) },
        { entry -> placeCall(entry.number, true) }
    )

    /**
     * Holds the contacts list for a full account, but for a plain SIP account rebuildCallHistory
     * replaces it with entries built from recent calls.
     */
    var sipContacts: List<CallEntry> = emptyList()
    private var phoneContacts: List<CallEntry> = emptyList()

    /**
     * Posted 20 seconds after each non-plain-SIP resume and removed in onPause; what it runs is
     * set by its own class.
     */
    private val refreshRunnable: Runnable = HomeCallPollRunnable(this, 1)

    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the Activity Result API requires; on grant it runs a sync, and on denial nothing happens.
     */
    private val contactsSyncLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) syncContacts(auto = false)
    }

    // Only one contacts sync runs at a time
    private val contactsMutex = Mutex()

    val clearStatusRunnable = Runnable { binding.statusText.visibility = View.GONE }

    /**
     * Bound to the main looper so every runnable posted here may touch views directly.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = HomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        binding.accountHeader.setOnClickListener { startActivity(Intent(this, SipAccountActivity::class.java)) }
        binding.statusDot.setOnClickListener(HomeClickListener(this, 0))
        LinphoneManager.registration.observe(this) { updateRegistrationStatus(it) }

        binding.callButton.setOnClickListener {
            val number = binding.dialInput.text?.toString()?.trim().orEmpty()
            if (number.isNotEmpty()) placeCall(number, false)
        }

        // Dialpad sheet starts hidden
        getBottomSheet().state = BottomSheetBehavior.STATE_HIDDEN
        
        binding.dialInput.showSoftInputOnFocus = false // Disable standard keyboard
        
        binding.dialpadFab.setOnClickListener {
            getBottomSheet().state = BottomSheetBehavior.STATE_COLLAPSED
            updateBottomSheetState()
        }

        // Created disabled because the sheet starts hidden; the sheet callback enables it only
        // while the sheet is collapsed, so back first closes the sheet and otherwise falls through
        // to the default handling.
        val backCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                if (getBottomSheet().state == BottomSheetBehavior.STATE_COLLAPSED) {
                    getBottomSheet().state = BottomSheetBehavior.STATE_HIDDEN
                    updateBottomSheetState()
                } else {
                    finish()
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, backCallback)

        // Every state change, including user swipes, keeps the back callback and the FAB
        // visibility in step with the sheet.
        getBottomSheet().addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                backCallback.isEnabled = newState == BottomSheetBehavior.STATE_COLLAPSED
                updateBottomSheetState()
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        // Wire up keypad buttons
        val keys = listOf(
            '1' to binding.digit1, '2' to binding.digit2, '3' to binding.digit3,
            '4' to binding.digit4, '5' to binding.digit5, '6' to binding.digit6,
            '7' to binding.digit7, '8' to binding.digit8, '9' to binding.digit9,
            '*' to binding.digitStar, '0' to binding.digit0, '#' to binding.digitHash
        )
        // Each key appends its own character; the pairs list fixes which button maps to which
        // character.
        keys.forEach { (char, button) ->
            button.setOnClickListener { appendDigit(char) }
        }
        
        // A long press on 0 types '+' and returns true, so the ordinary click that would also
        // append '0' is consumed.
        binding.digit0.setOnLongClickListener {
            appendDigit('+')
            true
        }

        // Removes only the last character and does nothing on an empty field, so repeated taps
        // stop safely at empty.
        binding.backspaceButton.setOnClickListener {
            val text = binding.dialInput.text
            if (!text.isNullOrEmpty()) {
                text.delete(text.length - 1, text.length)
            }
        }

        binding.backspaceButton.setOnLongClickListener {
            binding.dialInput.text?.clear()
            true
        }

        // Show the in-call card while a call is active
        LinphoneManager.currentCall.observe(this) { call ->
            HomeObserver(this, 2).invoke(call)
        }

        binding.callCard.setOnClickListener {
            HomeClickListener(this, 3).onClick(it)
        }

        binding.callEndButton.setOnClickListener {
            LinphoneManager.currentCall.value?.terminate()
        }

        // The in-call card can be dragged; a touch that stays within the slop counts as a click
        var downRawX = 0f
        var downRawY = 0f
        var startX = 0f
        var startY = 0f
        var dragging = false
        val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
        // The listener returns true for every event, so the card's click listener fires only
        // through performClick here. A move becomes a drag once either axis passes the slop, and
        // from then on the card follows the finger by the raw offset from the down position.
        // Example: with a slop of 8 px, a 5 px wiggle stays a click, while a 20 px move drags the
        // card 20 px.
        binding.callCard.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downRawY = event.rawY
                    startX = view.x
                    startY = view.y
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downRawX
                    val dy = event.rawY - downRawY
                    if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) dragging = true
                    if (dragging) {
                        view.x = startX + dx
                        view.y = startY + dy
                    }
                }
                MotionEvent.ACTION_UP -> if (!dragging) view.performClick()
            }
            true
        }

        // Any call-state change redraws the name and duration at once instead of waiting for the
        // next timer tick.
        LinphoneManager.callState.observe(this) {
            LinphoneManager.currentCall.value?.let { call -> updateCurrentCall(call) }
        }

        binding.resultsList.layoutManager = LinearLayoutManager(this)
        binding.resultsList.adapter = contactsAdapter
        // Each edit of the search field refilters the visible list through the current tab's
        // branch.
        binding.searchInput.doAfterTextChanged { updateDialpadResults() }
        
        binding.presenceButton.setOnClickListener {
            HomeClickListener(this, 5).onClick(it)
        }
        binding.voicemailButton.setOnClickListener {
            startActivity(Intent(this, VoicemailActivity::class.java))
        }
        binding.recentsButton.setOnClickListener {
            HomeClickListener(this, 7).onClick(it)
        }
        
        // For a plain SIP account the list itself is built from recents and must be rebuilt;
        // otherwise recents only appear in the history tab, so a redraw is enough.
        LinphoneManager.recentsChanged.observe(this) {
            if (loadAccount(this)?.isPlainSip == true) rebuildCallHistory() else updateDialpadResults()
        }
        
        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                historyTabSelected = tab.position == 1
                updateDialpadResults()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        LinphoneManager.messagesWaiting.observe(this) {
            HomeObserver(this, 5).invoke(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Without a stored account the screen cannot work, so the user is sent to onboarding and
        // this activity finishes before any view reads account fields.
        val account = loadAccount(this)
        if (account == null) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }
        val display = account.displayName
        // Shows the first word of the trimmed display name. A display name that is blank after
        // trimming yields an empty first word, so the full value is shown instead.
        val firstName = display.trim().substringBefore(' ')
        binding.nameText.text = firstName.ifEmpty { display }
        binding.avatarText.text = display.trim().take(1).uppercase()
        binding.accountText.text = if (account.isPlainSip) "${account.username}@${account.domain}" else account.email
        val secured = account.securityLabel()
        val transport = account.transport.uppercase()
        // The suffix is empty when media encryption is "none". For example, transport "tls" with
        // encryption "srtp" gives a description of the security label, then " · TLS", then the
        // formatted SRTP string.
        val srtp = if (account.mediaEncryption == "none") "" else ", ${getString(R.string.toolbar_security_desc_srtp, account.mediaEncryption.uppercase())}"
        val securityDescription = "$secured · $transport$srtp"
        binding.securityIcon.contentDescription = securityDescription
        TooltipCompat.setTooltipText(binding.securityIcon, securityDescription)
        // The icon hides only when neither the signalling transport is TLS nor media encryption is
        // set; either one alone keeps it visible.
        binding.securityIcon.visibility = if (account.transport != "tls" && account.mediaEncryption == "none") View.GONE else View.VISIBLE
        binding.tabs.visibility = if (account.isPlainSip) View.GONE else View.VISIBLE
        // A plain SIP account shows no presence, voicemail or recents buttons and uses call
        // history as its list, so this branch returns before the remote fetches and the 20-second
        // poll below.
        if (account.isPlainSip) {
            listOf(binding.presenceButton, binding.voicemailButton, binding.recentsButton).forEach { it.visibility = View.GONE }
            SipService.start(this)
            updateRegistrationStatus(LinphoneManager.registration.value)
            rebuildCallHistory()
            refreshContacts()
            // The licence checks run only when a key is stored. 7 * 86_400_000 ms is seven days
            // between licence checks, and 86_400_000 ms is one day between update checks. A
            // missing timestamp reads as 0, so the first check runs at once.
            val key = getSharedPreferences("mirafen.licence", MODE_PRIVATE).getString("key", null); if (key != null) {
                val now = System.currentTimeMillis()
                val last = getSharedPreferences("mirafen.licence", MODE_PRIVATE).getLong("checked_at", 0L)
                if (now - last > 7 * 86_400_000L) lifecycleScope.launch { LicenceChecker.check(this@HomeActivity, key) }
                if (now - getSharedPreferences("mirafen.licence", MODE_PRIVATE).getLong("update_checked_at", 0L) > 86_400_000L) checkForUpdates(false)
            }
            // Restarts the one-second call timer for a call that was already active when the
            // screen resumed.
            LinphoneManager.currentCall.value?.let { updateCurrentCall(it); handler.removeCallbacks(callTimerTick); handler.postDelayed(callTimerTick, 1000) }
            return
        }
        binding.recentsButton.visibility = if (account.recentsEnabled) View.VISIBLE else View.GONE
        SipService.start(this)
        updateRegistrationStatus(LinphoneManager.registration.value)
        ExternalCallWatcher.recheck()

        // Shows the locally stored contacts at once, then replaces them with the fetched list and
        // redraws when the coroutine completes.
        sipContacts = ContactListUtils.load(this)
        contactsAdapter.showPresence = loadAccount(this)?.presenceEnabled == true
        updateDialpadResults()
        lifecycleScope.launch {
            sipContacts = ContactListUtils.fetch(this@HomeActivity)
            updateDialpadResults()
        }
        // Badges are drawn first from stored values and redrawn after their refresh calls finish,
        // so the screen never waits on the network to show something.
        updateAccountBadge()
        lifecycleScope.launch {
            updatePresenceStatus(this@HomeActivity)
            updateAccountBadge()
        }
        updateVoicemailBadge()
        lifecycleScope.launch {
            refreshVoicemail(this@HomeActivity)
            updateVoicemailBadge()
        }
        if (loadAccount(this)?.recentsEnabled == true) lifecycleScope.launch { CallHistory.sync(this@HomeActivity) }
        lifecycleScope.launch { refreshMeetingsConfig(this@HomeActivity) }
        refreshContacts()
        // Removing before posting keeps a single pending poll when onResume runs repeatedly.
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, 20_000L)
        LinphoneManager.currentCall.value?.let { updateCurrentCall(it); handler.removeCallbacks(callTimerTick); handler.postDelayed(callTimerTick, 1000) }
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshRunnable)
        handler.removeCallbacks(callTimerTick)
    }

    /**
     * Works only when the user enabled phone-contact sync. If READ_CONTACTS was revoked since
     * then, sync is switched off and stored data cleared instead of failing on read.
     */
    private fun refreshContacts() {
        if (!getSharedPreferences("mirafen.phonecontacts", MODE_PRIVATE).getBoolean("enabled", false)) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            disableContactsSync(auto = true)
            Toast.makeText(this, R.string.contacts_revoked, Toast.LENGTH_LONG).show()
            return
        }
        syncContacts(auto = false)
    }

    /**
     * For a plain SIP account only local state is cleared, and the history list is rebuilt without
     * phone-book names. For other accounts unshare runs in the process-wide scope, so it keeps
     * going after this activity is destroyed. The auto flag is passed on to unshare and skips the
     * list redraw.
     */
    private fun disableContactsSync(auto: Boolean) {
        val account = loadAccount(this)
        if (account != null && account.isPlainSip) {
            getSharedPreferences("mirafen.phonecontacts", MODE_PRIVATE).edit().putBoolean("enabled", false).apply()
            getSharedPreferences("mirafen.phonecontacts", MODE_PRIVATE).edit().remove("json").remove("digest").remove("synced_at").apply()
            phoneContacts = emptyList()
            rebuildCallHistory()
            return
        }
        val appContext = applicationContext
        ProcessLifecycleOwner.get().lifecycleScope.launch { ContactsPermission.unshare(appContext, auto) }
        getSharedPreferences("mirafen.phonecontacts", MODE_PRIVATE).edit().putBoolean("enabled", false).apply()
        getSharedPreferences("mirafen.phonecontacts", MODE_PRIVATE).edit().remove("json").remove("digest").remove("synced_at").apply()
        phoneContacts = emptyList()
        if (!auto) updateDialpadResults()
    }

    private fun syncContacts(auto: Boolean) {
        // tryLock returns false while another sync holds the lock, so overlapping requests are
        // dropped rather than queued.
        if (!contactsMutex.tryLock()) return
        lifecycleScope.launch {
            try {
                ContactsPermission.share(this@HomeActivity, auto)
                phoneContacts = ContactsPermission.loadPhoneBook(this@HomeActivity)
                updateDialpadResults()
            } finally {
                contactsMutex.unlock()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids 1 to 7 are the keys that onOptionsItemSelected switches on. Ids 5 and 6 are
        // added only for a plain SIP account, and id 7 only for other accounts.
        menu.add(0, 1, 0, R.string.menu_toggle_contacts).setShowAsAction(0)
        if (loadAccount(this)?.isPlainSip != true) menu.add(0, 7, 0, R.string.menu_share_with_father).setShowAsAction(0)
        menu.add(0, 2, 1, R.string.menu_sign_out).setShowAsAction(0)
        menu.add(0, 3, 2, getString(R.string.menu_about, "1.0.21")).setShowAsAction(0)
        menu.add(0, 4, 0, R.string.menu_sip_account).setShowAsAction(0)
        // The licence and its updates concern only a plain SIP account.
        if (loadAccount(this)?.isPlainSip == true) {
            menu.add(0, 5, 0, R.string.menu_licence).setShowAsAction(0)
            menu.add(0, 6, 0, R.string.menu_check_updates).setShowAsAction(0)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Chooses one of three dialogs. With permission and a plain SIP account, it offers to
        // disable sync. With permission and any other account, it shows the shared count, account
        // email and last sync time, with a button that syncs again. Without permission, it asks
        // consent before requesting READ_CONTACTS.
        1 -> {
            val account = loadAccount(this)
            val accountEmail = account?.email.orEmpty()
            if (ContactsPermission.isGranted(this) && account?.isPlainSip == true) MaterialAlertDialogBuilder(this).setTitle(R.string.disable_contacts_title).setMessage(getString(R.string.disable_contacts_message, ContactsPermission.sharedContacts(this).size)).setNegativeButton(R.string.disable_contacts_confirm) { _, _ -> disableContactsSync(auto = false) }.setPositiveButton(R.string.close, null).show()
            else if (ContactsPermission.isGranted(this)) {
                val syncedAt = getSharedPreferences("mirafen.phonecontacts", MODE_PRIVATE).getLong("synced_at", 0L)
                // A stored time of 0 means no sync has finished yet, so the "never" string
                // replaces a relative time from the epoch.
                val syncedLabel = if (syncedAt == 0L) getString(R.string.contacts_enable_synced_never) else DateUtils.getRelativeTimeSpanString(syncedAt).toString()
                MaterialAlertDialogBuilder(this).apply { setTitle(R.string.disable_contacts_title); setMessage(getString(R.string.contacts_enable_message, ContactsPermission.sharedContacts(this@HomeActivity).size, accountEmail, syncedLabel)); setNegativeButton(R.string.contacts_enable_confirm) { _, _ -> syncContacts(auto = false) }; setPositiveButton(R.string.close, null); show() }
            } else {
                MaterialAlertDialogBuilder(this).apply { setTitle(R.string.share_contacts_consent_title); setMessage(R.string.share_contacts_consent_body); setNegativeButton(R.string.btn_cancel, null); setPositiveButton(R.string.share_contacts_consent_yes) { _, _ -> contactsSyncLauncher.launch(Manifest.permission.READ_CONTACTS) }; show() }
            }
            true
        }
        // Sign-out stops the service, clears the account and wipes every licence preference before
        // returning to onboarding, so no licence key carries over to the next account.
        2 -> MaterialAlertDialogBuilder(this).setMessage(R.string.sign_out_confirm).setPositiveButton(R.string.menu_sign_out) { _, _ -> SipService.stop(this); clearAccount(this); getSharedPreferences("mirafen.licence", MODE_PRIVATE).edit().clear().apply(); startActivity(Intent(this, OnboardingActivity::class.java)); finish() }.setNegativeButton(R.string.btn_cancel, null).show()
            .let { true }
        // Consumes the about item without further action.
        3 -> true
        4 -> {
            startActivity(Intent(this, SipAccountActivity::class.java))
            true
        }
        5 -> {
            startActivity(Intent(this, LicenceActivity::class.java))
            true
        }
        6 -> { checkForUpdates(true); true }
        7 -> MaterialAlertDialogBuilder(this).setMessage(R.string.share_with_father_text).setPositiveButton(R.string.share_with_father_btn) { _, _ ->
            startActivity(Intent.createChooser(Intent().apply { action = Intent.ACTION_SEND; type = "text/plain"; putExtra(Intent.EXTRA_TEXT, getString(R.string.share_with_father_text)) }, null))
        }.setNegativeButton(R.string.btn_cancel, null).show()
        .let { true }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Without a stored licence key there is nothing to check, so it returns before launching
     * anything; manual is passed through to the checker.
     */
    private fun checkForUpdates(manual: Boolean) {
        val key = getSharedPreferences("mirafen.licence", MODE_PRIVATE).getString("key", null) ?: return
        lifecycleScope.launch {
            LicenceChecker.checkForUpdate(this@HomeActivity, key, manual)
        }
    }

    /**
     * The video preview is prepared before handing the call over and stopped again if
     * TelecomBridge reports failure, so a failed video call leaves no preview running.
     */
    fun placeCall(number: String, video: Boolean) {
        if (video) LinphoneManager.prepareVideoPreview()
        if (!TelecomBridge.placeCall(this, number, video)) {
            if (video) LinphoneManager.stopPreview()
            Toast.makeText(this, R.string.dialer_call_failed, Toast.LENGTH_LONG).show()
            return
        }
    }

    fun getBottomSheet(): BottomSheetBehavior<LinearLayout> {
        return bottomSheetLazy.value
    }

    fun appendDigit(digit: Char) {
        binding.dialInput.text?.append(digit)
        binding.dialInput.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
    }

    /**
     * Called after sheet changes and whenever the call card may have changed visibility, since
     * both decide whether the FAB may show.
     */
    fun updateBottomSheetState() {
        // The FAB shows only when the sheet is hidden and no call card shows; otherwise it hides.
        if (getBottomSheet().state == BottomSheetBehavior.STATE_HIDDEN && binding.callCard.visibility != View.VISIBLE) {
            binding.dialpadFab.show()
            return
        }
        binding.dialpadFab.hide()
    }

    fun updateCurrentCall(call: Call) {
        // Uses the remote display name when it is not blank, otherwise the SIP username, otherwise
        // an empty string.
        binding.callName.text = call.remoteAddress?.displayName?.takeIf { !it.isNullOrBlank() }
            ?: call.remoteAddress?.username
            ?: ""
        val duration = call.duration
        // A duration of 0 is shown as the connecting text; for example, 75 seconds is formatted as
        // "01:15".
        binding.callDuration.text = if (duration > 0) DateUtils.formatElapsedTime(duration.toLong()) else getString(R.string.connecting)
    }

    fun updateAccountBadge() {
        val status = PresenceStatus.loadStatusState(this)
        binding.presenceButton.text = PresenceStatus.toLabel(status)
        val choice = PresenceStatus.presenceChoices.find { it.state == status }
        // Grey is used when the stored state matches no presence choice.
        binding.presenceButton.iconTint = ColorStateList.valueOf(choice?.colour ?: Color.GRAY)
    }

    fun updateVoicemailBadge() {
        val account = loadAccount(this)
        val prefs = getSharedPreferences("mirafen.voicemail", MODE_PRIVATE)
        val voicemailDisabled = !prefs.getBoolean("enabled", false)
        // The button hides only when the account (or its absence) and the voicemail preference
        // both leave voicemail off; either one being on shows it.
        if ((account == null || !account.voicemailEnabled) && voicemailDisabled) {
            binding.voicemailButton.visibility = View.GONE; return
        }
        val unread = prefs.getInt("unread", 0)
        binding.voicemailButton.visibility = View.VISIBLE
        // A count of 0 shows no text, while the content description always states the count
        // through the plural resource.
        binding.voicemailButton.text = if (unread > 0) unread.toString() else ""
        binding.voicemailButton.contentDescription = resources.getQuantityString(R.plurals.voicemail_badge_desc, unread, unread)
    }

    fun updateDialpadResults() {
        val query = binding.searchInput.text?.toString().orEmpty()
        if (historyTabSelected) {
            // Contacts are keyed by normalised number so that recent calls made in a different
            // format still find their contact. Entries that normalise to an empty string are
            // dropped, and with associateBy the last contact wins for duplicate numbers.
            val combined = sipContacts + phoneContacts
            val withPhone = combined.filter { CallHistory.normalizeNumber(it.number).isNotEmpty() }
                .associateBy { CallHistory.normalizeNumber(it.number) }
            val callEntries = CallHistory.loadRecents(this).map { rec ->
                val normalised = CallHistory.normalizeNumber(rec.number).ifEmpty { null }
                val match = normalised?.let { withPhone[it] }
                // The name comes from the matched contact, then the name stored with the call,
                // then the raw number.
                val baseName = match?.name ?: rec.name.ifEmpty { rec.number }
                val dir = if (rec.missed) "↙ Missed" else if (rec.outgoing) "↗ Outgoing" else "↙ Incoming"
                val time = DateUtils.getRelativeTimeSpanString(rec.at).toString()
                val dur  = if (rec.seconds > 0) DateUtils.formatElapsedTime(rec.seconds.toLong()) else ""
                // Empty parts are dropped before joining. Example: a missed call lasting 65
                // seconds shows "↙ Missed · <relative time> · 01:05", and a zero-second call omits
                // the duration.
                val detail = listOf(dir, time, dur).filter { it.isNotEmpty() }.joinToString(" · ")
                // A matched contact is copied to keep its other fields, while its number is
                // replaced by the number actually called and its label cleared.
                if (match != null) match.copy(name = baseName, number = rec.number, detail = detail, label = "")
                else CallEntry(baseName, rec.number, detail, false, "", "", "")
            }
            val results = ContactListUtils.filter(callEntries, query)
            contactsAdapter.items = results
            contactsAdapter.notifyDataSetChanged()
            binding.emptyText.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
            binding.emptyText.text = getString(if (query.isBlank()) R.string.dialer_no_recents else R.string.dialer_no_contacts)
            return
        }
        // Phone-book matches appear only for a non-blank query and are capped at 50, after all
        // matching SIP contacts.
        val results = ContactListUtils.filter(sipContacts, query) +
            if (query.isBlank()) emptyList() else ContactListUtils.filter(phoneContacts, query).take(50)
        contactsAdapter.items = results
        contactsAdapter.notifyDataSetChanged()
        val showEmpty = results.isEmpty()
        binding.emptyText.visibility = if (showEmpty) View.VISIBLE else View.GONE
        // The first-call prompt appears only for a plain SIP account with an empty list and no
        // query. Any other empty list with no SIP contacts gets the register text, and the
        // remaining cases get the generic no-contacts text.
        binding.emptyText.text = when {
            sipContacts.isEmpty() && query.isBlank()
                    && loadAccount(this)?.isPlainSip == true ->
                getString(R.string.dialer_first_call_prompt)
            sipContacts.isEmpty() ->
                getString(R.string.dialer_no_contacts_register)
            else ->
                getString(R.string.dialer_no_contacts)
        }
    }

    fun rebuildCallHistory() {
        // The phone book is loaded here only when it is empty and permission is granted, so names
        // can be filled in even before a sync has run.
        if (phoneContacts.isEmpty() && ContactsPermission.isGranted(this)) phoneContacts = ContactsPermission.loadPhoneBook(this)
        val phoneByNumber = phoneContacts.associate { CallHistory.normalizeNumber(it.number) to it.name }
        // Keeps one entry per raw number, the first that loadRecents returns. The name falls back
        // from the stored name to the phone-book name to the number itself.
        sipContacts = CallHistory.loadRecents(this).distinctBy { it.number }.map { rec ->
            val name = rec.name.ifEmpty { phoneByNumber[CallHistory.normalizeNumber(rec.number)] ?: rec.number }
            val dir  = if (rec.missed) "Missed" else if (rec.outgoing) "Outgoing" else "Incoming"
            val time = DateUtils.getRelativeTimeSpanString(rec.at).toString()
            // The number is omitted from the detail when it already serves as the name, so it is
            // not shown twice.
            val shownNumber = if (name == rec.number) "" else rec.number
            CallEntry(name, rec.number, listOf(shownNumber, "$dir $time").filter { it.isNotEmpty() }.joinToString(" · "), false, "", "", "")
        }
        // Call-history entries carry no presence, so the presence display is switched off for
        // them.
        contactsAdapter.showPresence = false
        updateDialpadResults()
    }

    private var isRegistered = false
    var registrationLabel = ""

    fun updateRegistrationStatus(state: RegistrationState?) {
        // Each known registration state maps to its own label and dot colour; null and any other
        // state fall back to the unknown label.
        val (label, color) = when (state) { RegistrationState.Ok -> getString(R.string.registration_registered) to Color.parseColor("#2E7D32"); RegistrationState.Progress -> getString(R.string.registration_registering) to Color.parseColor("#EF6C00"); RegistrationState.Failed -> getString(R.string.registration_failed) to Color.parseColor("#C62828"); else -> getString(R.string.registration_unknown) to Color.parseColor("#757575") }
        registrationLabel = label; isRegistered = state == RegistrationState.Ok; binding.accountHeader.contentDescription = "${getString(R.string.menu_account)} — $label"
        binding.statusDot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
        binding.statusText.text = label
        // Cancelling first stops a hide queued by an earlier success from hiding a later failure
        // message. After success the line hides after 2.5 seconds only if it is showing, and any
        // other state keeps it visible.
        handler.removeCallbacks(clearStatusRunnable)
        if (isRegistered) { if (binding.statusText.visibility == View.VISIBLE) handler.postDelayed(clearStatusRunnable, 2500) }
        else binding.statusText.visibility = View.VISIBLE
    }

    companion object {
        const val NO_FLAG = 0
    }
}
