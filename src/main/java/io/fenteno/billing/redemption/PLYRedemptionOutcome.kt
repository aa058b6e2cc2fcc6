package io.fenteno.billing.redemption

import io.fenteno.ext.PLYAlertMessage
import io.fenteno.models.PLYError

/**
 * Internal model for Promo Code redemption outcomes.
 *
 * Distinct from [io.fenteno.models.PLYError] which represents runtime/billing errors.
 */
internal sealed class PLYRedemptionOutcome {
    /** Redemption succeeded. */
    object Success : PLYRedemptionOutcome()

    /** Code has expired. [emailHint] is an optional e-mail hint for the user. */
    data class Expired(val emailHint: String?) : PLYRedemptionOutcome()

    /** Code is invalid. */
    object Invalid : PLYRedemptionOutcome()

    /** Network failure while redeeming. */
    object NetworkError : PLYRedemptionOutcome()

    /** Any other error while redeeming (mapped to Unknown). */
    object GenericError : PLYRedemptionOutcome()

    /** Human-readable label for log payloads. */
    val logLabel: String
        get() = when (this) {
            is Success -> "success"
            is Expired -> "expired(hintPresent=${emailHint != null})"
            is Invalid -> "invalid"
            is NetworkError -> "networkError"
            is GenericError -> "genericError"
        }

    /** Maps this outcome to the [PLYAlertMessage] to show in the alert dialog. */
    fun toAlert(): PLYAlertMessage = when (this) {
        is Success -> PLYAlertMessage.RedemptionSuccess()
        is Expired -> PLYAlertMessage.RedemptionExpired(emailHint)
        is Invalid -> PLYAlertMessage.RedemptionInvalid()
        is NetworkError -> PLYAlertMessage.InAppError(PLYError.Network(null))
        is GenericError -> PLYAlertMessage.InAppError(
            PLYError.Unknown()
        )
    }
}
