/*
 * Builds one shared HTTP stack for the device service, made of an OkHttp client with long
 * timeouts, a Gson instance that reads epoch-millisecond dates and a Retrofit instance joining
 * them. The Device API proxy is created from that Retrofit instance. Callers reach everything
 * through the lazily built instance and its deviceRequests.
 */
package solutions.safemate.safematetracker.networkLayer

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import solutions.safemate.safematetracker.networkLayer.requests.Device
import java.util.Date
import java.util.concurrent.TimeUnit

class RetrofitClient {

    /**
     * Connecting and reading may each wait up to 100 seconds before the call fails.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(100, TimeUnit.SECONDS).readTimeout(100, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor())
        .build()


    // Dates arrive as epoch milliseconds; anything else maps to null
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java,
            JsonDeserializer { json, _, _ ->
                if (json.asJsonPrimitive.isNumber)
                    // For example 0 becomes the epoch start, while a formatted date string yields
                    // null instead of throwing.
                    Date(json.asJsonPrimitive.asLong)
                else null
            })
        .serializeNulls().create()

    /**
     * Retrofit asks converters in the order added, so Scalars handles String and primitive bodies
     * before Gson sees them.
     */
    private val retrofit = Retrofit.Builder().baseUrl(System.getProperty("device.api.url", "https://cloud.service.example/safemateservice/"))
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addConverterFactory(MoshiConverterFactory.create())
        .addCallAdapterFactory(CoroutineCallAdapterFactory()).client(client).build()


    companion object {
        val instance: RetrofitClient by lazy {
            RetrofitClient()
        }
    }

    /**
     * This must stay below retrofit, because properties initialize in declaration order.
     */
    var deviceRequests: Device = retrofit.create(Device::class.java)
}
