package com.mirafen.sip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import boot.Booting

// Brings the SIP service back after a reboot, when it should be running at all.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The intent's action is not checked; Booting.shouldStart alone decides whether the
        // service starts.
        if (!Booting.shouldStart(context)) return
        SipService.start(context)
    }
}
