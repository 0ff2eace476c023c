package com.rentalin.tv.supporter

/**
 * A null choice means no option is selected.
 */
data class FeaturePoll(val id: String, val title: String, val options: List<String>, val endsAt: Long, val choice: String? = null)
