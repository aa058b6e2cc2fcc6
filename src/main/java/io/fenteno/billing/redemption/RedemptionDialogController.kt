package io.fenteno.billing.redemption

import android.app.Activity
import android.app.AlertDialog
import android.widget.ProgressBar
import io.fenteno.common.isLive
import java.lang.ref.WeakReference

/** Shows and dismisses the modal progress dialog of a redemption flow. */
internal interface RedemptionDialogController {
    fun show(activity: Activity?, title: String, message: String)

    /** Closes the dialog when it was shown on [activity]. */
    fun dismiss(activity: Activity?)
}

internal class DefaultRedemptionDialogController : RedemptionDialogController {
    private var dialog: AlertDialog? = null
    private var ownerRef: WeakReference<Activity>? = null

    override fun show(activity: Activity?, title: String, message: String) {
        val owner = activity?.takeIf { it.isLive() } ?: return
        dialog = AlertDialog.Builder(owner)
            .setTitle(title)
            .setMessage(message)
            .setView(ProgressBar(owner))
            .setCancelable(false)
            .show()
        ownerRef = WeakReference(owner)
    }

    override fun dismiss(activity: Activity?) {
        if (activity == null || ownerRef?.get() !== activity) return
        dialog?.dismiss()
        dialog = null
        ownerRef = null
    }
}
