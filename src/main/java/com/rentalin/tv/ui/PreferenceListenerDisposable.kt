/*
 * Removes preference listeners when a Compose disposable effect is disposed. One class unregisters
 * a listener from a single store, and the other removes one shared listener from both a local and
 * a tracking store.
 */
package com.rentalin.tv.ui

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

private class PreferenceListenerDisposable(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}

private class LocalAndTrackingListenerDisposable(
    private val local: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val tracking: SharedPreferences
) : DisposableEffectResult {
    override fun dispose() {
        local.unregisterOnSharedPreferenceChangeListener(listener)
        // Each store keeps its own registration, so the listener must be removed from both.
        tracking.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
