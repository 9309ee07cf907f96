/*
 * The three outcomes safeResult sorts a response into before safeCall maps them.
 */
package solutions.safemate.safematetracker.networkLayer

sealed class Result<out T : Any>{
    data class Success<out T: Any>(val data: T): Result<T>()
    data class ClientError(val exception: Exception): Result<Nothing>()
    data class ServerError(val exception: Exception): Result<Nothing>()

}
