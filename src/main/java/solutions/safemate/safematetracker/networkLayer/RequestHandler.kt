/*
 * Runs a suspending Retrofit call and handles its outcome in two stages. safeResult sorts the
 * response or thrown exception into a Result. safeCall then maps that Result to Either: success
 * becomes Right, a 4xx client error becomes Left with a message, and a server error or failure is
 * logged and returned as null.
 */
package solutions.safemate.safematetracker.networkLayer

import android.util.Log
import retrofit2.Response
import solutions.safemate.safematetracker.networkLayer.Either.Left
import solutions.safemate.safematetracker.networkLayer.Either.Right

open class RequestHandler {

    suspend fun <T: Any> safeCall(
            call: suspend () -> Response<T>,
            errorMessage: String
    ): Either<String, T>? {
        return when(val result = safeResult(call)){
            is Result.Success -> Right(result.data)
            is Result.ClientError -> {
                //Log exception in case it is an error
                Log.e(javaClass.simpleName, "$errorMessage: Exception: ${result.exception.message}")
                // ClientError always carries a message here, for example "x Status Code: 404" (or
                // "null Status Code: 404" with no error body).
                Left(result.exception.message!!)
            }
            is Result.ServerError -> {
                Log.e(javaClass.simpleName, "$errorMessage: Exception: ${result.exception}")
                // Returning null rather than Left lets callers tell server or network failures
                // apart from client errors.
                null
            }
        }
    }

    private suspend fun <T: Any> safeResult(
            call: suspend () -> Response<T>
    ): Result<T> {
        try {
            val response: Response<T> = call()
                // Codes outside 200–299 and 400–499 (1xx, 3xx, 5xx) all fall through to
                // ServerError.
                when(response.code()){
                    // Request successful - Code between 200-299
                    in 200..299 -> return Result.Success(response.body()!!)
                    // Request Failed - Client Error. Show error to user
                    in 400..499 -> return Result.ClientError(Exception("${response.errorBody()?.string()} Status Code: ${response.code()}"))
                    // Request Failed - Server Error. Show generic error message
                    else -> return Result.ServerError(Exception("Server error"))
                }
            }
        catch (e: Exception) {
            // This also catches the exception thrown when a 2xx response has no body. The original
            // exception is dropped.
            return Result.ServerError(Exception("Failed to make request"))
        }
    }
}
