package com.rentalin.tv.ui

import com.rentalin.tv.data.PlaybackProgressUi

// Failures are only reported while the same user is still signed in.
internal suspend fun RentaLinTvViewModel.syncProgressItemWithReport(progress: PlaybackProgressUi, syncUser: String) {
    // Exceptions become a failed result, so the launched coroutine never rethrows them.
    runCatching { accountRepository.syncProgress(progress) }
        .onFailure {
            if (accountRepository.currentUser()?.uid == syncUser) historySyncFailed(it)
        }
}
