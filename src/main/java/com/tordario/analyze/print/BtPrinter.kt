/*
 * Manages one Bluetooth RFCOMM connection to a printer and publishes its status through a
 * StateFlow. Callers check permission, list bonded devices or resolve names, then call connect
 * with a MAC address and send byte payloads. connect and send run on the IO dispatcher under the
 * same mutex, so neither can replace or close the socket while the other is using it. Every
 * failure path in connect and send sets an Error state with a short user-facing message and
 * returns a failed Result. disconnect closes the socket and resets the state.
 */
package com.tordario.analyze.print

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single-socket ZPL printer over Bluetooth SPP. Connect and send are serialised
 * through [ioLock] so they can't race on the socket.
 */
class BtPrinter(private val appContext: Context) {

    /**
     * Null when the system service is missing or is not a BluetoothManager; methods that need it
     * then return an empty list, null or an Error state.
     */
    private val adapter: BluetoothAdapter? =
        (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Holds the single open connection; closeQuietly always sets it back to null after closing.
     */
    private var socket: BluetoothSocket? = null
    private val ioLock = Mutex()

    private val _state = MutableStateFlow<PrinterState>(PrinterState.Disconnected)
    val state: StateFlow<PrinterState> = _state.asStateFlow()

    fun hasConnectPermission(): Boolean {
        // The runtime BLUETOOTH_CONNECT permission only exists from Android 12 (API 31), so older
        // versions pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    fun bondedDevices(): List<BluetoothDevice> {
        val a = adapter ?: return emptyList()
        // A SecurityException thrown by the adapter call is still turned into an empty list by the
        // catch below.
        if (!hasConnectPermission()) return emptyList()
        return try {
            a.bondedDevices?.toList() ?: emptyList()
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    // alias (Android 11+) then OS name as fallback
    @SuppressLint("MissingPermission")
    fun displayName(device: BluetoothDevice?): String? {
        if (device == null) return null
        if (!hasConnectPermission()) return null
        return runCatching {
            // alias needs Android 11 (API 30); an exception from either getter makes the whole
            // result null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                device.alias ?: device.name
            } else {
                device.name
            }
        }.getOrNull()
    }

    @SuppressLint("MissingPermission")
    fun displayNameForMac(mac: String): String? {
        val a = adapter ?: return null
        // getRemoteDevice throws on a malformed address, which runCatching turns into null.
        return runCatching { displayName(a.getRemoteDevice(mac)) }.getOrNull()
    }

    fun isConnected(): Boolean = socket?.isConnected == true

    @SuppressLint("MissingPermission")
    suspend fun connect(mac: String): Result<Unit> = withContext(Dispatchers.IO) {
        ioLock.withLock {
            val a = adapter
            if (a == null) {
                _state.value = PrinterState.Error("Bluetooth unavailable")
                return@withContext Result.failure(IOException("no BluetoothAdapter"))
            }
            // Each check sets its own Error message, so a caller can tell an unavailable,
            // disabled, unpermitted, malformed or unpaired case apart.
            if (!a.isEnabled) {
                _state.value = PrinterState.Error("Bluetooth off")
                return@withContext Result.failure(IOException("bluetooth disabled"))
            }
            if (!hasConnectPermission()) {
                _state.value = PrinterState.Error("BT permission missing")
                return@withContext Result.failure(SecurityException("no BLUETOOTH_CONNECT"))
            }

            val device = try {
                a.getRemoteDevice(mac)
            } catch (e: IllegalArgumentException) {
                _state.value = PrinterState.Error("Bad MAC: $mac")
                return@withContext Result.failure(e)
            }
            val bond = device.bondState
            if (bond != BluetoothDevice.BOND_BONDED) {
                _state.value = PrinterState.Error("Pair in OS Settings first")
                return@withContext Result.failure(IOException("not bonded"))
            }

            _state.value = PrinterState.Connecting
            // Closing first means reconnecting, to the same or another MAC, never leaves the
            // previous socket open.
            closeQuietly() // drop any zombie from previous attempt
            a.cancelDiscovery()

            // one retry after a short pause
            var opened = tryOpen(device)
            // At most two attempts, 500 ms apart: a printer that fails the first connect but
            // answers the second ends in Connected after roughly half a second plus connect time.
            if (opened == null) {
                delay(500)
                opened = tryOpen(device)
            }

            if (opened == null) {
                _state.value = PrinterState.Error("Printer asleep?")
                return@withContext Result.failure(IOException("connect failed"))
            }
            socket = opened
            // Reads the OS name rather than the alias that displayName prefers; if this throws,
            // the name is null but the connect still succeeds.
            val friendly = runCatching { device.name }.getOrNull()
            _state.value = PrinterState.Connected(mac, friendly)
            Result.success(Unit)
        }
    }

    @SuppressLint("MissingPermission")
    private fun tryOpen(device: BluetoothDevice): BluetoothSocket? {
        // Declared outside the try so the catch can close a socket that was created but failed to
        // connect.
        var s: BluetoothSocket? = null
        return try {
            s = device.createRfcommSocketToServiceRecord(SPP_UUID)
            s.connect()
            s
        } catch (_: IOException) {
            runCatching { s?.close() }
            null
        } catch (_: SecurityException) {
            runCatching { s?.close() }
            null
        }
    }

    /** Writes [zpl] to the open socket with a 5s timeout; on failure the socket is closed. */
    suspend fun send(zpl: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        ioLock.withLock {
            val s = socket
            if (s == null || !s.isConnected) {
                _state.value = PrinterState.Error("Not connected")
                return@withContext Result.failure(IOException("socket closed"))
            }
            // Any exception from the write, the flush or the timeout closes the socket, so later
            // sends fail with Not connected until connect runs again.
            return@withContext runCatching {
                withTimeout(5_000) {
                    val os = s.outputStream
                    os.write(zpl)
                    os.flush()
                }
                Result.success(Unit)
            }.getOrElse { e ->
                closeQuietly()
                _state.value = PrinterState.Error("Send failed: ${e.message ?: "unknown"}")
                Result.failure(e)
            }
        }
    }

    /**
     * Takes no lock and does not suspend; it always ends in Disconnected, even when no socket was
     * open.
     */
    fun disconnect() {
        closeQuietly()
        _state.value = PrinterState.Disconnected
    }

    private fun closeQuietly() {
        // Close errors are ignored, and the field is cleared either way, so isConnected and send
        // then see no socket.
        runCatching { socket?.close() }
        socket = null
    }
}
