package io.fenteno.billing

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYPurchaseResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stores the user's [purchases] as the entitlements; when a receipt carried none, they are fetched
 * from the backend. A failed fetch is logged and keeps the entitlements there were.
 */
internal suspend fun CoroutineScope.refreshEntitlementsFromReceipt(purchases: PLYPurchaseResponse?) {
    val refreshed = purchases ?: try {
        withContext(Dispatchers.IO) { PLYManager.getApiService().purchases().body() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        PLYLogger.internalLog("could not fetch purchases.", e, LogLevel.ERROR)
        null
    }
    if (refreshed != null) PLYManager.purchases = refreshed
}
