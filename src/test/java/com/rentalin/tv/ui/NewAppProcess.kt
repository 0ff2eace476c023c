package com.rentalin.tv.ui

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.rentalin.tv.stubs.StandIns
import org.junit.rules.TestRule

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

fun forgetViewModelFactory() =
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
