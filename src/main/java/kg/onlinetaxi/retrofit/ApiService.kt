/*
 * Declares the Retrofit endpoints the driver app calls: login, address lookup, order handling,
 * chat with clients and support, registration and settlement choice. Each method returns an
 * unstarted Call that the caller must enqueue or execute. Paths are relative and resolve against
 * the base URL given to the Retrofit builder, which the companion exposes from ApiUrl.Base_Url.
 * The annotations on each method decide whether data goes as form fields, a JSON body, multipart
 * parts or a query parameter.
 */
package kg.onlinetaxi.retrofit

import com.google.gson.JsonObject

import kg.onlinetaxi.retrofit.objects.AuthTokenResponse
import kg.onlinetaxi.retrofit.objects.Backend2GisResponse
import kg.onlinetaxi.retrofit.objects.DefaultApiResponse
import kg.onlinetaxi.retrofit.objects.MessageSentResponse
import kg.onlinetaxi.retrofit.objects.MessagesResponse
import kg.onlinetaxi.retrofit.objects.SetSettlementResponse
import kg.onlinetaxi.retrofit.objects.SettlementsResponse
import kg.onlinetaxi.utils.ApiUrl

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.PartMap
import retrofit2.http.Query

interface ApiService {

    companion object{
        /**
         * The custom getter reads ApiUrl.Base_Url on each access instead of storing a copy.
         */
        val URL: String
            get() = ApiUrl.Base_Url
    }

    @FormUrlEncoded
    @POST("api/login")
    fun login(
        @Field("password") pass: String,
        @Field("username") username: String
    ): Call<DefaultApiResponse>

    @POST("api/mobile/ordering/orders/find_address")
    fun findAddressOnMap(
        @Body map: JsonObject
    ): Call<Backend2GisResponse>

    @POST("api/mobile/ordering/orders/find_typing_address")
    fun findAddressTyping(
        @Body map: JsonObject
    ): Call<Backend2GisResponse>

    /**
     * The Void response type means the body is ignored, so callers learn the outcome only from the
     * HTTP status.
     */
    @POST("api/mobile/ordering/orders/skip")
    fun skipOrder(
        @Body map: JsonObject
    ): Call<Void>

    @FormUrlEncoded
    @POST("api/mobile/ordering/orders/i_received_order")
    fun iReceivedOrder(
        @Field("order_id") oid: String
    ): Call<DefaultApiResponse>

    @FormUrlEncoded
    @POST("api/v1/driver_client_messaging/set_read_driver")
    fun updateChatRead(
        @Field("message_id") msg_id: Int,
        @Field("order_id") order_id: Int
    ): Call<DefaultApiResponse>

    @FormUrlEncoded
    @POST("api/v1/driver_client_messaging/message_client")
    fun sendClientMessage(
        @Field("message") msg: String,
        @Field("order_id") order_id: Int
    ): Call<MessageSentResponse>

    /**
     * The field key is driver[companion_driver], and the Boolean goes out as the text true or
     * false.
     */
    @FormUrlEncoded
    @PATCH("api/mobile/driver/registrations/update")
    fun updateDriverCompanion(
        @Field("driver[companion_driver]") is_companion: Boolean
    ): Call<DefaultApiResponse>

    @Headers("Content-Type: application/json", "accept: application/json")
    @POST("api/mobile/driver/registrations/verification_code")
    fun getVerificationCode(
        @Body map: JsonObject
    ): Call<Void>

    /**
     * Each map entry is sent as a separate part named by its key, and the caller builds every
     * RequestBody.
     */
    @Multipart
    @POST("api/mobile/driver/registrations/register")
    fun register(@PartMap map: MutableMap<String, RequestBody>): Call<AuthTokenResponse>

    @GET("api/mobile/driver/locations/settlements")
    fun getSettlements(): Call<SettlementsResponse>

    @GET("api/mobile/v1/authentication/authentications/messages")
    fun getMessages(): Call<MessagesResponse>

    @Headers("Content-Type: application/json", "Accept: application/json")
    @PUT("api/mobile/driver/locations/set_settlement")
    fun setSettlement(
        @Body map: JsonObject
    ): Call<SetSettlementResponse>

    @FormUrlEncoded
    @POST("api/mobile/v1/authentication/authentications/send_message")
    fun sendMessage(
        @Field("message") message: String
    ): Call<MessageSentResponse>

    @FormUrlEncoded
    @POST("api/mobile/v1/authentication/authentications/set_read")
    fun setRead(
        @Field("message_id") message_id: Int
    ): Call<DefaultApiResponse>

    /**
     * Sends ?order_id=42.
     */
    @GET("api/mobile/ordering/orders/get_order_status")
    fun getOrderStatus(
        @Query("order_id") order_id: String
    ): Call<Backend2GisResponse>

}
