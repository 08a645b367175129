/*
 * Declares four suspend Retrofit endpoints relative to ApiClient's base URL. Each returns the raw
 * Response, so callers check the HTTP status and body themselves.
 */
package com.eldatec.tv.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    @POST("login.php")
    suspend fun login(@Body body: LoginReq): Response<LoginRes>

    @GET("categories.php")
    suspend fun categories(): Response<CategoriesRes>

    @GET("channels.php")
    suspend fun channels(@Query("category_id") categoryId: Int): Response<ChannelsRes>

    @GET("me.php")
    suspend fun me(): Response<MeRes>
}
