package com.rentalin.tv.ui

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

private class PreferenceListenerDisposable(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    /**
     * Must unregister the same listener instance that was registered, or it stays attached.
     */
    override fun dispose() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
