package io.fenteno

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.os.Looper
import io.fenteno.billing.redemption.PLYRedemptionManager
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.network.PLYApiRepository
import io.fenteno.stubs.BackendStandIn
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import retrofit2.Response

/** Redemption deeplinks through [Fenteno] against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RedemptionFlowTest {
    private val backend = BackendStandIn()
    private lateinit var url: String
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = PLYManager.redemptionManager
    private val posts get() = backend.requests.count { it == "POST /redemptions" }
    private val launched = mutableListOf<Activity>()

    @Before
    fun setUp() {
        url = backend.start()
        PLYManager.anonymousUserId = null
        PLYManager.purchases = null
    }

    @After
    fun tearDown() {
        Fenteno.close()
        backend.shutdown()
        // The manager outlives the test: no activity of it may stay live as an alert target.
        launched.forEach { it.finish() }
    }

    private fun launch(): ActivityController<Activity> =
        Robolectric.buildActivity(Activity::class.java).setup().also { launched.add(it.get()) }

    private fun redeem(query: String, activity: Activity?) =
        assertTrue(Fenteno.isDeeplinkHandled(Uri.parse("example://ply/redemption?$query"), activity))

    /** Runs the main thread, its clock going faster than the network's, until the gate is released. */
    private fun awaitSettled(redemptions: PLYRedemptionManager = manager) {
        val deadline = System.currentTimeMillis() + 20_000
        while (redemptions.isInProgress()) {
            check(System.currentTimeMillis() < deadline) { "the flow did not settle" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun lastAlert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    private fun assertAlert(title: String, message: String? = null) {
        val alert = lastAlert()!!
        assertTrue(alert.isShowing)
        assertEquals(title, shadowOf(alert).title)
        if (message != null) assertEquals(message, shadowOf(alert).message)
    }

    private fun redeemAgainst(server: MockWebServer, query: String = "token=t&auid=u"): ActivityController<Activity> {
        Fenteno.start(app, "key", server.url("/").toString())
        return launch().also { redeem(query, it.get()) }
    }

    @Test
    fun validTokenShowsProgressPollsStoresPurchasesAndShowsSuccess() {
        backend.registerToken("t1", "premium", "jane@example.com")
        Fenteno.start(app, "key", url)
        redeem("token=t1&auid=user-1", launch().get())
        shadowOf(Looper.getMainLooper()).idle()
        val progress = ShadowDialog.getShownDialogs().first() as AlertDialog
        assertEquals("Redeeming your link", shadowOf(progress).title)
        assertTrue(progress.isShowing)

        awaitSettled()
        assertFalse(progress.isShowing)
        assertTrue(backend.requests.any { it.startsWith("GET /receipts/") })
        assertEquals(listOf("premium"), PLYManager.purchases?.plans)
        assertAlert("Subscription activated")
    }

    @Test
    fun unknownTokenShowsInvalid() {
        Fenteno.start(app, "key", url)
        redeem("token=nope&auid=u", launch().get())
        awaitSettled()
        assertAlert("No subscription retrieved")
    }

    @Test
    fun expiredTokenShowsNewLinkSentWithOrWithoutHint() {
        backend.registerToken("old", "premium", "jane@example.com", expiresAtMs = 0)
        backend.registerToken("old-no-mail", "premium", null, expiresAtMs = 0)
        Fenteno.start(app, "key", url)
        val activity = launch().get()
        redeem("token=old&auid=u", activity)
        awaitSettled()
        assertAlert("Link expired", "This link has expired. A new link has been sent to j***@example.com.")
        redeem("token=old-no-mail&auid=u", activity)
        awaitSettled()
        assertAlert("Link expired", "This link has expired. A new link has been sent to you.")
    }

    @Test
    fun registrationFailingThreeTimesShowsGenericError() {
        backend.registerToken("t", "premium", null)
        Fenteno.start(app, "key", url)
        redeem("token=t", launch().get())
        awaitSettled()
        assertEquals(3, posts)
        assertAlert("Error")
    }

    @Test
    fun unreachableBackendShowsNetworkError() {
        val closed = MockWebServer().apply { start(); shutdown() }
        redeemAgainst(closed)
        awaitSettled()
        assertAlert("Network error")
    }

    @Test
    fun everyOtherEndShowsGenericError() {
        val answers = mapOf(
            "receipt FAILED" to Pair(MockResponse().setBody("""{"receipt":{"id":"r"}}"""), "FAILED"),
            "receipt PENDING" to Pair(MockResponse().setBody("""{"receipt":{"id":"r"}}"""), "PENDING"),
            "receipt ABSENT" to Pair(MockResponse().setBody("""{"receipt":{"id":"r"}}"""), "ABSENT"),
            "receipt 404" to Pair(MockResponse().setBody("""{"receipt":{"id":"r"}}"""), null),
            "poll timed out" to Pair(MockResponse().setBody("""{"receipt":{"id":"r"}}"""), "TRANSMITTING"),
            "2xx without receipt id" to Pair(MockResponse().setBody("{}"), "COMPLETED"),
            "unknown code" to Pair(MockResponse().setResponseCode(400).setBody("""{"error":{"code":"NOPE"}}"""), "COMPLETED"),
        )
        for ((case, answer) in answers) {
            val (redeemAnswer, status) = answer
            val server = MockWebServer()
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = when {
                    request.method == "POST" -> redeemAnswer
                    status == null -> MockResponse().setResponseCode(404)
                    else -> MockResponse().setBody("""{"receipt":{"id":"r","status":"$status"}}""")
                }
            }
            redeemAgainst(server)
            awaitSettled()
            assertEquals(case, "Error", shadowOf(lastAlert()).title)
            server.shutdown()
        }
    }

    @Test
    fun redeemDuringAFlowIsDropped() {
        backend.registerToken("t1", "premium", null)
        Fenteno.start(app, "key", url)
        val activity = launch().get()
        redeem("token=t1&auid=u", activity)
        redeem("token=t2&auid=u", activity)
        awaitSettled()
        assertEquals(1, posts)
        assertTrue(ShadowLog.getLogsForTag("Fenteno").any { it.type == android.util.Log.WARN && "already in progress" in it.msg })
        assertAlert("Subscription activated")
    }

    @Test
    fun redeemBeforeStartRunsOnStartOrIsDroppedWhenStartFails() {
        redeem("token=nope&auid=u", launch().get())
        assertTrue(manager.isInProgress())
        Fenteno.start(app, "key", url)
        awaitSettled()
        assertAlert("No subscription retrieved")
        Fenteno.close()

        redeem("token=nope&auid=u", launch().get())
        Fenteno.start(app, " ", url)
        assertFalse(manager.isInProgress())
        assertEquals(1, posts)
    }

    @Test
    fun watchdogEndsAFlowThatNeverSettles() {
        val silent = MockWebServer().apply { enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)) }
        redeemAgainst(silent)
        shadowOf(Looper.getMainLooper()).idle()
        silent.takeRequest(5, TimeUnit.SECONDS)!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
        assertFalse(manager.isInProgress())
        assertAlert("Error")
        silent.shutdown()
    }

    @Test
    fun flowEndedByTheWatchdogDoesNotSettleTheNextOneWhenItsBlockingCallReturns() {
        Fenteno.start(app, "key", url)
        // Each POST blocks until it is released, then goes to the stand-in (an unknown token).
        val released = List(2) { CountDownLatch(1) }
        val calls = AtomicInteger()
        val api = object : PLYApiRepository by PLYManager.getApiService() {
            override suspend fun redeem(token: String): Response<PLYReceiptResponse> {
                released[calls.getAndIncrement()].await(20, TimeUnit.SECONDS)
                return PLYManager.getApiService().redeem(token)
            }
        }
        val redemptions = PLYRedemptionManager(apiRepositoryProvider = { api })
        val activity = launch().get()
        redemptions.redeem("nope", "u", activity)
        shadowOf(Looper.getMainLooper()).idle()
        while (calls.get() == 0) Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
        assertFalse(redemptions.isInProgress())

        redemptions.redeem("nope", "u", activity)
        released[0].countDown()
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(redemptions.isInProgress())
        released[1].countDown()
        awaitSettled(redemptions)
        assertAlert("No subscription retrieved")
    }

    @Test
    fun outcomeWithoutLiveActivityIsShownOnTheNextResumedOne() {
        backend.registerToken("t", "premium", null)
        Fenteno.start(app, "key", url)
        redeem("token=t&auid=u", null)
        awaitSettled()
        assertNull(lastAlert())
        launch()
        assertAlert("Subscription activated")
    }

    @Test
    fun leftoverProgressDialogIsDismissedWhenItsActivityResumes() {
        // The redemption is answered only once a second activity has come to the foreground.
        val foreground = CountDownLatch(1)
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                foreground.await(5, TimeUnit.SECONDS)
                return MockResponse().setBody("""{"receipt":{"id":"r","status":"COMPLETED"}}""")
            }
        }
        val first = redeemAgainst(server)
        shadowOf(Looper.getMainLooper()).idle()
        val progress = lastAlert()!!
        launch()
        foreground.countDown()
        awaitSettled()
        assertAlert("Subscription activated")
        assertTrue(progress.isShowing)
        first.pause().resume()
        assertFalse(progress.isShowing)
        server.shutdown()
    }

    @Test
    fun closeDropsStashFlowAndRetainedOutcome() {
        redeem("token=nope&auid=u", launch().get())
        Fenteno.close()
        assertFalse(manager.isInProgress())
        Fenteno.start(app, "key", url)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, posts)

        redeem("token=nope&auid=u", null)
        awaitSettled()
        Fenteno.close()
        launch()
        assertNull(lastAlert())
    }

    @Test
    fun settleListenersRunAtEachReleaseAndAThrowingOneIsSkipped() {
        var runs = 0
        manager.addOnSettledListener { throw IllegalStateException("listener") }
        manager.addOnSettledListener { runs++ }
        Fenteno.start(app, "key", url)
        redeem("token=nope&auid=u", launch().get())
        awaitSettled()
        assertEquals(1, runs)
        assertTrue(ShadowLog.getLogsForTag("Fenteno").any { "settle listener failed" in it.msg })
        Fenteno.close()
        redeem("token=nope&auid=u", null)
        Fenteno.start(app, "", url)
        assertEquals(2, runs)
    }
}
