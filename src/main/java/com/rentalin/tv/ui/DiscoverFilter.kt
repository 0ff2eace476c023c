/*
 * One addon catalog filter: its key, its allowed options and whether it is required.
 */
package com.rentalin.tv.ui

data class DiscoverFilter(val key: String, val options: List<String>, val required: Boolean)
