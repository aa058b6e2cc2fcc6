package io.fenteno.network

import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceiptResponse
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The library's backend, relative to the configured API base URL. */
internal interface PLYApiRepository {
    @FormUrlEncoded
    @POST("redemptions")
    suspend fun redeem(@Field("token") token: String): Response<PLYReceiptResponse>

    @GET("receipts/{id}")
    suspend fun receipt(@Path("id") id: String): Response<PLYReceiptResponse>

    @GET("purchases")
    suspend fun purchases(): Response<PLYPurchaseResponse>
}
