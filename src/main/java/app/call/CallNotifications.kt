package app.call

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import com.mirafen.ui.CallActionReceiver
import com.mirafen.ui.CallActivity

object CallNotifications {
    fun createCallActionIntent(service: Service, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(service, CallActionReceiver::class.java).setAction(action)
        // Distinct requestCodes keep each action's PendingIntent separate; FLAG_IMMUTABLE is
        // required from Android 12.
        return PendingIntent.getBroadcast(service, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun cancelCallNotification() {
        // 2001 must match the id the call notification is posted with.
        CallActivity.notificationManager?.cancel(2001)
    }
}
