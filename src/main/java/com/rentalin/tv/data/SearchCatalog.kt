/*
 * Searches one addon catalog by passing the query as its search extra.
 */
package com.rentalin.tv.data

import java.util.concurrent.CancellationException

internal suspend fun TvAddonRepository.searchCatalog(catalog: AddonCatalog, query: String): List<MediaItemUi> =
    try {
        this.catalog(catalog, mapOf("search" to query))
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it still propagates; any other failure yields an empty list.
        throw error
    } catch (error: Exception) {
        emptyList()
    }
