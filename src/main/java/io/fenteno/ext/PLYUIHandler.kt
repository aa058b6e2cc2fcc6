package io.fenteno.ext

import android.app.Activity
import android.view.View

/** Implemented by the host to show the library's alerts itself; [proceed] shows the stock dialog. */
fun interface PLYUIHandler {
    fun onAlert(alert: PLYAlertMessage, view: View, activity: Activity, proceed: () -> Unit)
}
