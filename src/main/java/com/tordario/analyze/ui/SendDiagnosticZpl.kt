/*
 * Sends the two-by-three diagnostic label configuration to the printer as UTF-8 bytes and reports
 * either success or the error message through diagMsg.
 */
package com.tordario.analyze.ui

import androidx.compose.runtime.MutableState
import com.tordario.analyze.print.BtPrinter
import com.tordario.analyze.print.DiagnosticZpl

internal suspend fun sendDiagnosticZpl(
    printer: BtPrinter,
    diagMsg: MutableState<String?>
) {
    val zpl = DiagnosticZpl.configureForTwoByThree().toByteArray(Charsets.UTF_8)
    val result = printer.send(zpl)
    diagMsg.value =
            if (result.isSuccess) "2×3 config sent (printer will feed labels)" else "Error: ${result.exceptionOrNull()?.message}"
}
