/*
 * Holds the backend base URL and the TMDB proxy prefix and intro lookup URL built from it.
 */
package com.rentalin.tv.torrent;

/** App-facing backend endpoints. */
public final class PhantomApi {
    public static final String BASE = "https://functions.app-backend.example/api";
    public static final String TMDB = BASE + "/v1/tmdb/";
    public static final String INTRO = BASE + "/v1/introdb/intro";

    private PhantomApi() {}
}
