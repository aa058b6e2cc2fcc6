package io.fenteno.views.redemption

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import io.fenteno.common.displayDialog
import io.fenteno.common.isLive
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYUIHandler
import io.fenteno.ext.Fenteno
import io.fenteno.views.presentation.PLYPresentationView

/**
 * Presents a redemption outcome alert, routed through the host's [PLYUIHandler.onAlert]
 * when one is set, otherwise shown as the stock [displayDialog] alert.
 */
internal class PLYRedemptionAlertPresenter {

    /**
     * Presents [alert] on the live presented activity. Returns false (caller should
     * RETAIN the outcome) when there is no live activity to present on.
     * [PLYAlertMessage.onDismiss] is invoked when the stock dialog is dismissed.
     */
    fun present(alert: PLYAlertMessage, activity: Activity?): Boolean {
        if (!activity.isLive()) {
            // No valid presented activity: do NOT fire onDismiss (retain the outcome).
            PLYLogger.internalLog("[Redemption] cannot display outcome alert: no live activity (outcome will be retained).", level = LogLevel.WARN)
            return false
        }
        val act = activity!!
        val uiHandler = Fenteno.uiHandler
        if (uiHandler != null) {
            PLYLogger.internalLog("[Redemption] routing outcome alert to the host uiHandler.onAlert.")
            uiHandler.onAlert(
                alert,
                currentFentenoView(act),
                act
            ) { showAlertDialog(act, alert) }
        } else {
            showAlertDialog(act, alert)
        }
        // True means the alert was handed off, even if the host or the later check never shows it.
        return true
    }

    private fun showAlertDialog(activity: Activity, alert: PLYAlertMessage) {
        // Checked again because the fallback may run after the activity has gone; onDismiss is
        // then not fired.
        if (!activity.isLive()) {
            PLYLogger.internalLog("[Redemption] cannot display outcome alert: activity no longer valid.", level = LogLevel.WARN)
            return
        }
        PLYLogger.internalLog("[Redemption] showing stock outcome alert dialog.")
        activity.displayDialog(alert, false) {
            alert.onDismiss()
        }
    }

    /**
     * The Fenteno view is the PLYPresentationView found in the activity's decor view,
     * or the decor view itself when there is none.
     */
    private fun currentFentenoView(activity: Activity): View {
        val root = activity.window.decorView
        return try {
            findPresentationView(root) ?: root
        } catch (e: Throwable) {
            root
        }
    }

    private fun findPresentationView(view: View): PLYPresentationView? {
        // Depth-first in child order, so the first match found wins.
        if (view is PLYPresentationView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val found = findPresentationView(view.getChildAt(i))
                if (found != null) return found
            }
        }
        return null
    }
}
