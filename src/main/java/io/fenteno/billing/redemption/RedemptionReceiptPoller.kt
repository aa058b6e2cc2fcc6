package io.fenteno.billing.redemption

import io.fenteno.billing.ReceiptPollListener
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Polls a receipt; returns once one terminal callback of the listener has run. */
internal interface RedemptionReceiptPoller {
    suspend fun poll(receiptId: String, listener: ReceiptPollListener, scope: CoroutineScope)
}

/**
 * Reads the receipt up to [MAX_POLL_ATTEMPTS] times, [POLL_INTERVAL_MS] apart, until it is COMPLETED, FAILED,
 * PENDING or ABSENT (an unknown receipt is absent); TRANSMITTING, an unreadable answer or an
 * unreachable backend polls on, and an exhausted budget ends in [ReceiptPollListener.onTimeout].
 */
internal class DefaultRedemptionReceiptPoller : RedemptionReceiptPoller {

    override suspend fun poll(receiptId: String, listener: ReceiptPollListener, scope: CoroutineScope) {
        repeat(MAX_POLL_ATTEMPTS) { attempt ->
            if (attempt > 0) delay(POLL_INTERVAL_MS)
            val response = try {
                withContext(Dispatchers.IO) { PLYManager.getApiService().receipt(receiptId) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                PLYLogger.internalLog("receipt $receiptId could not be read (attempt ${attempt + 1}).", e, LogLevel.WARN)
                null
            }
            if (response?.code() == HTTP_NOT_FOUND) return listener.onAbsent(null)
            val body = response?.body()
            val receipt = body?.receipt
            when (receipt?.status) {
                COMPLETED -> return listener.onCompleted(scope, receipt, body.purchases)
                FAILED -> return listener.onFailed(receipt)
                PENDING -> return listener.onPending(receipt)
                ABSENT -> return listener.onAbsent(receipt)
                TRANSMITTING -> listener.onTransmitting(receipt)
            }
        }
        listener.onTimeout()
    }

    private companion object {
        const val COMPLETED = "COMPLETED"
        const val FAILED = "FAILED"
        const val PENDING = "PENDING"
        const val ABSENT = "ABSENT"
        const val TRANSMITTING = "TRANSMITTING"
        const val HTTP_NOT_FOUND = 404
        const val POLL_INTERVAL_MS = 2_000L
        const val MAX_POLL_ATTEMPTS = 15
    }
}
