package com.tordario.analyze.print

/**
 * Printer setup commands for 2×3" labels.
 *
 * Sets the maximum label length, label media type, web (gap) sensing and a
 * 406-dot print width, runs `~JC`, then saves the settings with `^JUS`.
 */
object DiagnosticZpl {

    /**
     * Each command ends in CRLF. The dimensions are fixed values: 406 dots is 2.0" at 203 DPI, and
     * 800 dots is about 3.9", which leaves room for the 609-dot label.
     */
    fun configureForTwoByThree(): String =
        "! U1 setvar \"media.label_length_max\" \"800\"\r\n" +
            "! U1 setvar \"media.media_type\" \"label\"\r\n" +
            "! U1 setvar \"media.sense_mode\" \"web\"\r\n" +
            "! U1 setvar \"ezpl.print_width\" \"406\"\r\n" +
            "~JC\r\n" +
            "^XA^JUS^XZ\r\n"
}
