/*
 * Holds exactly one of two values: Left for errors, Right for results.
 */
package solutions.safemate.safematetracker.networkLayer

sealed class Either <out A, out B>{
    data class Left<out A>(val a: A): Either<A, Nothing>()
    data class Right<out B>(val b: B): Either<Nothing, B>()
}
