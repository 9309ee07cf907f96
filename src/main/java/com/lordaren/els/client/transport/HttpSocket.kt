/*
 * Sends location uploads and trace queries to the server over HTTP with OkHttp, and returns
 * Futures that complete when the asynchronous call answers. Each request method builds a URL on
 * the lazily computed baseUrl, encodes the body or query string as JSON, and enqueues the call on
 * Els.internalHttpClient. The callback is an OkhttpCallbackFuture whose convert turns the response
 * into the returned value. Any non-2xx status goes to readErrorResponse, which reads the server's
 * error JSON into a Result. A failed network call leaves the Future on its default,
 * SERVICE_UNREACHABLE.
 */
package com.lordaren.els.client.transport

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lordaren.els.client.Els
import com.lordaren.els.model.Constant
import com.lordaren.els.model.Either
import com.lordaren.els.model.Filter
import com.lordaren.els.model.LocationWithProps
import com.lordaren.els.model.LocationWithTimestamp
import com.lordaren.els.model.Primitive
import com.lordaren.els.model.Result
import com.lordaren.els.model.SuccessCriteria
import com.lordaren.els.model.message.HttpErrorMessage
import com.lordaren.els.model.util.HttpUtil
import com.lordaren.els.model.util.MessageUtil
import com.lordaren.els.model.util.Serializer
import java.io.IOException
import java.io.InputStreamReader
import java.net.URLEncoder
import java.util.concurrent.Future
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

internal class HttpSocket : SocketFunc {


    override fun batchLocations(serviceName: String, locations: Iterable<LocationWithTimestamp>, successCriteria: SuccessCriteria?, properties: Map<String, Primitive>): Future<Result> {
        // The properties are copied so the caller's map is not changed when the service name and
        // success criteria are added.
        val realProperties = HashMap(properties)
        realProperties.put(Constant.KEY_SERVICE_NAME, Primitive(serviceName))
        if (null != successCriteria) {
            realProperties.put(Constant.KEY_SUCCESS_CRITERIA, Primitive(successCriteria.name))
        }

        val urlBuilder = StringBuilder(baseUrl + "/batch")

        // Each location becomes an object with lat, lng and timestamp, the timestamp taken in
        // seconds.
        val jsonLocations = locations.map {
            val jsonLocation = JsonObject()
            jsonLocation.addProperty("lat", it.lat)
            jsonLocation.addProperty("lng", it.lng)
            jsonLocation.addProperty("timestamp", it.timestampSeconds)
            return@map jsonLocation
        }
        val jsonLocationsStr = Gson().toJson(jsonLocations)
        val jsonPropertiesStr = Serializer.toJson(realProperties)

        // Both parts are serialized first and then stored as string values, so the body is shaped
        // like {"locations":"[{\"lat\":1.0,...}]","properties":"{...}"} and the server must parse
        // each string a second time.
        val wrapper = JsonObject()
        wrapper.addProperty("locations", jsonLocationsStr)
        wrapper.addProperty("properties", jsonPropertiesStr)
        val bodyStr = Gson().toJson(wrapper)

        val requestBody = RequestBody.create(APPLICATION_JSON, bodyStr)
        println("URL = " + urlBuilder)
        val request = Request.Builder()
                .url(urlBuilder.toString())
                .post(requestBody)
                .build()


        // Any 2xx status counts as SUCCESS and the response body is not read; every other status
        // is decoded by readErrorResponse.
        val callback = object : OkhttpCallbackFuture<Result>(Result.SERVICE_UNREACHABLE) {
            @Throws(IOException::class)
            override fun convert(response: Response): Result {
                println("RSPCODE = " + response.code())
                if (200 > response.code() || 299 < response.code()) {
                    return readErrorResponse(response)
                }
                return Result.SUCCESS
            }
        }

        // enqueue returns at once; the callback is also the returned Future, so the caller's get
        // blocks until OkHttp delivers a response or a failure.
        Els.internalHttpClient.newCall(request).enqueue(callback)


        return callback
    }

    override fun uploadLocation(
            serviceName: String,
            lat: Double,
            lng: Double,
            timestamp: Long?,
            ttlSeconds: Long?,
            successCriteria: SuccessCriteria?,
            properties: Map<String, Primitive>): Future<Result> {

        // lat and lng go into the query as Double text, for example 52.5 becomes lat=52.5; service
        // name, TTL and success criteria travel in the JSON body.
        val urlBuilder = StringBuilder(baseUrl + "/location" + "?lat=$lat&lng=$lng")
        if (null != timestamp) {
            urlBuilder.append("&unix_time=" + timestamp)
        }

        val jsonProperties = MessageUtil.defaultArgsProperties(serviceName, ttlSeconds, successCriteria, properties)

        val bodyStr = Serializer.toJson(jsonProperties)
        val requestBody = RequestBody.create(APPLICATION_JSON, bodyStr)
        println("URL = " + urlBuilder)
        println("BODY = " + bodyStr)
        val request = Request.Builder()
                .url(urlBuilder.toString())
                .post(requestBody)
                .build()


        val callback = object : OkhttpCallbackFuture<Result>(Result.SERVICE_UNREACHABLE) {
            @Throws(IOException::class)
            override fun convert(response: Response): Result {
                println("RSPCODE = " + response.code())
                if (200 > response.code() || 299 < response.code()) {
                    return readErrorResponse(response)
                }
                return Result.SUCCESS
            }
        }

        Els.internalHttpClient.newCall(request).enqueue(callback)


        return callback
    }

    /**
     * Queries a trace bounded by Unix seconds; omitting unixTimeSecTo leaves the end of the range
     * to the server.
     */
    fun getTrace(service: String, filter: Filter, maxPoints: Int?, maxPointsEarliest: Int?, unixTimeSecFrom: Long, unixTimeSecTo: Long?): Future<Either<Result, List<LocationWithProps>>> {

        // Holds only the query string, without the leading '?', which the private getTrace adds.
        val urlBuilder = StringBuilder("service=" + encodeQueryValue(service) + "&unix_from=" + unixTimeSecFrom)
        if (null != unixTimeSecTo) {
            urlBuilder.append("&unix_to=" + unixTimeSecTo)
        }

        return getTrace(urlBuilder, filter, maxPoints, maxPointsEarliest)
    }

    /**
     * Same query as the Unix-time overload, but bounded by ISO-8601 strings; these are
     * URL-encoded, since an unencoded '+' in a time-zone offset would be read back as a space.
     */
    fun getTrace(service: String, filter: Filter, maxPoints: Int?, maxPointsEarliest: Int?, iso8601From: String, iso8601To: String?): Future<Either<Result, List<LocationWithProps>>> {

        val urlBuilder = StringBuilder("service=" + encodeQueryValue(service) + "&iso8601_from=" + encodeQueryValue(iso8601From))
        if (null != iso8601To) {
            urlBuilder.append("&iso8601_to=" + encodeQueryValue(iso8601To))
        }

        return getTrace(urlBuilder, filter, maxPoints, maxPointsEarliest)
    }

    /**
     * Appends the optional point limits and the filter, serialized to JSON and URL-encoded, then
     * issues a GET to /trace.
     */
    private fun getTrace(queryParams: StringBuilder, filter: Filter, maxPoints: Int?, maxPointsEarliest: Int?): Future<Either<Result, List<LocationWithProps>>> {

        if (null != maxPoints) {
            queryParams.append("&maxPoints=" + maxPoints)
        }

        if (null != maxPointsEarliest) {
            queryParams.append("&maxPointsEarliest=" + maxPointsEarliest)
        }

        queryParams.append("&filter_json=" + encodeQueryValue(Gson().toJson(filter)))

        val url = baseUrl + "/trace?" + queryParams.toString()
        println(url)
        val request = Request.Builder()
                .url(url)
                .build()

        // With no response at all, get yields Left(SERVICE_UNREACHABLE).
        val callback = object : OkhttpCallbackFuture<Either<Result, List<LocationWithProps>>>(Either.Left(Result.SERVICE_UNREACHABLE)) {

            @Throws(IOException::class)
            override fun convert(response: Response): Either<Result, List<LocationWithProps>> {
                if (200 > response.code() || 299 < response.code()) {
                    return Either.Left(readErrorResponse(response))
                }

                // A response with no body gives Left(INTERNAL_SERVER_ERROR).
                val stream = response.body()?.byteStream()
                stream?.let {
                    // Each parsed location is rebuilt, and every property flagged isDouble is
                    // passed through Serializer.fromGsonNumber with its value cast to Double; all
                    // other properties are kept as they are.
                    val result = Serializer.gson.fromJson<List<LocationWithProps>>(InputStreamReader(stream), object : TypeToken<List<LocationWithProps>>() {}.type)
                        .map { LocationWithProps(it.lat, it.lng, it.timestampSeconds, it.properties.mapValues { (_, p) -> if (p.isDouble) Serializer.fromGsonNumber(p.value as Double) else p }) }

                    return Either.Right(result)
                }
                return Either.Left(Result.INTERNAL_SERVER_ERROR)
            }
        }

        Els.internalHttpClient.newCall(request).enqueue(callback)

        return callback
    }

    private fun encodeQueryValue(value: String): String {
        // Uses form encoding, so a space becomes '+' and '&' or '=' inside a value cannot split
        // the query.
        return URLEncoder.encode(value, "UTF-8")
    }

    companion object {

        @JvmField
        val APPLICATION_JSON = MediaType.parse("application/json; charset=utf-8")


        @JvmStatic
        val baseUrl: String by lazy {
            val els = Els.elsConfig ?: throw IllegalStateException("ElsConfig not set, please call Els.setConfig()")
            val httpPath = if ("" == els.httpPath) els.httpPath else "/" + els.httpPath
            "http://" + els.url + ":" + els.wsPort + httpPath
        }

        @Throws(IOException::class)
        @JvmStatic
        fun readErrorResponse(response: Response): Result {
            // Only for non-2xx responses; every caller here checks the status before calling.
            if (200 <= response.code() && 299 >= response.code()) {
                throw IllegalArgumentException("Method should only be used on error responses: httpCode = " + response.code())
            }

            val stream = response.body()?.byteStream()
            var result: Result
            if (null != stream) {
                val jsonResponse = HttpUtil.convertStreamToString(InputStreamReader(stream))
                try {
                    val msg = Serializer.gson.fromJson(jsonResponse, HttpErrorMessage::class.java)

                    result = msg.result
                    result.message = msg.msg
                } catch (e: Exception) {
                    System.err.println("'ErrorResponse not valid json: $jsonResponse")
                    result = Result.INTERNAL_SERVER_ERROR
                }
            } else {
                result = Result.INTERNAL_SERVER_ERROR
            }
            return result
        }

    }

}
