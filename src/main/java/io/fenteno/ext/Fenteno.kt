package io.fenteno.ext

import android.app.Activity
import android.content.Context
import android.net.Uri
import io.fenteno.managers.PLYManager
import java.util.Locale

/** The library's public entry point, called by the host app. */
object Fenteno {
    /** When set, the library's alerts are handed to the host. */
    @Volatile var uiHandler: PLYUIHandler? = null

    /** The language of the library's texts; null: the device's. */
    @Volatile var language: Locale? = null

    /**
     * Starts the library against the backend at [apiBaseUrl] (ending in `/`). A redemption that
     * arrived before runs now, or is dropped when the start fails.
     */
    fun start(context: Context, apiKey: String, apiBaseUrl: String) {
        if (PLYManager.configure(context, apiKey, apiBaseUrl)) {
            PLYManager.redemptionManager.flushPendingRedemption()
        } else {
            PLYManager.redemptionManager.abandonPendingRedemption()
        }
    }

    /**
     * Redeems `<scheme>://ply/redemption?token=T&auid=A` (auid optional) and returns true; any other
     * link, or one without token, returns false.
     */
    fun isDeeplinkHandled(deeplink: Uri, activity: Activity?): Boolean {
        if (deeplink.host != "ply" || deeplink.path != "/redemption") return false
        val token = deeplink.getQueryParameter("token")
        if (token.isNullOrBlank()) return false
        PLYManager.redemptionManager.redeem(token, deeplink.getQueryParameter("auid"), activity)
        return true
    }

    fun close() = PLYManager.close()
}

/** Takes [auid] as the anonymous user id when none is set yet. */
internal fun adoptAnonymousUserIdIfUnset(auid: String?) {
    if (!auid.isNullOrBlank() && PLYManager.anonymousUserId == null) PLYManager.anonymousUserId = auid
}
