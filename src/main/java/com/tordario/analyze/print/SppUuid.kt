package com.tordario.analyze.print

import java.util.UUID

// SPP UUID for RFCOMM.
internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
