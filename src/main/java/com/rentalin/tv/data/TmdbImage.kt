/*
 * Turns TMDB image paths into full URLs, with posters at size w500 and backdrops at w1280.
 */
package com.rentalin.tv.data

/**
 * Image URLs for TMDB paths. Absolute http(s) URLs, as add-ons send them, are returned unchanged;
 * a blank path means no image and gives null.
 */
object TmdbImage {
    private const val BASE = "https://image.tmdb.org/t/p/"

    fun poster(path: String): String? = url(path, "w500")

    fun backdrop(path: String): String? = url(path, "w1280")

    /**
     * Example: poster("abc.jpg") gives BASE + "w500/abc.jpg", the same as poster("/abc.jpg"),
     * because a missing leading slash is added.
     */
    private fun url(path: String, size: String): String? = when {
        path.isBlank() -> null
        path.startsWith("http://") || path.startsWith("https://") -> path
        else -> BASE + size + (if (path.startsWith("/")) path else "/$path")
    }
}
