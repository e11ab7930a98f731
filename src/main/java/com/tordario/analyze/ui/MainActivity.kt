package com.tordario.analyze.ui

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.tordario.analyze.AnalyzeApp
import com.tordario.analyze.print.Gas
import com.tordario.analyze.print.GasStandardizer
import com.tordario.analyze.print.ZplBuilder
import com.tordario.analyze.scan.FrameAnalyzer
import kotlinx.coroutines.launch

/**
 * Launcher: asks for the camera and Bluetooth permissions, reconnects the saved printer, and
 * switches between the manual, settings, scan and label screens.
 */
class MainActivity : ComponentActivity() {

    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        val app = application as AnalyzeApp
        val mac = app.prefs.btMac
        if (mac != null && app.btPrinter.hasConnectPermission()) lifecycleScope.launch { app.btPrinter.connect(mac) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider(this)[AppViewModel::class.java]
        if (savedInstanceState == null) {
            val bluetooth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT else null
            permissions.launch(listOfNotNull(Manifest.permission.CAMERA, bluetooth).toTypedArray())
        }
        setContent { MaterialTheme(colorScheme = darkColorScheme()) { AppScreens(application as AnalyzeApp, viewModel) } }
    }
}

private enum class Screen { MANUAL, SETTINGS, SCAN, LABEL }

@Composable
private fun AppScreens(app: AnalyzeApp, viewModel: AppViewModel) {
    val prefs = app.prefs
    val btPrinter = app.btPrinter
    val scope = rememberCoroutineScope()
    val analyzer = remember { FrameAnalyzer(app.templates) }
    var screen by remember { mutableStateOf(Screen.MANUAL) }
    var gas by remember { mutableStateOf<Gas?>(null) }
    var picking by remember { mutableStateOf(false) }
    val chip: @Composable () -> Unit = { PrinterChip(btPrinter, onTap = { picking = true }) }
    val scan = { analyzer.reset(); screen = Screen.SCAN }

    when (screen) {
        Screen.MANUAL -> ManualScreen(prefs, btPrinter, onOpenScan = scan, onOpenSettings = { screen = Screen.SETTINGS }, printerChip = chip)
        Screen.SETTINGS -> SettingsScreen(prefs, btPrinter, onBack = { screen = Screen.MANUAL })
        Screen.SCAN -> ScanScreen(analyzer, onBack = { screen = Screen.MANUAL }, onScanned = { o2, he ->
            val g = GasStandardizer.standardize(o2, he, viewModel.roundToStandard, prefs.ppo2)
            viewModel.lastScanned = AppViewModel.Scanned(o2, he, null)
            viewModel.lastZpl = ZplBuilder.generate(
                ZplBuilder.LabelVars(g.name, o2, he, g.mod, prefs.diverName, ZplBuilder.formatDate(), prefs.ppo2)
            )
            gas = g
            screen = Screen.LABEL
        })
        Screen.LABEL -> {
            val scanned = viewModel.lastScanned!!
            LabelScreen(gas!!, scanned.o2, scanned.he, viewModel.lastZpl!!, btPrinter, onPrintResult = { _, _ -> }, onRescan = scan, printerChip = chip)
        }
    }

    if (picking) {
        val devices = remember { btPrinter.bondedDevices() }
        val selected = remember { mutableStateOf(prefs.btMac ?: "") }
        val row = remember { ItemContent(devices, btPrinter, prefs, scope, selected) }
        Dialog(onDismissRequest = { picking = false }) {
            LazyColumn(Modifier.background(Color(0xFF111111)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(devices.size, contentType = ItemContentType(NullContentType, devices)) { row(this, it) }
            }
        }
    }
}
