package io.fenteno.billing

import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import kotlinx.coroutines.CoroutineScope

/** What a receipt poll reports: one of the terminal callbacks, after any number of [onTransmitting]. */
internal interface ReceiptPollListener {
    suspend fun onCompleted(scope: CoroutineScope, receipt: PLYReceipt, purchases: PLYPurchaseResponse?)

    suspend fun onFailed(receipt: PLYReceipt?)

    suspend fun onTransmitting(receipt: PLYReceipt?)

    suspend fun onPending(receipt: PLYReceipt?)

    suspend fun onAbsent(receipt: PLYReceipt?)

    suspend fun onTimeout()
}
