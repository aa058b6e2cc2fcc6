package io.fenteno.ext

import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError

/**
 * An alert the library asks to show: string ids of its title, content and button, and a content
 * text of its own when the alert carries one.
 */
sealed class PLYAlertMessage(
    val titleKey: Int,
    val contentKey: Int,
    val buttonKey: Int = R.string.ply_alert_ok_button,
) {
    /** Content text that replaces [contentKey] when not null. */
    open val contentMessage: String? get() = null

    class RedemptionSuccess : PLYAlertMessage(R.string.ply_redemption_success_title, R.string.ply_redemption_success_content)

    /** Names [emailHint], the address the new link was sent to, when the backend gives one. */
    class RedemptionExpired(val emailHint: String?) :
        PLYAlertMessage(R.string.ply_redemption_expired_title, R.string.ply_redemption_expired_content) {
        override val contentMessage: String?
            get() = emailHint?.let { hint ->
                PLYManager.getSafeContext()?.let { String.format(it.plyString(R.string.ply_redemption_expired_content_hint), hint) }
            }
    }

    class RedemptionInvalid : PLYAlertMessage(R.string.ply_redemption_invalid_title, R.string.ply_redemption_invalid_content)

    class InAppError(val error: PLYError) : PLYAlertMessage(error.titleKey, error.contentKey)

    /** Called once the alert has been dismissed. */
    fun onDismiss() {
        PLYLogger.d("alert dismissed: ${javaClass.simpleName}.")
    }
}
