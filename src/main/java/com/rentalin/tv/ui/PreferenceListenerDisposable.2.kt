package com.rentalin.tv.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

/**
 * Detaches the same listener from both preference stores when the effect leaves composition.
 */
private class PreferenceListenerDisposable(
    private val local: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val tracking: SharedPreferences
) : DisposableEffectResult {
    override fun dispose() {
        local.unregisterOnSharedPreferenceChangeListener(listener)
        tracking.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
