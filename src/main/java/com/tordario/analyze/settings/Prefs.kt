package com.tordario.analyze.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent app settings backed by SharedPreferences.
 */
class Prefs(ctx: Context) {

    companion object {
        private const val FILE = "analyze_prefs"

        private const val KEY_BT_MAC = "bt_mac"
        private const val KEY_BT_NAME = "bt_name"
        private const val KEY_PPO2 = "ppo2"
        private const val KEY_DIVER = "diver_name"
        private const val KEY_RECENT_DIVERS = "recent_divers"

        // Keep a small, sane history.
        private const val RECENT_DIVERS_MAX = 5
    }

    /**
     * The application context is used so that holding Prefs does not keep an Activity alive.
     */
    private val sp = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /* ---------------- Printer ---------------- */

    var btMac: String?
        get() = sp.getString(KEY_BT_MAC, null)
        set(v) = sp.edit().putString(KEY_BT_MAC, v).apply()

    var btName: String?
        get() = sp.getString(KEY_BT_NAME, null)
        set(v) = sp.edit().putString(KEY_BT_NAME, v).apply()

    /* ---------------- Analysis ---------------- */

    var ppo2: Float
        get() = sp.getFloat(KEY_PPO2, 1.4f)
        set(v) = sp.edit().putFloat(KEY_PPO2, v).apply()

    /* ---------------- Account ---------------- */

    var diverName: String
        get() = sp.getString(KEY_DIVER, "ALEX DIVER") ?: "ALEX DIVER"
        set(v) = sp.edit().putString(KEY_DIVER, v).apply()

    /**
     * Recent divers list (most recent first).
     *
     * Stored as a single string joined with the \u0001 character.
     */
    var recentDivers: List<String>
        get() {
            val raw = sp.getString(KEY_RECENT_DIVERS, null)
            if (raw != null) {
                // Blank entries are dropped, so a stored empty string yields an empty list rather
                // than a list holding one blank name.
                return raw.split('\u0001').filter { it.isNotBlank() }
            }

            // If nothing stored yet, fall back to the current diverName.
            return listOf(diverName)
        }
        set(v) {
            sp.edit().putString(KEY_RECENT_DIVERS, v.joinToString("\u0001")).apply()
        }

    /**
     * Remember a diver name (dedupe case-insensitively) and keep the list short.
     * Most recent is placed at the top.
     */
    fun rememberDiver(name: String) {
        val n = name.trim()
        // Blank or whitespace-only names are ignored, so they never displace a real entry.
        if (n.isEmpty()) return

        val list = recentDivers.toMutableList()
        // Case-insensitive removal means "alex" replaces an earlier "Alex" instead of sitting
        // beside it.
        list.removeAll { it.equals(n, ignoreCase = true) }
        list.add(0, n)

        // With a maximum of 5, adding a sixth name drops the oldest one from the end.
        recentDivers = list.take(RECENT_DIVERS_MAX)
    }
}
