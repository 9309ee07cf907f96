/*
 * Holds either an error (Left) or a value (Right). The extension functions below transform only
 * the Right side and pass a Left through unchanged, so a chain of calls stops at the first error.
 */
package com.lordaren.els.model

sealed class Either<out E, out V> {

    data class Left<out E>(val left: E) : Either<E, Nothing>()
    data class Right<out V>(val right: V) : Either<Nothing, V>()

    val isRight get() = this is Right
    val isLeft get() = this is Left

}

fun <E, V, V2> Either<E, V>.map(f: (V) -> V2): Either<E, V2> = when (this) {
    is Either.Left -> this
    is Either.Right -> Either.Right(f(this.right))
}

/**
 * Applies a wrapped function to a wrapped argument; when both are Left, the receiver's error is
 * returned rather than the argument's.
 */
fun <E, V, V2> Either<E, (V) -> V2>.apply(f: Either<E, V>): Either<E, V2> = when(this) {
    is Either.Left -> this
    is Either.Right -> when (f) {
        is Either.Left -> f
        is Either.Right -> Either.Right(this.right(f.right))
    }
}

fun <E,V, A> Either<E,V>.fold(e: (E) -> A, v: (V) -> A): A = when (this) {
    is Either.Left -> e(this.left)
    is Either.Right -> v(this.right)
}

fun <E,V,V2> Either<E,V>.flatMap(f: (V) -> Either<E,V2>): Either<E,V2> = when (this) {
    is Either.Left -> this
    is Either.Right -> f(this.right)

}

fun <E,E2,V> Either<E,V>.mapError(f: (E) -> E2): Either<E2,V> = when (this) {
    is Either.Left -> Either.Left(f(this.left))
    is Either.Right -> this
}
