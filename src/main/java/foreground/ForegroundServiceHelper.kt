package foreground

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import androidx.annotation.RequiresApi

/** Typed foreground starts (API 34+) on the service notification's id, 1001. */
object ForegroundServiceHelper {

    private const val NOTIFICATION_ID = 1001

    /** Throws when the platform refuses the phoneCall type. */
    @RequiresApi(34)
    fun startPhoneCall(service: Service, notification: Notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
    }

    @RequiresApi(34)
    fun startSpecialUse(service: Service, notification: Notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    }
}
