package com.tordario.analyze

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import com.tordario.analyze.print.SPP_UUID
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import org.robolectric.Shadows.shadowOf

/** The Bluetooth printer, played by Robolectric's shadows: an enabled adapter and one bonded device. */
object TestPrinter {
    const val MAC = "00:11:22:33:44:55"

    /** Sets the printer up and returns what its RFCOMM socket receives. */
    fun install(app: Application): ByteArrayOutputStream {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(MAC)
        shadowOf(device).setName("ZQ520 Printer")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val received = ByteArrayOutputStream()
        shadowOf(device.createRfcommSocketToServiceRecord(SPP_UUID)).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = synchronized(received) { received.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) = synchronized(received) { received.write(b, off, len) }
        })
        return received
    }
}
