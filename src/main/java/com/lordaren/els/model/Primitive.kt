/*
 * Wraps one string, boolean or numeric value and widens it to a numeric type on request. The typed
 * constructors store the value as given, while the Any constructor checks the type through the is*
 * properties and rejects anything else. The as* methods widen only and never truncate: asDouble
 * takes every numeric kind, asLong only Long, Int or Short, and asInt only Int or Short; any other
 * request throws IllegalStateException.
 */
package com.lordaren.els.model

class Primitive {
    val value: Any

    constructor(s: String) {
        this.value = s
    }

    constructor(l: Long) {
        this.value = l
    }

    constructor(i: Int) {
        this.value = i
    }

    constructor(s: Short) {
        this.value = s
    }

    constructor(b: Boolean) {
        this.value = b
    }

    constructor(d: Double) {
        this.value = d
    }

    constructor(f: Float) {
        this.value = f
    }

    /**
     * Byte, Char and other classes fail the check below, because isIntegral counts only Int, Long
     * and Short.
     */
    constructor(a: Any) {
        // The value has to be assigned before the check, since the is* properties read it.
        this.value = a

        if (!isNumber && !isString && !isBoolean)
            throw IllegalArgumentException("Not a valid primitive class: " + a.javaClass.name)
    }

    override fun toString(): String {
        return value.toString()
    }

    /**
     * A Long beyond 2^53 may lose precision, e.g. 9007199254740993 becomes 9007199254740992.0.
     */
    fun asDouble(): Double {
        when {
            isDouble -> return value as Double
            isLong -> return (value as Long).toDouble()
            isFloat -> return (value as Float).toDouble()
            else -> {
                when {
                    isInt -> return (value as Int).toDouble()
                    isShort -> return (value as Short).toDouble()
                    else -> throw IllegalStateException("Expected number, but found ${value.javaClass.name}")
                }
            }
        }
    }

    /**
     * A Double or Float never converts here, so 3.0 throws.
     */
    fun asLong(): Long {
        when {
            isLong -> return value as Long
            isInt -> return (value as Int).toLong()
            isShort -> return (value as Short).toLong()
            else -> throw IllegalStateException("Expected integral, but found ${value.javaClass.name}")
        }
    }

    /**
     * A Long throws even when it is small, e.g. 5L.
     */
    fun asInt(): Int {
        when {
            isInt -> return value as Int
            isShort -> return (value as Short).toInt()
            else -> throw IllegalStateException("Expected integral, but found ${value.javaClass.name}")
        }
    }

    val isNumber: Boolean
        get() = isDouble || isFloat || isIntegral
    val isString: Boolean
        get() = value is String
    val isLong: Boolean
        get() = value is Long
    val isInt: Boolean
        get() = value is Int
    val isIntegral: Boolean
        get() = isInt || isLong || isShort
    val isShort: Boolean
        get() = value is Short
    val isDouble: Boolean
        get() = value is Double
    val isFloat: Boolean
        get() = value is Float
    val isBoolean: Boolean
        get() = value is Boolean

}
