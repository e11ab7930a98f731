/*
 * Renders one row of a lazy list of Bluetooth devices as a clickable card showing the device name
 * and address. Selection lives in the shared selectedMac state, so a tap highlights this row and
 * removes the highlight from the row selected before it. The same tap stores the device in prefs
 * and starts a connection on the given coroutine scope.
 */
package com.tordario.analyze.ui

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.tordario.analyze.print.BtPrinter
import com.tordario.analyze.settings.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ItemContent(
    private val items: List<BluetoothDevice>,
    private val printer: BtPrinter,
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val selectedMac: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val d = items[index]
        // Falls back to a fixed label when the printer gives no display name, and that label is
        // also what gets stored in prefs on tap.
        val name = printer.displayName(d) ?: "(unnamed)"
        val mac = d.address
        // Selection is matched by address, not by list position, so it still holds when the items
        // are reordered.
        val isSelected = mac == selectedMac.value
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (isSelected) Color(0xFF2C5E2E) else Color(0xFF222222))
                .clickable {
                    // State, prefs and connection are all updated in one tap; connect runs
                    // asynchronously, so the row is highlighted before the connection finishes.
                    selectedMac.value = mac
                    prefs.btMac = mac
                    prefs.btName = name
                    scope.launch { printer.connect(mac!!) }
                }
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = name, color = Color.White)
                Text(text = mac!!, color = Color(0xFFBDBDBD))
            }
        }
    }
}
