/*
 * Declares the TMDb endpoints as Retrofit suspend functions. The paths are relative and resolve
 * against the base URL of the Retrofit instance that creates the implementation. List endpoints
 * return TmdbPagedResponse and default to page 1, and the search and genre-discover calls send
 * include_adult=false unless told otherwise. Detail calls fetch single typed objects. The
 * external-id lookups return untyped maps that callers must read by key.
 */
package com.rentalin.tv.data

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface TmdbApi {
    @GET("trending/movie/day")
    suspend fun trendingMovies(@Query("page") page: Int = 1): TmdbPagedResponse<TmdbMovie>

    @GET("trending/tv/day")
    suspend fun trendingTv(@Query("page") page: Int = 1): TmdbPagedResponse<TmdbTvShow>

    @GET("movie/popular")
    suspend fun popularMovies(@Query("page") page: Int = 1): TmdbPagedResponse<TmdbMovie>

    @GET("tv/popular")
    suspend fun popularTv(@Query("page") page: Int = 1): TmdbPagedResponse<TmdbTvShow>

    @GET("movie/top_rated")
    suspend fun topRatedMovies(@Query("page") page: Int = 1): TmdbPagedResponse<TmdbMovie>

    @GET("tv/top_rated")
    suspend fun topRatedTv(@Query("page") page: Int = 1): TmdbPagedResponse<TmdbTvShow>

    @GET("movie/now_playing")
    suspend fun nowPlayingMovies(@Query("page") page: Int = 1): TmdbPagedResponse<TmdbMovie>

    @GET("movie/upcoming")
    suspend fun upcomingMovies(@Query("page") page: Int = 1): TmdbPagedResponse<TmdbMovie>

    @GET("tv/on_the_air")
    suspend fun onTheAirTv(@Query("page") page: Int = 1): TmdbPagedResponse<TmdbTvShow>

    /**
     * Multi search mixes result kinds in one page, so it is typed with TmdbMultiSearchResult
     * rather than the movie or TV types.
     */
    @GET("search/multi")
    suspend fun searchMulti(
        @Query("query") query: String,
        @Query("page") page: Int = 1,
        @Query("include_adult") includeAdult: Boolean = false,
    ): TmdbPagedResponse<TmdbMultiSearchResult>

    @GET("search/movie")
    suspend fun searchMovies(
        @Query("query") query: String,
        @Query("page") page: Int = 1,
        @Query("include_adult") includeAdult: Boolean = false,
    ): TmdbPagedResponse<TmdbMovie>

    @GET("search/tv")
    suspend fun searchTv(
        @Query("query") query: String,
        @Query("page") page: Int = 1,
        @Query("include_adult") includeAdult: Boolean = false,
    ): TmdbPagedResponse<TmdbTvShow>

    @GET("genre/movie/list")
    suspend fun movieGenres(): TmdbGenreResponse

    @GET("genre/tv/list")
    suspend fun tvGenres(): TmdbGenreResponse

    /**
     * Takes a single genre id for with_genres and sorts by descending popularity unless another
     * sort_by value is passed.
     */
    @GET("discover/movie")
    suspend fun discoverMoviesByGenre(
        @Query("with_genres") genreId: Int,
        @Query("sort_by") sortBy: String = "popularity.desc",
        @Query("page") page: Int = 1,
        @Query("include_adult") includeAdult: Boolean = false,
    ): TmdbPagedResponse<TmdbMovie>

    @GET("discover/tv")
    suspend fun discoverTvByGenre(
        @Query("with_genres") genreId: Int,
        @Query("sort_by") sortBy: String = "popularity.desc",
        @Query("page") page: Int = 1,
        @Query("include_adult") includeAdult: Boolean = false,
    ): TmdbPagedResponse<TmdbTvShow>

    /**
     * append_to_response folds release dates and credits into this one response instead of needing
     * separate requests. tvDetails below does the same with content ratings.
     */
    @GET("movie/{movie_id}")
    suspend fun movieDetails(
        @Path("movie_id") id: Int,
        @Query("append_to_response") appendToResponse: String = "release_dates,credits",
    ): TmdbMovieDetails

    @GET("tv/{tv_id}")
    suspend fun tvDetails(
        @Path("tv_id") id: Int,
        @Query("append_to_response") appendToResponse: String = "content_ratings,credits",
    ): TmdbTvDetails

    /**
     * Both the show id and the season number go into the path, so the season must be the show's
     * own season number.
     */
    @GET("tv/{tv_id}/season/{season_number}")
    suspend fun tvSeasonDetails(
        @Path("tv_id") id: Int,
        @Path("season_number") seasonNumber: Int,
    ): TmdbSeasonDetails

    /**
     * Looks up TMDb entries by an outside id, by default an IMDb id. The JSON comes back as a raw
     * map, so callers must cast the values themselves.
     */
    @GET("find/{external_id}")
    suspend fun findExternal(
        @Path("external_id") id: String,
        @Query("external_source") source: String = "imdb_id",
    ): Map<String, Any?>

    /**
     * The type segment is inserted as given, for example "movie" or "tv", and must match the kind
     * of the id.
     */
    @GET("{type}/{id}/external_ids")
    suspend fun externalIds(
        @Path("type") type: String,
        @Path("id") id: Int,
    ): Map<String, Any?>

    /** Advanced discover with runtime filters. */
    @GET("discover/movie")
    suspend fun discoverMovies(
        @QueryMap filters: Map<String, String>,
    ): TmdbPagedResponse<TmdbMovie>

    /**
     * Like discoverMovies above, every map entry becomes a query parameter and no page or
     * include_adult default is added, so the caller's map must contain every filter it needs.
     */
    @GET("discover/tv")
    suspend fun discoverTv(
        @QueryMap filters: Map<String, String>,
    ): TmdbPagedResponse<TmdbTvShow>
}
