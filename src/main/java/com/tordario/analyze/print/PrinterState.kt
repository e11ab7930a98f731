/*
 * Printer connection states; Connected holds the MAC and optional name, Error a message.
 */
package com.tordario.analyze.print

sealed interface PrinterState {
    data object Disconnected : PrinterState
    data object Connecting : PrinterState
    data class Connected(val mac: String, val name: String?) : PrinterState
    data class Error(val message: String) : PrinterState
}
