package com.tordario.analyze.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the settings screen's state so the action can run later with the values current at
 * invoke time, not at construction.
 */
private class SettingsScreenLambda(
    private val scope: CoroutineScope,
    private val clientId: MutableState<String>,
    private val clientSecret: MutableState<String>,
    private val projectId: MutableState<String>,
    private val context: Context
) : () -> Any? {
    override fun invoke(): Any? {
        return settingsScreenAction(scope, clientId, clientSecret, projectId, context)
    }
}
