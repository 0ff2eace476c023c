/*
 * The discover selection; the defaults pick all types, the popular catalog, popularity sort and no
 * filters.
 */
package com.rentalin.tv.ui

data class DiscoverQuery(
    val type: String = "all",
    val catalog: String = "popular",
    val genre: String = "",
    val year: String = "",
    val sort: String = "Popularity",
    val extras: Map<String, String> = emptyMap(),
    val search: String = ""
)
