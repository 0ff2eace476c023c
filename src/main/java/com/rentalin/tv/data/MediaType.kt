/*
 * Distinguishes movie media from TV media with two enum values.
 */
package com.rentalin.tv.data

enum class MediaType {
    Movie,
    Tv
}
