/*
 * Builds the settings screen as one Compose column with printer choice from bonded Bluetooth
 * devices, label and diver fields, a diagnostics button and an update section. Each edit is
 * written to Prefs at once, and local state mirrors it so the screen recomposes. There is no save
 * step, so leaving through onBack keeps what was typed. Prefs values are read only when the screen
 * first enters composition, because each read is wrapped in remember. The printer list is loaded
 * once and filtered through looksLikePrinter unless the user asks to see all paired devices.
 */
package com.tordario.analyze.ui

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.tordario.analyze.R
import com.tordario.analyze.print.BtPrinter
import com.tordario.analyze.settings.Prefs
import com.tordario.analyze.update.UpdateResult
import kotlinx.coroutines.launch

/**
 * Reads and writes settings through prefs and takes the bonded-device list and diagnostics from
 * btPrinter. onBack is only invoked by the back button.
 */
@Composable
fun SettingsScreen(prefs: Prefs, btPrinter: BtPrinter, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var mac by remember { mutableStateOf(prefs.btMac) }
    // Held as text rather than a Float so partial input can sit in the field while prefs.ppo2
    // keeps its last parsed value.
    var ppo2 by remember { mutableStateOf(prefs.ppo2.toString()) }
    var diver by remember { mutableStateOf(prefs.diverName) }
    // A snapshot of the Prefs list that changes only when the remember button re-reads it.
    var recent by remember { mutableStateOf(prefs.recentDivers) }

    var devices by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    var showAll by remember { mutableStateOf(false) }

    // With the Unit key this runs once per entry into composition, so a device paired while the
    // screen is open appears only after the screen is reopened.
    LaunchedEffect(Unit) { devices = btPrinter.bondedDevices() }

    // Keyed on both inputs so the filter reruns only when the device list or the toggle changes.
    val visible = remember(devices, showAll) {
        if (showAll) devices else devices.filter { looksLikePrinter(it) }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF111111)).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
            Spacer(Modifier.width(8.dp))
            Text("Settings", color = Color.White, style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Printer", color = Color.White, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            Text("Show all paired", color = Color(0xFFBDBDBD))
            Checkbox(checked = showAll, onCheckedChange = { showAll = it })
        }
        Spacer(Modifier.height(8.dp))

        // An empty bonded list and a list the filter emptied get different hints; only the second
        // can be fixed by ticking the checkbox.
        if (devices.isEmpty()) {
            Text(
                "No paired devices. Pair the printer in Android Bluetooth settings first.",
                color = Color(0xFFBDBDBD),
            )
        } else if (visible.isEmpty()) {
            Text(
                "No printers detected in paired devices. Toggle 'Show all paired' if your printer isn't listed.",
                color = Color(0xFFBDBDBD),
            )
        } else {
            // The weight with fill = false lets the list shrink to its rows, but caps it at the
            // space left so the sections below stay on screen.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.weight(1f, fill = false)) {
                items(visible) { d ->
                    val selected = d.address == mac
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (selected) Color(0xFF2B3647) else Color(0xFF1A1A1F))
                            .clickable {
                                // Selection is matched by address, so the highlight follows the
                                // stored MAC even when two devices share a name.
                                mac = d.address
                                prefs.btMac = d.address
                            }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Reading the name can throw a SecurityException when Bluetooth connect
                        // permission is missing, so a failure or null name shows as "?".
                        Column { Text(runCatching { d.name }.getOrNull() ?: "?", color = Color.White); Text(d.address, color = Color(0xFFBDBDBD)) }
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        Text("Label", color = Color.White, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // prefs.ppo2 changes only when the text parses as a Float. Clearing the field ("" gives
        // null) or typing "." leaves the stored value untouched while the field shows what was
        // typed.
        OutlinedTextField(
            value = ppo2,
            onValueChange = { ppo2 = it; it.toFloatOrNull()?.let { v -> prefs.ppo2 = v } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.label_ppo2_setting)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The name is stored on every keystroke, while adding it to the recent list needs the
            // button beside it.
            OutlinedTextField(
                value = diver,
                onValueChange = { diver = it; prefs.diverName = it },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.diver_name_hint)) },
            )
            // recent is re-read after rememberDiver so the chips below show whatever list Prefs
            // now holds.
            Button(onClick = {
                prefs.rememberDiver(diver)
                recent = prefs.recentDivers
            }) {
                Text(stringResource(R.string.diver_name_remember))
            }
        }
        if (recent.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Matching is case-insensitive, so typing "ABC" highlights a chip saved as "abc".
                recent.forEach { name ->
                    val isCurrent = name.equals(diver, ignoreCase = true)
                    // Tapping a chip sets both the field and the stored name, the same pair of
                    // writes the text field makes.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (isCurrent) Color(0xFF2C5E2E) else Color(0xFF333333))
                            .clickable { diver = name; prefs.diverName = name }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { Text(name, color = Color.White) }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        Text("Diagnostics", color = Color.White, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // Starts null, so no output line is shown until sendDiagnosticZpl writes a result.
        val diagOut = remember { mutableStateOf<String?>(null) }
        // The coroutine lives in the composition's scope and is cancelled if the screen leaves
        // composition. Its result reaches the screen only through diagOut.
        Button(onClick = { scope.launch { sendDiagnosticZpl(btPrinter, diagOut) } }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.action_diagnostics))
        }
        diagOut.value?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = Color(0xFFBDBDBD))
        }

        Spacer(Modifier.height(24.dp))
        // UpdatesSection has no layout of its own, so its items stack inside this Column.
        UpdatesSection()
    }
}

/**
 * "Check for updates" card in Settings. Shows the currently-installed
 * version + a busy button. When an update is available it reveals a
 * button that downloads and installs it.
 */
@Composable
private fun UpdatesSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Computed once per composition entry; any failure reading the version shows "v?".
    val installed = remember {
        runCatching { com.tordario.analyze.update.Updater.installedVersionName(context) }.getOrDefault("?")
    }
    val checking = remember { mutableStateOf(false) }
    val installing = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val available = remember { mutableStateOf<UpdateResult.Available?>(null) }

    Text("Updates", color = Color.White, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    Text("Installed: v$installed", color = Color(0xFFBDBDBD))
    Spacer(Modifier.height(8.dp))
    // Clears the old status and offer before launching so stale results vanish. Nothing in this
    // function sets checking back to false; that is left to checkForUpdates, which receives the
    // state.
    Button(
        onClick = {
            checking.value = true
            status.value = null
            available.value = null
            scope.launch { checkForUpdates(context, available, status, checking) }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !checking.value && !installing.value,
    ) { Text(if (checking.value) "Checking…" else "Check for updates") }

    // Appears only once checkForUpdates has stored an Available result.
    available.value?.let { r ->
        Spacer(Modifier.height(8.dp))
        // The status text is set before the coroutine starts so the download message shows at
        // once. The install button stays disabled until installUpdate clears installing.
        Button(
            onClick = {
                installing.value = true
                status.value = "Downloading v${r.manifest.versionName}…"
                scope.launch { installUpdate(context, r, installing, status) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !installing.value,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF30D158)),
        ) { Text(if (installing.value) "Working…" else "Download & install v${r.manifest.versionName}") }
    }
    // One status line is shared by the check and install flows, so each overwrites the other's
    // message.
    status.value?.let { msg ->
        Spacer(Modifier.height(6.dp))
        Text(msg, color = Color(0xFFF5C518))
    }
}

private fun looksLikePrinter(d: BluetoothDevice): Boolean {
    // Imaging major class counts as a printer; otherwise fall back on a name heuristic.
    val cls = runCatching { d.bluetoothClass }.getOrNull()
    if (cls != null) {
        if (cls.majorDeviceClass == BluetoothClass.Device.Major.IMAGING) return true
    }
    // A device whose name is missing or unreadable is never counted as a printer.
    val name = runCatching { d.name }.getOrNull()?.lowercase() ?: return false
    // Prefixes are tested on the lowercased name, so "ZT 1" matches as "zt 1", while "printer" and
    // "zebra" may appear anywhere in the name.
    return name.contains("printer") || name.contains("zebra") ||
        name.startsWith("zq") || name.startsWith("zd") ||
        name.startsWith("zt") || name.startsWith("zr") ||
        name.startsWith("mz")
}
