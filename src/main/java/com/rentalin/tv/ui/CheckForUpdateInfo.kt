/*
 * Asks the update manager, with the application context, for an available TV update, optionally
 * including skipped ones.
 */
package com.rentalin.tv.ui

import com.rentalin.tv.updates.TvUpdateInfo
import com.rentalin.tv.updates.TvUpdateManager

internal fun RentaLinTvViewModel.checkForUpdateInfo(includeSkipped: Boolean): TvUpdateInfo? = TvUpdateManager.checkForUpdate(getApplication(), includeSkipped)
