/*
 * Context and Activity extension helpers for the SDK: screen size, plural string lookup by
 * resource-name suffix, color parsing with a black fallback, alert dialogs, localized strings,
 * device-type classification, activity lookup and PDF opening. Both string helpers read resources
 * through a configuration context set to a locale taken from PLYManager. Dialogs use plyString,
 * while plural strings use plyPaywallString. getDeviceType runs the device checks in a fixed order
 * and returns the first match.
 */
package io.fenteno.common

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import io.fenteno.R
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager

internal val Context.screenWidth: Int
    get() = resources.displayMetrics.widthPixels

internal val Context.screenHeight: Int
    get() = resources.displayMetrics.heightPixels

internal fun Context.getPlural(resource: String?, number: Int, vararg args: Any?): String {
    if (resource == null) return ""

    // The suffix depends on the count: zero or negatives give "_none", 1 gives "_one", 3 and 6
    // have their own keys, and every other count gives "_many". For example, resource "days" with
    // number 3 looks up "days_plural_rule_three".
    val plural = when {
        number < 1 -> "_plural_rule_none"
        number == 1 -> "_plural_rule_one"
        number == 3 -> "_plural_rule_three"
        number == 6 -> "_plural_rule_six"
        else -> "_plural_rule_many"
    }

    val rule = resources.getIdentifier(resource + plural, "string", packageName)
    // Only for 3 and 6, the "_many" key is kept as a second choice when the specific key is
    // absent. Other counts get 0, which skips that branch.
    val manyRule = when (number) {
        3, 6 -> resources.getIdentifier(resource + "_plural_rule_many", "string", packageName)
        else -> 0
    }
    // With no extra arguments, the count itself becomes the single format argument.
    val formatArgs = if (args.isEmpty()) arrayOf(number) else args
    // Only plural rule strings are formatted; the plain fallback string is returned as is
    return if (rule != 0) {
        String.format(plyPaywallString(rule), *formatArgs)
    } else if (manyRule != 0) {
        String.format(plyPaywallString(manyRule), *formatArgs)
    }  else {
        // The last resort is the bare resource name. If that is missing too, the result is "".
        val defaultRes = resources.getIdentifier(resource, "string", packageName)
        if (defaultRes != 0) {
            plyPaywallString(defaultRes)
        } else {
            ""
        }
    }
}

internal fun Context.parseColor(color: String?): Int {
    val defaultColor = Color.parseColor("#000000")

    // Null, empty or unparseable input returns opaque black. Color.parseColor throws
    // IllegalArgumentException on unknown formats, and that is caught below.
    if (color == null || color.isEmpty()) return defaultColor
    return try {
        Color.parseColor(color)
    } catch (e: Exception) {
        defaultColor
    }
}

/**
 * Display an AlertDialog
 */
internal fun Context.displayDialog(
    alert: PLYAlertMessage,
    cancelable: Boolean = true,
    block: (() -> Unit)? = null
) {
    AlertDialog.Builder(this)
        .setTitle(plyString(alert.titleKey))
        .setMessage(alert.contentMessage ?: plyString(alert.contentKey))
        .setPositiveButton(plyString(alert.buttonKey)) { dialog, _ ->
            block?.invoke()
            dialog.dismiss()
        }
        .setCancelable(cancelable)
        .create()
        .show()
}

internal fun Activity?.isLive(): Boolean =
    this != null && !isFinishing && !isDestroyed

/**
 * Displays a dialog asking the user to confirm a plan change on a different store.
 * Calls [onCancelled] and returns null if the activity is finishing or destroyed.
 */
fun Activity.displayConfirmPurchaseDialog(
    storeName: String,
    isSubscription: Boolean,
    onContinue: () -> Unit,
    onCancelled: () -> Unit,
): AlertDialog? {
    // The caller still gets a resolution through onCancelled even though no dialog is shown.
    if (isFinishing || isDestroyed) {
        onCancelled()
        return null
    }

    val message = if (isSubscription) {
        R.string.ply_modal_change_plan_different_store_content
    } else {
        R.string.ply_modal_change_plan_different_store_content_non_subscription
    }

    // Makes sure onCancelled runs at most once. Dismissal also fires after the negative button, so
    // without the flag onCancelled would run twice. After the positive button, the flag is set
    // before onContinue, so the later dismiss does not cancel.
    var resolved = false
    fun resolveCancel() {
        if (resolved) return
        resolved = true
        onCancelled()
    }

    return AlertDialog.Builder(this)
        .setTitle(plyString(R.string.ply_modal_change_plan_different_store_title))
        .setMessage(String.format(plyString(message), storeName))
        .setPositiveButton(
            plyString(R.string.ply_modal_change_plan_different_store_continue_button)
        ) { _, _ ->
            resolved = true
            onContinue()
        }
        .setNegativeButton(
            plyString(R.string.ply_modal_change_plan_different_store_cancel_button)
        ) { _, _ -> resolveCancel() }
        .setOnDismissListener { resolveCancel() }
        .create()
        .also { it.show() }
}

fun Context.plyString(id: Int): String {
    if (id == 0) return ""
    // The configuration is copied so this context's own resources are not altered. The locale
    // override applies only to the temporary context.
    val conf = Configuration(resources.configuration)
    conf.setLocale(PLYManager.getLanguage())
    val newContext = createConfigurationContext(conf)
    return newContext.resources.getString(id)
}

fun Context.plyPaywallString(id: Int): String {
    if (id == 0) return ""
    val conf = Configuration(resources.configuration)
    // This matches plyString except that the locale comes from PLYManager.getLocale() rather than
    // getLanguage().
    conf.setLocale(PLYManager.getLocale())
    val newContext = createConfigurationContext(conf)
    return newContext.resources.getString(id)
}

fun Context.isTV(): Boolean {
    val uiModeManager =
        applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}

fun Context.isFireTv(): Boolean {
    // Fire TV is recognised from the Build model and manufacturer strings rather than from the UI
    // mode.
    return Build.MODEL.contains("AFT", ignoreCase = true) &&
            Build.MANUFACTURER.contains("Amazon", ignoreCase = true)
}

fun Context.isCar(): Boolean {
    val uiModeManager =
        applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_CAR
}

fun Context.isWatch(): Boolean {
    val uiModeManager =
        applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_WATCH
}

internal fun Context.isPhone(): Boolean {
    val uiModeManager =
        applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_NORMAL
}

internal fun Context.isDesktop(): Boolean {
    val uiModeManager =
        applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_DESK
}

internal fun Context.isTablet(): Boolean =
    resources.getBoolean(R.bool.ply_isTablet)

internal fun Context.getDeviceType(): String {
    // The order decides ties. A TV or Fire TV result wins over every later check. A tablet, as
    // reported by R.bool.ply_isTablet, returns "PAD" before the normal-UI-mode phone check is
    // reached.
    return when {
        isTV() -> "TV"
        isFireTv() -> "TV"
        isDesktop() -> "COMPUTER"
        isCar() -> "CAR"
        isWatch() -> "WATCH"
        isTablet() -> "PAD"
        isPhone() -> "PHONE"
        else -> "UNKNOWN"
    }
}

/**
 * Walks the ContextWrapper chain to retrieve the underlying Activity
 */
internal fun Context.getActivity(): Activity? {
    // Unwraps ContextWrapper layers until an Activity is found. A null baseContext or a
    // non-wrapper context ends the loop and returns null.
    var current: Context = this
    while (true) {
        when (current) {
            is Activity -> return current
            is ContextWrapper -> current = current.baseContext ?: break
            else -> break
        }
    }
    return null
}

internal fun Context.openPDFUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    val uri: Uri = Uri.parse(url)
    intent.setDataAndType(uri, "application/pdf")
    try {
        // When no app handles application/pdf, the URL-encoded address is opened as HTML in
        // Google's document viewer instead. If starting either intent throws
        // ActivityNotFoundException, it is logged and swallowed.
        if (intent.resolveActivity(this.packageManager) != null) {
            startActivity(intent)
        } else {
            intent.setDataAndType(Uri.parse("https://docs.google.com/viewer?url=${Uri.encode(url)}"),"text/html");
            startActivity(intent)
        }
    } catch (exception: ActivityNotFoundException) {
        PLYLogger.internalLog("Unable to find activity to open pdf file", exception)
    }
}
