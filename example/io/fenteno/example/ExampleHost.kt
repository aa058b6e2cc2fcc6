/*
 * Example host: the part an app plays, with Robolectric as the app. It starts the backend stand-in of
 * stubs/, starts the library against it, hands it the deeplink given on the command line and prints
 * what happens. Run: mvn -B -Pexample test -Ddeeplink='fentenoexample://ply/redemption?token=abc&auid=user-1'
 */
package io.fenteno.example

import android.app.Activity
import android.net.Uri
import android.os.Looper
import io.fenteno.ext.Fenteno
import io.fenteno.stubs.BackendStandIn
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val backend = BackendStandIn()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Fenteno.start(activity.application, "example-api-key", backend.start())

        val deeplink = System.getProperty("deeplink")
        val handled = Fenteno.isDeeplinkHandled(Uri.parse(deeplink), activity)
        val mainLooper = shadowOf(Looper.getMainLooper())
        mainLooper.idle()
        // The flow ends with an alert other than the progress dialog; wait for it, 20 s at most.
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        val deadline = System.currentTimeMillis() + 20_000
        while (handled && ShadowAlertDialog.getLatestAlertDialog() === progress && System.currentTimeMillis() < deadline) {
            mainLooper.idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }

        ShadowLog.getLogsForTag("Fenteno").forEach { println("log: ${it.msg}") }
        println("deeplink handled: $handled")
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== progress }?.let {
            println("alert title: ${shadowOf(it).title}")
            println("alert message: ${shadowOf(it).message}")
        }
        Fenteno.close()
        backend.shutdown()
    }
}
