package com.mirafen.sip

import android.content.ComponentName
import android.content.Context
import android.telecom.ConnectionService
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import app.calls.SipAccount

/**
 * The app's side of Android Telecom: the SIP account is registered as a self-managed phone account,
 * and calls are placed on the SIP stack.
 */
object TelecomBridge {

    private const val TAG = "MirafenSip"

    /** Registers (or refreshes) the self-managed phone account for [account]; never throws. */
    fun register(context: Context, account: SipAccount) {
        runCatching {
            val telecom = context.getSystemService(TelecomManager::class.java) ?: return
            val handle = PhoneAccountHandle(ComponentName(context, CallConnectionService::class.java), "mirafen")
            val label = account.displayName.ifEmpty { account.username }
            val phoneAccount = PhoneAccount.builder(handle, label)
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED or PhoneAccount.CAPABILITY_VIDEO_CALLING or
                    PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING)
                .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                .build()
            telecom.registerPhoneAccount(phoneAccount)
        }.onFailure { Log.w(TAG, "could not register the phone account", it) }
    }

    /** Starts a call to [number]; false when no call could be placed (stack down, already in a call, bad number). */
    fun placeCall(context: Context, number: String, video: Boolean): Boolean =
        number.isNotBlank() && LinphoneManager.call(number, video)
}

/** The component Telecom holds the self-managed phone account under. */
class CallConnectionService : ConnectionService()
