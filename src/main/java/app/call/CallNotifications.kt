/*
 * Builds the notification parts of call handling. It makes broadcast PendingIntents that send call
 * actions to CallActionReceiver, removes the ring notification, and registers the service and call
 * channels.
 */
package app.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import com.mirafen.R
import com.mirafen.sip.LinphoneManager
import com.mirafen.ui.CallActionReceiver
import com.mirafen.ui.CallActivity

object CallNotifications {
    fun createCallActionIntent(service: Service, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(service, CallActionReceiver::class.java).setAction(action)
        // The request code and the action together select the PendingIntent. FLAG_UPDATE_CURRENT
        // reuses a matching one with this intent, and FLAG_IMMUTABLE keeps whoever fires it from
        // filling in the intent.
        return PendingIntent.getBroadcast(service, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun cancelCallNotification() {
        // Does nothing when CallActivity has no notification manager.
        CallActivity.notificationManager?.cancel(LinphoneManager.RING_NOTIFICATION_ID)
    }

    /** The channels the service posts to: its status ("mirafen.service") and calls ("mirafen.call"). */
    fun createChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(
            "mirafen.service", context.getString(R.string.sip_channel_service), NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(
            "mirafen.call", context.getString(R.string.sip_channel_call), NotificationManager.IMPORTANCE_HIGH))
    }
}
