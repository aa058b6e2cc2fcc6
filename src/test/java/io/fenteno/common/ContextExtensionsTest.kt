package io.fenteno.common

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import io.fenteno.R
import io.fenteno.ext.Fenteno
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

/** The confirm dialog, strings, plurals, device type and the small context helpers. */
@RunWith(RobolectricTestRunner::class)
class ContextExtensionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun confirmPurchaseDialogReportsEachChoiceOnce() {
        val calls = mutableListOf<String>()
        fun confirm(isSubscription: Boolean) =
            activity.displayConfirmPurchaseDialog("the web", isSubscription, { calls += "continue" }, { calls += "cancel" })

        val subscription = confirm(true)!!
        assertEquals("Your subscription was bought on the web. A new plan here does not cancel it there.", shadowOf(subscription).message)
        subscription.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        confirm(false)!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        confirm(false)!!.dismiss()
        idle()
        assertEquals(listOf("continue", "cancel", "cancel"), calls)

        activity.finish()
        assertNull(confirm(true))
        assertEquals(listOf("continue", "cancel", "cancel", "cancel"), calls)
    }

    @Test
    fun plyStringFollowsTheSdkLanguageAndPaywallStringTheDevice() {
        Fenteno.language = Locale.FRENCH
        try {
            assertEquals("Abonnement activé", app.plyString(R.string.ply_redemption_success_title))
            assertEquals("Subscription activated", app.plyPaywallString(R.string.ply_redemption_success_title))
            assertEquals("", app.plyString(0))
        } finally {
            Fenteno.language = null
        }
    }

    @Test
    fun pluralTakesTheCountsKeyThenManyThenThePlainString() {
        assertEquals("No days", app.getPlural("ply_days", 0))
        assertEquals("1 day", app.getPlural("ply_days", 1))
        assertEquals("3 days", app.getPlural("ply_days", 3))
        assertEquals("7 days", app.getPlural("ply_days", 5, 7))
        assertEquals("OK", app.getPlural("ply_alert_ok_button", 2))
        assertEquals("", app.getPlural("ply_missing", 2))
        assertEquals("", app.getPlural(null, 2))
    }

    @Test
    fun deviceTypeFollowsUiModeMakerAndScreen() {
        val uiMode = shadowOf(app.getSystemService(UiModeManager::class.java))
        mapOf(
            Configuration.UI_MODE_TYPE_TELEVISION to "TV",
            Configuration.UI_MODE_TYPE_DESK to "COMPUTER",
            Configuration.UI_MODE_TYPE_CAR to "CAR",
            Configuration.UI_MODE_TYPE_WATCH to "WATCH",
            Configuration.UI_MODE_TYPE_NORMAL to "PHONE",
            Configuration.UI_MODE_TYPE_UNDEFINED to "UNKNOWN",
        ).forEach { (mode, type) ->
            uiMode.setCurrentModeType(mode)
            assertEquals(type, app.getDeviceType())
        }
        ShadowBuild.setManufacturer("Amazon")
        ShadowBuild.setModel("AFTMM")
        assertEquals("TV", app.getDeviceType())
        ShadowBuild.setModel("Tab")
        uiMode.setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        RuntimeEnvironment.setQualifiers("+sw600dp")
        assertEquals("PAD", app.getDeviceType())
    }

    @Test
    fun smallHelpersFallBackWhereTheyMust() {
        assertEquals(Color.RED, app.parseColor("#FF0000"))
        assertEquals(Color.BLACK, app.parseColor(null))
        assertEquals(Color.BLACK, app.parseColor("not a color"))
        assertSame(activity, ContextWrapper(ContextWrapper(activity)).getActivity())
        assertNull(app.getActivity())
        assertTrue(activity.isLive())
        activity.finish()
        assertFalse(activity.isLive())
    }

    @Test
    fun pdfOpensInAViewerAppElseTheOnlineViewerElseIsLogged() {
        val url = "https://example.com/terms.pdf"
        val pdf = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf")
        val viewer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(pdf, viewer)
        activity.openPDFUrl(url)
        assertEquals("application/pdf", shadowOf(activity).nextStartedActivity.type)

        shadowOf(app.packageManager).removeResolveInfosForIntent(pdf, "viewer")
        activity.openPDFUrl(url)
        assertEquals("https://docs.google.com/viewer?url=https%3A%2F%2Fexample.com%2Fterms.pdf", shadowOf(activity).nextStartedActivity.dataString)

        shadowOf(app).checkActivities(true)
        activity.openPDFUrl(url)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(ShadowLog.getLogsForTag("Fenteno").any { it.msg == "Unable to find activity to open pdf file" })
    }
}
