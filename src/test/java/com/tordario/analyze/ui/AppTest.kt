/*
 * Drives MainActivity end to end under Robolectric, with native graphics on a 400×800 dp screen
 * and TestPrinter installed so that the bytes the app sends to the printer collect in received.
 * The tests cover the manual label screen, picking a printer from the chip, the settings screen,
 * and the scan flow from camera frames to a printed label. Each test launches through start(),
 * which stores the scenario so close() can tear it down afterwards. waitConnected and waitReceived
 * poll for up to five seconds because connecting and sending finish asynchronously.
 */
package com.tordario.analyze.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import com.tordario.analyze.AnalyzeApp
import com.tordario.analyze.TestFrames
import com.tordario.analyze.TestPrinter
import com.tordario.analyze.print.DiagnosticZpl
import com.tordario.analyze.print.PrinterState
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication() as AnalyzeApp
    /**
     * Every read of received is wrapped in synchronized on this same object.
     */
    private val received = TestPrinter.install(app)

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Waiting for idle lets the first assertions see the composed screen.
     */
    private fun start() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it; compose.waitForIdle() }

    @After
    fun close() { scenario?.close() }

    private fun waitConnected() = compose.waitUntil(5_000) { app.btPrinter.state.value is PrinterState.Connected }

    /**
     * The MAC is saved before launch, so the app reaches Connected on its own, with no taps in the
     * picker.
     */
    private fun startWithSavedPrinter() {
        app.prefs.btMac = TestPrinter.MAC
        start()
        waitConnected()
    }

    /**
     * Polls until the output ends with end, then returns all of it; passing the payload's last
     * command means a half-sent label is never returned.
     */
    private fun waitReceived(end: String): String {
        compose.waitUntil(5_000) { synchronized(received) { received.toString(Charsets.UTF_8).endsWith(end) } }
        return synchronized(received) { received.toString(Charsets.UTF_8) }
    }

    /** Also what the README's start command runs: it writes the screen it shows to target/start.png. */
    @Test
    fun startShowsTheManualScreenWithItsPreview() {
        // Draws the whole window into a bitmap and saves it as a PNG before any assertion runs.
        start().onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        compose.onNodeWithText("Manual label").assertExists()
        compose.onNodeWithText("AIR").assertExists()
        // The default screen shows AIR, with MOD 187 ft at ppO₂ 1.4.
        compose.onNodeWithText("MOD 187 ft   •   ppO₂ 1.4").assertExists()
    }

    @Test
    fun manualLabelPrintsThroughThePrinterPickedFromTheChip() {
        start()
        // Tapping the Disconnected chip opens the printer list; picking ZQ520 Printer connects and
        // stores its MAC.
        compose.onNodeWithText("Disconnected").performClick()
        compose.onNodeWithText("ZQ520 Printer").performClick()
        waitConnected()
        pressBack()
        // Back on the label screen, the printer name shows in exactly one node.
        compose.onAllNodesWithText("ZQ520 Printer").assertCountEquals(1)
        assertEquals(TestPrinter.MAC, app.prefs.btMac)
        // With O₂ at 32 the label reads EAN32 with a MOD of 111, and the diver is the default ALEX
        // DIVER.
        compose.onNodeWithText("21.0").performTextReplacement("32")
        compose.onNodeWithText("Print test label").performClick()
        val zpl = waitReceived("^XZ\n")
        listOf("^FDEAN32^FS", "^FD111^FS", "^FDALEX DIVER^FS").forEach { assertTrue(it, zpl.contains(it)) }
        compose.onNodeWithText("Printed!").assertExists()

        // A non-numeric value replaces the preview with a prompt and disables printing.
        compose.onNodeWithText("32").performTextReplacement("3x")
        compose.onNodeWithText("Enter valid numbers to preview gas.").assertExists()
        compose.onNodeWithText("Print test label").assertIsNotEnabled()
    }

    @Test
    fun settingsSaveThePrinterPpo2AndDiverAndSendDiagnostics() {
        startWithSavedPrinter()
        compose.onNodeWithText("⚙").performClick()
        // Clearing the stored MAC first makes the next assertion prove that tapping the MAC in
        // settings saves it again.
        app.prefs.btMac = null
        compose.onNodeWithText(TestPrinter.MAC).performClick()
        assertEquals(TestPrinter.MAC, app.prefs.btMac)
        // ppO₂ is stored on each edit, with no save step.
        compose.onNodeWithText("1.4").performTextReplacement("1.6")
        assertEquals(1.6f, app.prefs.ppo2)
        // The name appears in more than one node here; the first one is the one edited.
        compose.onAllNodesWithText("ALEX DIVER")[0].performTextReplacement("Kim")
        compose.onNodeWithText("Remember").performClick()
        assertEquals("Kim", app.prefs.diverName)
        // After Remember, the recent list holds only Kim.
        assertEquals(listOf("Kim"), app.prefs.recentDivers)
        compose.onAllNodesWithText("Kim").assertCountEquals(2)

        compose.onNodeWithText("Send 2×3 printer setup").performClick()
        // The whole payload must equal configureForTwoByThree(); waiting for its last command,
        // which ends in CRLF, makes sure all of it has arrived.
        assertEquals(DiagnosticZpl.configureForTwoByThree(), waitReceived("^XA^JUS^XZ\r\n"))
        // The confirmation appears only after the send completes, so it is polled for.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("2×3 config sent (printer will feed labels)").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun scanFramesEndInTheLabelScreenWhosePrintSendsTheLabel() {
        startWithSavedPrinter()
        compose.onNodeWithText("Scan").performClick()
        // awaitInstance returns one process-wide provider, so this is the one the scan screen
        // bound its analysis to.
        val camera = runBlocking { ProcessCameraProvider.awaitInstance(app) }
        // Depth-first search of the view tree for the first PreviewView.
        fun find(v: View): PreviewView? =
            v as? PreviewView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var view: PreviewView? = null
        compose.waitForIdle()
        scenario!!.onActivity { view = find(it.window.decorView) }
        // Frames keep TestFrames.SIZE as their width and take the preview's aspect ratio for their
        // height; a preview twice as tall as wide gives SIZE×2.
        val height = TestFrames.SIZE * view!!.height / view!!.width
        // deliver returns false when no analysis is bound; the frame must also be closed once the
        // UI is idle.
        fun deliver(top: String?, bottom: String?) {
            val frame = TestFrames.frame(top, bottom, height)
            assertTrue(camera.deliver(frame))
            compose.waitForIdle()
            assertTrue(frame.closed)
        }
        // Frames with neither row leave both readings blank.
        repeat(6) { deliver(null, null) }
        compose.onNodeWithText("O₂ –   He –").assertExists()
        // Four matching frames show the reading but keep the scan screen; the fifth moves on to
        // the label screen.
        repeat(4) { deliver("32.0%", "0.0%") }
        compose.onNodeWithText("O₂ 32.0   He 0.0").assertExists()
        deliver("32.0%", "0.0%")
        compose.onNodeWithText("EAN32").assertExists()
        compose.onNodeWithText("MOD 111 ft").assertExists()
        compose.onNodeWithText("Print").performClick()
        assertTrue(waitReceived("^XZ\n").contains("^FDEAN32^FS"))
        // Rescan goes back to the scan screen with the readings cleared.
        compose.onNodeWithText("Rescan").performClick()
        compose.onNodeWithText("O₂ –   He –").assertExists()
    }
}
