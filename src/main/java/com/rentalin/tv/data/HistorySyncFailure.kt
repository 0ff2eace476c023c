/*
 * Turns a history sync error into a user-facing message built from a category code and guidance
 * text, or returns null when the error is a cancellation.
 */
package com.rentalin.tv.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException

object HistorySyncFailure {
    fun describe(error: Throwable, operation: String): String? {
        if (error is CancellationException) return null
        // Follows at most eight links of the cause chain, which bounds the walk even if the causes
        // form a loop.
        val causes = generateSequence(error) { it.cause }.take(8).toList()
        val firestore = causes.filterIsInstance<FirebaseFirestoreException>().firstOrNull()
        // The category is the first Firestore code found, then INVALID_SAVED_RECORD if any cause
        // is an IllegalArgumentException, then the error's class name; for example, a wrapped
        // PERMISSION_DENIED yields [PERMISSION_DENIED].
        val category = firestore?.code?.name
            ?: if (causes.any { it is IllegalArgumentException }) "INVALID_SAVED_RECORD"
            else error.javaClass.simpleName.ifBlank { "UNKNOWN" }

        val guidance = when (firestore?.code) {
            FirebaseFirestoreException.Code.PERMISSION_DENIED ->
                "The server denied access to this account's history."
            FirebaseFirestoreException.Code.UNAVAILABLE,
            FirebaseFirestoreException.Code.DEADLINE_EXCEEDED ->
                "The history service could not be reached. The app will retry."
            FirebaseFirestoreException.Code.RESOURCE_EXHAUSTED ->
                "The server reported a limit. The app will retry."
            FirebaseFirestoreException.Code.UNAUTHENTICATED ->
                "The server could not authenticate this session."
            else -> "Please report this code so the sync failure can be identified."
        }
        return "History $operation failed [$category]. $guidance Saved history remains on this TV."
    }
}
