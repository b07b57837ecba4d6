package navigation

import android.window.OnBackInvokedCallback

/** A back callback for OnBackInvokedDispatcher (API 33+). */
fun interface BackCallback : OnBackInvokedCallback
