/*
 * Renders the result screen after a gas scan, showing the gas name and MOD in large type, the
 * scanned O₂/He percentages, an optional status line and a Rescan/Print button row at the bottom.
 * Printer connection state is read from BtPrinter's state flow and combined with a local printing
 * flag to decide whether Print is enabled. Pressing Print starts a coroutine that sends the label,
 * then reports the outcome both on screen and through onPrintResult. The caller supplies the
 * printer chip, which is placed at the top right.
 */
package com.tordario.analyze.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tordario.analyze.print.BtPrinter
import com.tordario.analyze.print.Gas
import com.tordario.analyze.print.PrinterState

import kotlinx.coroutines.launch

/**
 * Post-scan screen: shows the detected gas, lets the user print the label.
 *
 * Print path: the ZPL text is sent as UTF-8 bytes through [BtPrinter].
 */
@Composable
fun LabelScreen(
    gas: Gas,
    o2Percent: Float,
    hePercent: Float,
    zpl: String,
    btPrinter: BtPrinter,
    onPrintResult: (success: Boolean, error: String?) -> Unit,
    onRescan: () -> Unit,
    printerChip: @Composable () -> Unit
) {
    // Recomposes whenever the printer state changes, so Print turns on or off as the connection
    // comes and goes.
    val state by btPrinter.state.collectAsState()
    // Coroutines started here are cancelled when this screen leaves composition, which would also
    // cancel a send that is still running.
    val scope = rememberCoroutineScope()
    var printing by remember { mutableStateOf(false) }
    var lastMsg: String? by remember { mutableStateOf<String?>(null) }
    // Print needs both a Connected printer and no send already running, so a second tap during a
    // send cannot start a duplicate job.
    val canPrint = !printing && state is PrinterState.Connected

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) { printerChip() }
        Spacer(Modifier.height(24.dp))

        Text(
            text = gas.name,
            color = Color.White,
            fontSize = 96.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "MOD ${gas.mod} ft",
            color = Color.White,
            fontSize = 32.sp
        )

        Spacer(Modifier.height(24.dp))
        // format uses the default locale, so 32f shows as "32.0" or, in a comma locale, "32,0".
        Text(
            text = "Scanned: O₂ ${"%.1f".format(o2Percent)}%   He ${"%.1f".format(hePercent)}%",
            color = Color(0xFFBDBDBD),
            fontSize = 16.sp
        )

        // The status line and its spacer appear only after a print attempt and are cleared at the
        // start of the next one.
        lastMsg?.let { msg ->
            Spacer(Modifier.height(12.dp))
            Text(msg, color = Color(0xFFF5C518))
        }

        // Takes all leftover height, pushing the button row to the bottom of the screen.
        Spacer(Modifier.weight(1f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Rescan is never disabled, not even while a send is in progress.
            Button(
                onClick = onRescan,
                modifier = Modifier.weight(1f).height(64.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF555555))
            ) { Text("Rescan") }

            Button(
                onClick = {
                    printing = true
                    lastMsg = null
                    scope.launch {
                        // The same zpl string is encoded again on every tap.
                        val zplBytes = zpl.toByteArray(Charsets.UTF_8)
                        val r = btPrinter.send(zplBytes)
                        // Cleared before either branch, so Print is re-enabled after success or
                        // failure, provided the printer is still Connected.
                        printing = false
                        if (r.isSuccess) {
                            lastMsg = "Printed!"
                            onPrintResult(true, null)
                        } else {
                            // Falls back to "send failed" when there is no exception or its
                            // message is null.
                            val err = r.exceptionOrNull()?.message ?: "send failed"
                            lastMsg = "Error: $err"
                            // The callback receives the bare message, while the screen shows it
                            // with an "Error: " prefix.
                            onPrintResult(false, err)
                        }
                    }
                },
                modifier = Modifier.weight(1f).height(64.dp),
                enabled = canPrint,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF30D158))
            ) { Text(if (printing) "Sending…" else "Print") }
        }
    }
}
