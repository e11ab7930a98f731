package com.tordario.analyze.print

import android.bluetooth.BluetoothManager
import com.tordario.analyze.TestPrinter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
}
