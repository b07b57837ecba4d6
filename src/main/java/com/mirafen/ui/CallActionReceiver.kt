package com.mirafen.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.call.CallNotifications
import com.mirafen.sip.LinphoneManager

/** The call notification's actions: "com.mirafen.DECLINE" ends the call (or declines a ringing one). */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.mirafen.DECLINE") return
        LinphoneManager.hangUp(null)
        CallNotifications.cancelCallNotification()
    }
}
