/*
 * Raises the retry counter by one, so readers of its intValue see a change.
 */
package com.rentalin.tv.ui

import androidx.compose.runtime.MutableIntState

private fun RetryAction(retry: MutableIntState) {
    retry.intValue += 1
}
