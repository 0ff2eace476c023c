/*
 * Immutable value of uid, display name and email, compared field by field.
 */
package com.rentalin.tv.data

data class TvUserUi(
        val uid: String,
        val displayName: String,
        val email: String,
    )
