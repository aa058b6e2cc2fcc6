/*
 * Checks where PLYRedemptionAlertPresenter sends an alert. When Fenteno.uiHandler is set, the
 * handler gets the PLYPresentationView in the activity's content if there is one, and the window's
 * decor view if not. When its proceed callback runs, the stock AlertDialog appears. With no
 * handler, the dialog shows at once, and its positive button dismisses it and logs under the
 * "Fenteno" tag.
 */
package io.fenteno.views.redemption

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYUIHandler
import io.fenteno.models.PLYError
import io.fenteno.views.presentation.PLYPresentationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** Where an outcome alert goes. */
@RunWith(RobolectricTestRunner::class)
class PLYRedemptionAlertPresenterTest {
    private val presenter = PLYRedemptionAlertPresenter()
    /**
     * setup() takes the activity through create, start and resume, so its window and decor view
     * exist before present is called.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() {
        // The handler lives on Fenteno, not on this test instance, so clearing it stops one test's
        // handler from reaching the next; the no-handler test depends on this.
        Fenteno.uiHandler = null
    }

    @Test
    fun hostHandlerGetsThePresentationViewElseTheDecorViewAndCanShowTheStockDialog() {
        var seen: View? = null
        // Calling proceed lets the presenter go on to the stock dialog, which is what the title
        // check below reads.
        Fenteno.uiHandler = PLYUIHandler { _, view, _, proceed -> seen = view; proceed() }
        assertTrue(presenter.present(PLYAlertMessage.RedemptionInvalid(), activity))
        assertSame(activity.window.decorView, seen)
        assertEquals("No subscription retrieved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        val presentation = PLYPresentationView(activity)
        // The presentation view is nested inside a FrameLayout rather than set as the content
        // itself, so it has to be found below the top of the content.
        activity.setContentView(FrameLayout(activity).apply { addView(presentation) })
        presenter.present(PLYAlertMessage.RedemptionInvalid(), activity)
        assertSame(presentation, seen)
    }

    @Test
    fun withoutHandlerTheStockDialogShowsAndDismissingItCallsOnDismiss() {
        assertTrue(presenter.present(PLYAlertMessage.InAppError(PLYError.Network(null)), activity))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Network error", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs any work the click queued on the main looper, so the isShowing and log
        // checks see its effect.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertTrue(ShadowLog.getLogsForTag("Fenteno").any { it.msg == "alert dismissed: InAppError." })
    }
}
