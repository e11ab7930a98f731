package com.tordario.analyze.print

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import com.tordario.analyze.TestPrinter
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket

@RunWith(RobolectricTestRunner::class)
class BtPrinterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val printer = BtPrinter(app).also { TestPrinter.install(app) }

    private fun assertFails(message: String, result: Result<Unit>) {
        assertTrue(result.isFailure)
        assertEquals(PrinterState.Error(message), printer.state.value)
    }

    @Test
    fun connectAndSendFailuresGiveErrorStates() = runBlocking {
        assertFails("Not connected", printer.send("^XA^XZ".toByteArray()))
        assertFails("Bad MAC: nope", printer.connect("nope"))
        assertFails("Pair in OS Settings first", printer.connect("00:11:22:33:44:66"))
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        assertFails("Bluetooth off", printer.connect(TestPrinter.MAC))
    }

    /** A printer that is asleep: every RFCOMM connect fails; closes are counted. */
    @Implements(BluetoothSocket::class)
    class AsleepSocket : ShadowBluetoothSocket() {
        @Implementation override fun connect(): Unit = throw IOException("no answer")
        @Implementation override fun close() { closes++ }
        companion object { var closes = 0 }
    }

    @Test
    @Config(shadows = [AsleepSocket::class])
    fun connectToAnAsleepPrinterClosesBothTriedSockets() = runBlocking {
        assertFails("Printer asleep?", printer.connect(TestPrinter.MAC))
        assertEquals(2, AsleepSocket.closes)
    }
}
