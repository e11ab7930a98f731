/*
 * Draws a tappable pill that shows the Bluetooth printer's connection state as a colored dot and a
 * label. The printer's state flow is collected, so each new state recomposes the chip, and the
 * when maps that state to a color and text pair. Tapping anywhere on the chip calls onTap.
 */
package com.tordario.analyze.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.tordario.analyze.print.BtPrinter
import com.tordario.analyze.print.PrinterState

@Composable
fun PrinterChip(
    printer: BtPrinter,
    onTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    val state = printer.state.collectAsState().value
    val (dot, text) = when (state) {
        PrinterState.Connecting -> Color(0xFFF5C518) to "Connecting…"
        is PrinterState.Connected -> {
            // The label falls back in order: the name stored for this MAC, then the name carried
            // in the state, then "Printer".
            val friendly = printer.displayNameForMac(state.mac)
                ?: state.name
                ?: "Printer"
            Color(0xFF30D158) to friendly
        }
        PrinterState.Disconnected -> Color(0xFF8E8E93) to "Disconnected"
        is PrinterState.Error -> Color(0xFFFF3B30) to state.message
    }


    // Clipping comes first so the background and the click ripple stay inside the shape;
    // RoundedCornerShape(50) means 50 percent, which gives fully round ends.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0x66000000))
            .clickable(onClick = onTap)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A fixed 10 dp circle filled with the state color.
        Box(
            Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(dot)
        )
        Spacer(Modifier.width(8.dp))
        Text(text = text, color = Color.White)
    }
}
