/*
 * Joins the elements of a collection or array into a string, with a chosen delimiter between them,
 * and builds lists of n repeated or newly created elements. Every join overload passes its work to
 * the lambda-based intercalate.
 */
package com.lordaren.libs

/**
 * A utility functions for collections
 */
object CollectionUtil {

    @JvmStatic
    fun toString(c: Collection<*>): String = "[${intercalate(", ", c)}]"

    @JvmStatic
    fun <T> intercalate(delimiter: String, arr: Array<out T>): String = intercalate(delimiter, arr.toList())

    @JvmStatic
    fun intercalate(delimiter: String, c: Collection<*>): String = intercalate(delimiter, c) { it.toString() }

    @JvmStatic
    fun <T> intercalate(delimiter: String, c: Collection<T>, toString: (T) -> String): String {
        val iterator: Iterator<T> = c.iterator()
        if (!iterator.hasNext()) {
            return ""
        }

        // Starting the builder with the first element lets the loop put the delimiter before each
        // later one. With ", " the elements a, b, c become "a, b, c", with no delimiter at the
        // end.
        val builder = StringBuilder(toString(iterator.next()))
        while (iterator.hasNext()) {
            builder.append(delimiter)
            builder.append(toString(iterator.next()))
        }
        return builder.toString()
    }

    @JvmStatic
    fun <T> replicate(n: Int, elem: T) = List(n) { elem }

    /**
     * The other overload puts one value in every slot, but this one calls creator once per slot,
     * so the n elements can be separate objects.
     */
    @JvmStatic
    fun <T> replicate(n: Int, creator: () -> T) = List(n) { creator.invoke() }
}
