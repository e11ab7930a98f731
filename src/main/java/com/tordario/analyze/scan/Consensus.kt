package com.tordario.analyze.scan

/**
 * Consensus winners over per-frame predictions, one per metric ([o2], [he]).
 */
data class Consensus(val o2: Entry?, val he: Entry?) {
    /**
     * A consensus winner:
     *  - [value] — the consensus prediction for that metric.
     *  - [votes] — how many frames backed that prediction.
     *  - [total] — how many frames reported that metric at all.
     */
    data class Entry(val value: Float, val votes: Int, val total: Int)
}
