package io.fenteno.billing.redemption

import android.app.Activity
import io.fenteno.R
import io.fenteno.billing.ReceiptPollListener
import io.fenteno.billing.refreshEntitlementsFromReceipt
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.isLive
import io.fenteno.common.plyString
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.adoptAnonymousUserIdIfUnset
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.network.PLYApiRepository
import io.fenteno.views.redemption.PLYRedemptionAlertPresenter
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Coordinates the redemption flow started from a redemption deeplink:
 *
 *   1. Show a modal progress dialog.
 *   2. `POST /redemptions` with the redemption token.
 *   3. On a 2xx, read `receipt.id` off the response and poll the receipt through [receiptPoller].
 *   4. Once the receipt completes, refresh entitlements via the injected hook.
 *   5. Show an outcome alert: success / invalid token / expired token / network error / generic
 *      error. A `CANNOT_REGISTER_USER` answer is retried up to 3 attempts with exponential backoff
 *      before falling back to the generic error.
 *
 * ### Configuration-time intake
 *
 * A redeem that arrives before the SDK is configured is stashed as [pending] (holding the gate) and
 * started by [flushPendingRedemption] once configuration completes, or dropped by
 * [abandonPendingRedemption] (which releases the gate) if configuration fails. A watchdog
 * ([watchdogTimeoutMs]) aborts a flow that never settles so the gate is always released.
 *
 * ### Single-flight (one redemption at a time)
 *
 * An atomic [gateHeld] compare-and-set admits only the first redeem; any redeem arriving while a
 * flow is in progress is dropped (a WARN is logged, no network call, no alert). The gate is released
 * once the flow settles, when a pending redemption is abandoned, or on [close].
 *
 * ### Outcome presentation
 *
 * Every alert goes through [alertPresenter], targeting the most recent live foreground activity and
 * falling back to the intake activity. When the alert cannot be shown, the outcome is retained and
 * surfaced by [onForegroundActivity] on the next foreground activity.
 *
 * Constructor injection of the API provider, presenters, poller and refresh hook keeps the flow
 * testable without a live SDK.
 */
internal class PLYRedemptionManager(
    private val apiRepositoryProvider: () -> PLYApiRepository = { PLYManager.getApiService() },
    /**
     * Presents the outcome alert; its result tells whether the alert was shown, so an unshown
     * outcome can be retained and surfaced later by [onForegroundActivity].
     */
    private val alertPresenter: PLYRedemptionAlertPresenter = PLYRedemptionAlertPresenter(),
    private val dialogController: RedemptionDialogController = DefaultRedemptionDialogController(),
    private val receiptPoller: RedemptionReceiptPoller = DefaultRedemptionReceiptPoller(),
    private val refreshEntitlements: suspend (CoroutineScope, PLYPurchaseResponse?) -> Unit = { s, p ->
        s.refreshEntitlementsFromReceipt(p)
    },
    /**
     * `true` once the SDK is configured. A redeem admitted while this is `false` is stashed as
     * [pending] instead of starting right away. Production reads [PLYManager.isConfigured].
     */
    private val isConfigured: () -> Boolean = { PLYManager.isConfigured() },
    /** Dispatcher for the network call. */
    private val networkDispatcher: CoroutineDispatcher = Dispatchers.IO,
    /**
     * Maximum total time one redemption flow runs before the watchdog aborts it with a generic
     * error. Without it the single-flight gate would stay held forever once a flow hangs.
     */
    private val watchdogTimeoutMs: Long = WATCHDOG_TIMEOUT_MS,
) : PLYCoroutineScope {
    // A SupervisorJob so one failed flow never cancels the scope's other children.
    override val job: CompletableJob = SupervisorJob()
    // Guards the pending redemption, the retained outcome and the job handles.
    private val lock = Any()

    // Single-flight gate, armed at intake by `compareAndSet(false, true)`. Held from [redeem] until the
    // flow settles, the pending redemption is abandoned, or the manager is closed.
    private val gateHeld = AtomicBoolean(false)

    // At-most-once settle latch: the flow and the watchdog race to settle, only the first one to flip
    // the latch proceeds; a late terminal is dropped silently (no second alert, no second release).
    // Reset at each [startFlow], before the flow's coroutines launch.
    private val settled = AtomicBoolean(false)

    // Short per-flow id used to correlate this redemption's log lines.
    @Volatile private var flowId: String? = null

    // A redemption captured before the SDK was configured, replayed by [flushPendingRedemption] once
    // configuration completes. Guarded by [lock].
    private var pending: PendingRedemption? = null

    // The outcome alert that could not be shown when the flow settled, surfaced by
    // [onForegroundActivity] on the next foreground activity. One alert per flow (settle runs at most
    // once and this field is overwritten, never appended).
    @Volatile private var retainedOutcome: PLYRedemptionOutcome? = null

    // Handles to the in-flight flow and its watchdog so [close] can cancel them.
    @Volatile private var flowJob: Job? = null
    @Volatile private var watchdogJob: Job? = null

    // The most recent foreground activity seen while a flow is in progress or an outcome is retained.
    // A weak reference so a destroyed activity is never pinned.
    @Volatile private var foregroundActivityRef: WeakReference<Activity>? = null

    // Run by [releaseGate] each time the gate is released.
    private val onSettledListeners = CopyOnWriteArrayList<() -> Unit>()

    private class PendingRedemption(
        val token: String,
        val activityRef: WeakReference<Activity?>,
    )

    /** `true` while a redemption flow holds the single-flight gate. A [redeem] arriving now is dropped. */
    fun isInProgress(): Boolean = gateHeld.get()

    /** Registers a [listener] to run whenever the gate is released (see [releaseGate]). */
    fun addOnSettledListener(listener: () -> Unit) {
        onSettledListeners.add(listener)
    }

    /**
     * Prefixes [message] with the per-redemption `flowId` correlation tag (`[Redemption cb6650cf] `),
     * so every line of one flow can be correlated. Without a flow it falls back to `[Redemption] `.
     */
    private fun tag(message: String): String {
        // Read once into a local, because another thread may clear flowId between the check and
        // its use.
        val id = flowId
        return if (id != null) "[Redemption $id] $message" else "[Redemption] $message"
    }

    /**
     * Entry point for a redemption token. Admits the first redeem and drops every subsequent one while
     * a flow is in progress (single-flight). When the SDK is not configured yet, the redemption is
     * stashed until [flushPendingRedemption] or [abandonPendingRedemption] is called.
     *
     * @param token the redemption token.
     * @param auid anonymous user id to adopt before any network call, if none is set yet.
     * @param activity the intake activity; used as the fallback target for the dialog and the alert.
     */
    fun redeem(token: String, auid: String?, activity: Activity?) {
        // Adopt the anonymous user id before the network call.
        adoptAnonymousUserIdIfUnset(auid)

        // Atomic admission: the first redeem wins the gate; any other redeem arriving while it is held
        // is dropped before any network call or alert.
        if (!gateHeld.compareAndSet(false, true)) {
            PLYLogger.internalLog(
                tag("another redemption is already in progress; ignoring this request (first-wins)."),
                level = LogLevel.WARN,
            )
            return
        }

        // Set only after the gate is won. A redeem dropped earlier in this method therefore logs
        // under the in-progress flow's id. The id is the first 8 characters of a random UUID.
        flowId = UUID.randomUUID().toString().take(8)
        PLYLogger.internalLog(tag("intake accepted; gate ON."), level = LogLevel.INFO)

        if (!isConfigured()) {
            // Keep the gate held while stashing: flushPendingRedemption() starts the flow once
            // configured, abandonPendingRedemption() releases the gate if configuration fails.
            synchronized(lock) {
                // Only a weak reference is stashed. If the activity is gone by the time of the
                // flush, the flow starts with a null intake activity.
                pending = PendingRedemption(token, WeakReference(activity))
            }
            PLYLogger.internalLog(
                tag("SDK not configured yet; redemption stashed as pending until configuration completes."),
            )
            return
        }

        startFlow(token, activity)
    }

    /**
     * Replays a stashed pre-configure redemption once configuration completes. No-op when nothing is
     * pending. The gate was armed at intake and held while pending.
     */
    fun flushPendingRedemption() {
        val redemption = synchronized(lock) {
            // Take-and-clear under the lock, so of a concurrent flush and abandon only one acts on
            // the stash.
            pending.also { pending = null }
        } ?: return
        PLYLogger.internalLog(tag("configuration complete; flushing pending redemption."))
        startFlow(redemption.token, redemption.activityRef.get())
    }

    /**
     * Abandons a stashed pre-configure redemption when configuration fails. The stashed redemption
     * held the single-flight gate, so dropping it releases the gate. No-op when nothing is pending.
     */
    fun abandonPendingRedemption() {
        val wasPending = synchronized(lock) {
            val present = pending != null
            pending = null
            present
        }
        // Without a stash the gate is left untouched. This keeps a running flow's gate from being
        // released here.
        if (!wasPending) return
        PLYLogger.internalLog(
            tag("configuration failed; abandoning the pending redemption and releasing the gate."),
            level = LogLevel.WARN,
        )
        releaseGate()
    }

    /**
     * Called when an activity comes to the foreground. Records it as the preferred alert target while
     * a flow is in progress or an outcome is retained, surfaces a retained outcome alert (clearing the
     * slot once shown), and dismisses the progress dialog when no flow is in progress.
     */
    internal fun onForegroundActivity(activity: Activity?) {
        // The activity is only recorded while it could receive a dialog or alert.
        if (activity != null && (gateHeld.get() || retainedOutcome != null)) {
            foregroundActivityRef = WeakReference(activity)
        }
        val outcome = retainedOutcome
        if (outcome != null) {
            // If the alert cannot be shown, leave retainedOutcome set for the next foreground activity.
            val shown = alertPresenter.present(outcome.toAlert(), resolveTargetActivity(activity))
            if (shown) {
                PLYLogger.internalLog(
                    tag("retained outcome surfaced on a foreground activity: ${outcome.logLabel}."),
                )
                synchronized(lock) {
                    // The outcome is only cleared if it is still the same instance. A newer
                    // outcome retained while the alert was being presented stays in place.
                    if (retainedOutcome === outcome) retainedOutcome = null
                }
            }
        }
        // Clears a progress dialog left on this activity once no flow holds the gate.
        if (!isInProgress()) {
            dialogController.dismiss(activity)
        }
    }

    /**
     * Tears the redemption state down when the SDK closes: cancels the flow and its watchdog, drops a
     * pending redemption and any retained outcome, and releases the gate.
     */
    fun close() {
        synchronized(lock) {
            // Mark the flow settled so a late-resuming worker's settle() is a no-op.
            settled.set(true)
            watchdogJob?.cancel()
            watchdogJob = null
            flowJob?.cancel()
            flowJob = null
            pending = null
            // Drop an undisplayed outcome so it is not surfaced after the SDK is closed.
            retainedOutcome = null
        }
        // Cleared directly rather than through releaseGate(), so settle listeners do not run on
        // close.
        gateHeld.set(false)
        PLYLogger.internalLog(tag("SDK closing; redemption flow torn down and gate released."))
        flowId = null
    }

    /**
     * Starts the redemption flow on this manager's scope and arms the watchdog. Called while
     * [gateHeld] is already armed.
     */
    private fun startFlow(token: String, intakeActivity: Activity?) {
        // Reset the per-flow settle latch before the coroutines launch.
        settled.set(false)
        // Weak ref: the intake activity is never pinned by the flow.
        val intakeRef = WeakReference(intakeActivity)
        PLYLogger.internalLog(tag("flow started; watchdog armed (${watchdogTimeoutMs}ms)."))

        // The watchdog reads this handle when it fires, so it is assigned before the watchdog is
        // launched.
        flowJob = launch {
            runFlow(this, token, intakeRef)
        }
        watchdogJob = launch {
            delay(watchdogTimeoutMs)
            // Both checks matter. The gate may already be released by close() or an abandon, and a
            // settled flow must not be overridden.
            if (gateHeld.get() && !settled.get()) {
                // The flow is stuck: cancel it and force a generic error so the gate releases.
                PLYLogger.internalLog(
                    tag("flow exceeded the ${watchdogTimeoutMs}ms watchdog; cancelling and forcing a generic error."),
                    level = LogLevel.ERROR,
                )
                // The cancelled flow's finally block does not settle, so this settle ends the flow.
                flowJob?.cancel()
                settle(PLYRedemptionOutcome.GenericError, intakeRef.get())
            }
        }
    }

    /** The whole flow as one suspending block; a flow that ends without settling settles as a generic error. */
    private suspend fun runFlow(scope: CoroutineScope, token: String, intakeRef: WeakReference<Activity?>) {
        // The progress dialog is shown inside the try, so the finally-block settle can dismiss it
        // even when the request fails.
        try {
            showProgressDialog(intakeRef.get())
            PLYLogger.internalLog(tag("sending POST /redemptions (attempt 1/$MAX_REGISTER_ATTEMPTS)."))
            val response = redeemCatching(token)
            // Null means the call threw before any response arrived. This surfaces as a network
            // error, and no retry is made.
            if (response == null) {
                settle(PLYRedemptionOutcome.NetworkError, intakeRef.get())
                return
            }
            // The first request counts as attempt 1. Retries increment it in retryOrFail.
            handleResponse(scope, response, token, intakeRef, attempt = 1)
        } finally {
            // No-op when the flow already settled; otherwise no progress dialog may outlive the flow.
            // A flow cancelled by the watchdog or close() was ended there, and a newer flow may hold
            // the latch by the time its blocking call returns, so it does not settle.
            if (scope.isActive) settle(PLYRedemptionOutcome.GenericError, intakeRef.get())
        }
    }

    /** Maps one redemption response to its terminal outcome or a retry, by error code. */
    private suspend fun handleResponse(
        scope: CoroutineScope,
        response: Response<PLYReceiptResponse>,
        token: String,
        intakeRef: WeakReference<Activity?>,
        attempt: Int,
    ) {
        if (response.isSuccessful) {
            PLYLogger.internalLog(tag("received HTTP ${response.code()} (success); confirming redemption."))
            onRedemptionConfirmed(scope, response.body(), intakeRef)
            return
        }

        // The error body is read once here. A body without a recognised code falls through to the
        // generic error.
        val envelope = PLYApiErrorResponse.parseErrorEnvelope(response.errorBody()?.string())
        PLYLogger.internalLog(tag("received HTTP ${response.code()} (error.code=${envelope.code ?: "none"})."))
        when (envelope.code) {
            CANNOT_REGISTER_USER -> retryOrFail(scope, token, intakeRef, attempt)
            EXPIRED_REDEMPTION_TOKEN -> {
                PLYLogger.internalLog(
                    tag("token expired; showing 'new link sent' outcome (hintPresent=${envelope.emailHint != null})."),
                )
                // The email hint may be null, and the outcome is still Expired.
                settle(PLYRedemptionOutcome.Expired(envelope.emailHint), intakeRef.get())
            }
            INVALID_REDEMPTION_TOKEN -> {
                PLYLogger.internalLog(tag("token invalid; showing 'no subscription retrieved' outcome."))
                settle(PLYRedemptionOutcome.Invalid, intakeRef.get())
            }
            else -> {
                PLYLogger.internalLog(
                    tag("redemption failed (code=${envelope.code ?: "unknown"}, status=${response.code()}); showing generic error."),
                    level = LogLevel.ERROR,
                )
                settle(PLYRedemptionOutcome.GenericError, intakeRef.get())
            }
        }
    }

    /** 2xx: read `receipt.id` and poll. A missing id bypasses polling (generic error). */
    private suspend fun onRedemptionConfirmed(
        scope: CoroutineScope,
        body: PLYReceiptResponse?,
        intakeRef: WeakReference<Activity?>,
    ) {
        val receiptId = body?.receipt?.id
        // A 2xx without a receipt id has nothing to poll, so it ends as a generic error.
        if (receiptId == null) {
            PLYLogger.internalLog(tag("redemption succeeded without a receipt id; showing generic error."), level = LogLevel.ERROR)
            settle(PLYRedemptionOutcome.GenericError, intakeRef.get())
            return
        }
        PLYLogger.internalLog(tag("starting receipt poll (receiptId=$receiptId)."))
        // The flow coroutine's own scope is passed. Work the poller starts in it is a child of
        // flowJob and is cancelled with it.
        receiptPoller.poll(receiptId, redemptionPollListener(intakeRef), scope)
    }

    /**
     * The receipt-poll callbacks the redemption flow drives ([onCompleted] success, every other
     * terminal a generic error).
     */
    private fun redemptionPollListener(intakeRef: WeakReference<Activity?>): ReceiptPollListener =
        object : ReceiptPollListener {
            override suspend fun onCompleted(scope: CoroutineScope, receipt: PLYReceipt, purchases: PLYPurchaseResponse?) {
                PLYLogger.internalLog(tag("receipt completed; refreshing entitlements (purchases ${if (purchases != null) "present" else "absent, will refetch"})."))
                // Refresh entitlements through the injected hook before showing success.
                refreshEntitlements(scope, purchases)
                PLYLogger.d(tag("entitlements refreshed."))
                settle(PLYRedemptionOutcome.Success, intakeRef.get())
            }

            override suspend fun onFailed(receipt: PLYReceipt?) {
                PLYLogger.internalLog(tag("receipt validation failed; showing generic error."), level = LogLevel.ERROR)
                settle(PLYRedemptionOutcome.GenericError, intakeRef.get())
            }

            override suspend fun onTransmitting(receipt: PLYReceipt?) {
                // Non-terminal: polling goes on.
                PLYLogger.internalLog(tag("receipt transmitting; continuing to poll."))
            }

            override suspend fun onPending(receipt: PLYReceipt?) {
                // A pending receipt is treated as an error.
                PLYLogger.internalLog(tag("receipt still pending; treating as an error."), level = LogLevel.ERROR)
                settle(PLYRedemptionOutcome.GenericError, intakeRef.get())
            }

            override suspend fun onAbsent(receipt: PLYReceipt?) {
                PLYLogger.internalLog(tag("receipt absent; showing generic error."), level = LogLevel.ERROR)
                settle(PLYRedemptionOutcome.GenericError, intakeRef.get())
            }

            override suspend fun onTimeout() {
                // The poll exhausted its budget.
                PLYLogger.internalLog(tag("receipt validation timed out; showing generic error."), level = LogLevel.ERROR)
                settle(PLYRedemptionOutcome.GenericError, intakeRef.get())
            }
        }

    /**
     * `CANNOT_REGISTER_USER` is a transient registration failure: retry up to
     * [MAX_REGISTER_ATTEMPTS] attempts with exponential backoff, then fall back to the generic error.
     */
    private suspend fun retryOrFail(
        scope: CoroutineScope,
        token: String,
        intakeRef: WeakReference<Activity?>,
        attempt: Int,
    ) {
        // attempt counts requests already sent. Giving up at 3 means at most three POST
        // /redemptions per flow.
        if (attempt >= MAX_REGISTER_ATTEMPTS) {
            PLYLogger.internalLog(
                tag("user registration still failing after $attempt attempts; showing generic error."),
                level = LogLevel.ERROR,
            )
            settle(PLYRedemptionOutcome.GenericError, intakeRef.get())
            return
        }
        // Backoff doubles per failed attempt: attempt 1 waits 500 ms, attempt 2 waits 1000 ms.
        // Attempt 3 hits the cap before reaching here, so a flow spends at most 1500 ms in
        // backoff.
        val backoffMs = REGISTER_RETRY_BASE_DELAY_MS shl (attempt - 1)
        PLYLogger.internalLog(
            tag("CANNOT_REGISTER_USER; retrying (attempt ${attempt + 1}/$MAX_REGISTER_ATTEMPTS) after ${backoffMs}ms backoff."),
        )
        delay(backoffMs)
        val retry = redeemCatching(token)
        if (retry == null) {
            // A network failure on a retry ends the flow as a network error. It is not retried
            // again, even with attempts left.
            settle(PLYRedemptionOutcome.NetworkError, intakeRef.get())
            return
        }
        handleResponse(scope, retry, token, intakeRef, attempt + 1)
    }

    /**
     * Executes the redeem call on [networkDispatcher]; returns null on any thrown failure other than
     * cancellation.
     */
    private suspend fun redeemCatching(token: String): Response<PLYReceiptResponse>? =
        try {
            withContext(networkDispatcher) {
                apiRepositoryProvider().redeem(token)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling flowJob ends the flow. Without it, cancellation would be
            // caught below and mapped to a network error.
            throw e
        } catch (e: Throwable) {
            // Logged without the throwable.
            PLYLogger.internalLog(
                tag("POST /redemptions could not reach the server; mapping to a retriable network error."),
                level = LogLevel.WARN,
            )
            null
        }

    private fun showProgressDialog(activity: Activity?) {
        val context = PLYManager.getSafeContext()
        val title = context?.let { it.plyString(R.string.ply_redemption_loading_title) } ?: ""
        val message = context?.let { it.plyString(R.string.ply_redemption_loading_body) } ?: ""
        dialogController.show(activity, title, message)
    }

    /**
     * Resolves the activity to bind the dialog and the outcome alert to: the most recent foreground
     * activity when it is still live, otherwise [intakeActivity].
     */
    private fun resolveTargetActivity(intakeActivity: Activity?): Activity? {
        val live = foregroundActivityRef?.get()
        return if (live.isLive()) live else intakeActivity
    }

    /**
     * Settles the flow with [outcome]: dismisses the progress dialog, presents the outcome alert or
     * retains it for the next foreground activity, logs it, then releases the gate. At-most-once via
     * the [settled] latch: only the first caller to flip the latch proceeds.
     */
    private fun settle(outcome: PLYRedemptionOutcome, intakeActivity: Activity?) {
        // The flow, its finally block, the watchdog and close() can all reach settle. Only the
        // caller that flips the latch dismisses, presents and releases the gate; the rest return
        // without side effects.
        if (!settled.compareAndSet(false, true)) return
        val target = resolveTargetActivity(intakeActivity)
        // The dialog is dismissed on the resolved target, which may differ from the activity it
        // was shown on. onForegroundActivity dismisses any leftover dialog later.
        dialogController.dismiss(target)
        val shown = alertPresenter.present(outcome.toAlert(), target)
        val resolution = if (shown) "shown" else "retained for the next foreground activity"
        val settledMessage = tag("settled: ${outcome.logLabel}; outcome alert $resolution.")
        if (outcome is PLYRedemptionOutcome.Success) {
            PLYLogger.i(settledMessage)
        } else {
            PLYLogger.e(settledMessage)
        }
        // Retain an undisplayed outcome for onForegroundActivity, set before the gate releases.
        if (!shown) {
            // Set before the gate is released. This way there is no moment when both the gate is
            // off and no outcome is retained, which would make onForegroundActivity skip recording
            // the new activity.
            synchronized(lock) { retainedOutcome = outcome }
        }
        releaseGate()
    }

    /**
     * Cancels the watchdog, clears the flow handles and the pending redemption, releases the
     * single-flight gate, then runs the settle listeners (a failing listener is logged and skipped).
     */
    private fun releaseGate() {
        synchronized(lock) {
            watchdogJob?.cancel()
            watchdogJob = null
            flowJob = null
            pending = null
        }
        // The gate is released before the listeners run, so a listener already sees isInProgress()
        // == false.
        gateHeld.set(false)
        PLYLogger.internalLog(tag("gate OFF; draining ${onSettledListeners.size} settle listener(s)."))
        // Iterates over a snapshot of the list. A throwing listener is logged and the remaining
        // ones still run.
        onSettledListeners.forEach { runCatching { it() }.onFailure { t -> PLYLogger.internalLog(tag("settle listener failed."), t, LogLevel.ERROR) } }
        // Clear the per-flow identity after the last log line of the flow.
        flowId = null
    }

    companion object {
        // Error codes returned by the redemption endpoint.
        private const val EXPIRED_REDEMPTION_TOKEN = "EXPIRED_REDEMPTION_TOKEN"
        private const val INVALID_REDEMPTION_TOKEN = "INVALID_REDEMPTION_TOKEN"
        private const val CANNOT_REGISTER_USER = "CANNOT_REGISTER_USER"

        /**
         * Counts the first request, so this allows two retries.
         */
        private const val MAX_REGISTER_ATTEMPTS = 3
        private const val REGISTER_RETRY_BASE_DELAY_MS = 500L

        // Total run time of one flow before the watchdog forces a generic error.
        private const val WATCHDOG_TIMEOUT_MS = 90_000L
    }
}
