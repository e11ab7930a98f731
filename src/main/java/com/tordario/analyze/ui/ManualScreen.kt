/*
 * Lets the user type O₂ and He percentages, previews the gas that GasStandardizer derives from
 * them with the preferred ppO₂, and sends a ZPL label for that gas to the Bluetooth printer. The
 * text field strings, the round flag, the printing flag and the last result message live in
 * remembered Compose state, so every edit recomposes, re-parses both strings and recomputes the
 * gas. Printing builds the label on the main thread, then sends its bytes in a coroutine tied to
 * this composition and writes the outcome back into state. Navigation to scan and settings is left
 * to the caller's callbacks.
 */
package com.tordario.analyze.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tordario.analyze.print.BtPrinter
import com.tordario.analyze.print.GasStandardizer
import com.tordario.analyze.print.PrinterState
import com.tordario.analyze.print.ZplBuilder
import com.tordario.analyze.settings.Prefs

import kotlinx.coroutines.launch

/**
 * Manual-entry screen:
 *   - O₂ + He text fields
 *   - "round to standard" toggle
 *   - live computed gas name + MOD preview
 *   - Scan button to jump to live scan, gear to Settings
 *   - Print test label over the printer
 */
@Composable
fun ManualScreen(
    prefs: Prefs,
    btPrinter: BtPrinter,
    onOpenScan: () -> Unit,
    onOpenSettings: () -> Unit,
    printerChip: @Composable () -> Unit,
) {
    // The scope belongs to this composition, so a send still running when the screen leaves is
    // cancelled with it and the state writes after it do not happen.
    val scope = rememberCoroutineScope()
    // Collecting the printer's state recomposes the screen on every connection change, which is
    // what re-evaluates canPrint below.
    val pstate by btPrinter.state.collectAsState()

    // Inputs stay raw strings so partial entries such as "2" or "21." remain editable; they are
    // parsed only when read below.
    var nuvoO2 by remember { mutableStateOf("21.0") }
    var nuvoHe by remember { mutableStateOf("0.0") }
    var round by remember { mutableStateOf(true) }
    var printing by remember { mutableStateOf(false) }
    // Null means no message; it is cleared when a print starts and set to a success or error text
    // when the send ends.
    var result by remember { mutableStateOf<String?>(null) }

    // toFloatOrNull gives null for empty or non-numeric text such as "" or "21,5", which hides the
    // preview and disables printing.
    val o2 = nuvoO2.toFloatOrNull()
    val he = nuvoHe.toFloatOrNull()
    // Recomputed on every recomposition from the current inputs, the round flag and prefs.ppo2;
    // with the defaults "21.0" and "0.0" both parse, so standardize is already called on first
    // display.
    val gas = if (o2 != null && he != null)
        GasStandardizer.standardize(o2, he, round, prefs.ppo2)
    else null

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header bar: printer chip + scan and settings buttons
        Row(verticalAlignment = Alignment.CenterVertically) {
            printerChip()
            // The weighted spacer takes all leftover width, pushing the two buttons to the right
            // edge.
            Spacer(Modifier.weight(1f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // clip precedes background and clickable so the translucent fill and ripple follow
                // the pill shape, and padding after clickable keeps the whole pill tappable.
                Text(
                    text = "Scan",
                    color = Color.White,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x66000000))
                        .clickable(onClick = onOpenScan)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
                Text(
                    text = "⚙",
                    color = Color.White,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x66000000))
                        .clickable(onClick = onOpenSettings)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        Text("Manual label", color = Color.White, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = nuvoO2,
                onValueChange = { nuvoO2 = it },
                label = { Text("nuvoair O₂ %") },
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            OutlinedTextField(
                value = nuvoHe,
                onValueChange = { nuvoHe = it },
                label = { Text("nuvoair He %") },
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Toggling changes the round argument passed to standardize, so the name and MOD
            // update immediately.
            Checkbox(checked = round, onCheckedChange = { round = it })
            Text("Round to nearest standard gas", color = Color.White)
        }

        Spacer(Modifier.height(24.dp))

        if (gas != null) {
            Text(gas.name, color = Color.White, fontSize = 64.sp, fontWeight = FontWeight.Bold)
            // The ppO₂ comes from prefs formatted to one decimal, e.g. 1.4 shows as "1.4".
            Text(
                text = "MOD ${gas.mod} ft   •   ppO₂ ${"%.1f".format(prefs.ppo2)}",
                color = Color(0xFFBDBDBD),
                fontSize = 16.sp,
            )
        } else {
            Text("Enter valid numbers to preview gas.", color = Color(0xFFFF6A5F))
        }

        // Shown only after a print attempt has finished.
        result?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Color(0xFFF5C518))
        }

        // This weighted spacer pushes the print button to the bottom of the column.
        Spacer(Modifier.weight(1f))

        // All three must hold: no send in flight, which blocks double taps, a parsed gas, and a
        // Connected printer.
        val canPrint = !printing && gas != null && pstate is PrinterState.Connected
        // gas is non-null only when both strings parsed, so the ?: 0f fallbacks are not reached;
        // printing is set before launching so the button disables and shows "Sending…" at once.
        Button(
            onClick = {
                if (gas == null) return@Button
                val zpl = ZplBuilder.generate(
                    ZplBuilder.LabelVars(
                        name = gas.name,
                        o2 = o2 ?: 0f,
                        he = he ?: 0f,
                        mod = gas.mod,
                        diver = prefs.diverName,
                        date = ZplBuilder.formatDate(),
                        ppo2 = prefs.ppo2,
                    )
                )
                printing = true
                result = null
                scope.launch {
                    // send returns a Result; fold maps success to "Printed!" and failure to its
                    // message, or "send failed" when the exception has none.
                    val r = btPrinter.send(zpl.toByteArray(Charsets.UTF_8))
                    // Reset on both success and failure, which re-enables the button if the
                    // printer is still connected.
                    printing = false
                    result = r.fold(
                        onSuccess = { "Printed!" },
                        onFailure = { "Error: ${it.message ?: "send failed"}" },
                    )
                }
            },
            enabled = canPrint,
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF30D158)),
        ) {
            Text(if (printing) "Sending…" else "Print test label")
        }
    }
}
