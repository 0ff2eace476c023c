package com.rentalin.tv.supporter

/**
 * A null myOption means no option is selected.
 */
data class FeaturePoll(val id: String, val title: String, val options: List<String>, val endsAt: Long, val myOption: String? = null)
