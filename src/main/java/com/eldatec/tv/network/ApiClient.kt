/*
 * Builds one shared ApiService over an OkHttp client that adds a bearer token to each request and
 * logs calls at basic level. The token is read as each request runs, so setToken changes later
 * calls without rebuilding the client.
 */
package com.eldatec.tv.network

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private val BASE_URL = System.getProperty("tv.api.url", "https://tvservice.example/api/")

    private var token: String? = null

    private val authInterceptor = Interceptor { chain ->
        val req = chain.request().newBuilder()
        // With no token set, requests go out without an Authorization header.
        token?.let { req.addHeader("Authorization", "Bearer $it") }
        chain.proceed(req.build())
    }

    private val logger = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private val client = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(logger)
        .build()

    val api: ApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    fun setToken(t: String?) { token = t }
}
