/*
 * Holds one shared Retrofit TMDB service whose OkHttp client rewrites the query of each request
 * and waits up to 30 seconds to connect or read, with responses parsed by Gson.
 */
package com.rentalin.tv.data

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Network {
    // Strips any api_key query parameter and requests English results.
    private val apiKeyInterceptor = Interceptor { chain ->
        val original = chain.request()
        val newUrl = original.url
            .newBuilder()
            .removeAllQueryParameters("api_key")
            .addQueryParameter("language", "en-US")
            .build()

        // Only the URL is replaced; the method, headers and body carry over from the original
        // request.
        val request = original.newBuilder()
            .url(newUrl)
            .build()

        chain.proceed(request)
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(apiKeyInterceptor)
        .build()

    /**
     * The base URL must end in a slash so Retrofit resolves relative endpoint paths beneath tmdb/.
     */
    val tmdbApi: TmdbApi = Retrofit.Builder()
        .baseUrl("https://media-gateway.example/mediaApi/v1/tmdb/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TmdbApi::class.java)
}
