/*
 * Provides shared plumbing for tests that launch the app: a JUnit rule that resets process-wide
 * state before each test, and rule extensions that install an add-on and wait while the main
 * looper runs.
 */
package com.rentalin.tv.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.rentalin.tv.MainActivity
import com.rentalin.tv.stubs.StandIns
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/**
 * For tests of the running app: starts the stand-ins, runs [reset], and forgets the app-wide view-model factory.
 * Each test is a new app process, but Robolectric keeps process singletons across tests, and that factory would
 * give every later view model the first test's Application.
 */
fun newAppProcess(reset: () -> Unit = {}) = TestRule { base, _ ->
    StandIns.start()
    reset()
    forgetViewModelFactory()
    base
}

/**
 * Clears the private static _instance field of AndroidViewModelFactory by reflection. The
 * factory's getInstance then builds a new one for the current Application.
 */
fun forgetViewModelFactory() =
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

/** Installs an add-on through the running app's view model and waits until it is listed. */
fun AndroidComposeTestRule<*, MainActivity>.installAddon(manifest: String) {
    val viewModel = ViewModelProvider(activity)[RentaLinTvViewModel::class.java]
    viewModel.installAddon(manifest)
    // The install finishes in the background, so the wait ends once the view model's state lists
    // any add-on; it does not check which one.
    waitRunning { viewModel.state.value.addons.isNotEmpty() }
}

/**
 * Waits for [condition] while the main looper runs what the app's background work posts back to it: Compose's
 * waitUntil does not always run those tasks under Robolectric.
 */
fun AndroidComposeTestRule<*, *>.waitRunning(timeoutMillis: Long = 30_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }
