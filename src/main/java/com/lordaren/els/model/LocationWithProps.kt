/*
 * Adds a read-only map of named Primitive properties to a timestamped location. Typed getters read
 * each Primitive's value, and some of them narrow it to the requested type.
 */
package com.lordaren.els.model

class LocationWithProps(lat: Double, lng: Double, timestamp: Long, internal val properties: Map<String, Primitive>) : LocationWithTimestamp(lat, lng, timestamp) {


    fun hasProperty(key: String): Boolean {
        return getProperty(key) != null
    }

    fun getProperty(key: String): Primitive? {
        return properties.get(key)
    }

    fun getPropertyString(key: String): String? {
        // The cast throws ClassCastException if the stored value has another type. It returns null
        // only when the key is absent or its value is null.
        return properties.get(key)?.value as String?
    }
    fun getPropertyLong(key: String): Long? {
        return properties.get(key)?.value as Long?
    }
    fun getPropertyInt(key: String): Int? {
        val v = properties.get(key)?.value ?: return null

        // A Long value is narrowed by dropping its high bits, so 4294967297L becomes 1.
        return when (v) {
            is Int -> v
            is Long -> v.toInt()
            else -> {
                throw IllegalStateException("Expected integer but found: " + v::class.java.name)
            }
        }
    }
    fun getPropertyShort(key: String): Short? {
        val v = properties.get(key)?.value ?: return null

        // Example: a Long of 70000 goes through toInt() and then toShort(), giving 4464.
        return when (v) {
            is Short -> v
            is Int -> v.toShort()
            is Long -> v.toInt().toShort()
            else -> {
                throw IllegalStateException("Expected short but found: " + v::class.java.name)
            }
        }
    }
    fun getPropertyBool(key: String): Boolean? {
        return properties.get(key)?.value as Boolean?
    }

    fun getPropertyDouble(key: String): Double? {
        return properties.get(key)?.value as Double?
    }

    fun getPropertyFloat(key: String): Float? {
        val v = properties.get(key)?.value ?: return null
        // Only Float and Double values convert; an integral value throws here instead of being
        // widened.
        return when (v) {
            is Float -> v
            is Double -> v.toFloat()
            else -> {
                throw IllegalStateException("Expected float but found: " + v::class.java.name)
            }
        }
    }

    /**
     * Iterates the backing map directly, in that map's own order.
     */
    fun getProperties(): Iterator<Map.Entry<String, Primitive>> {
        return properties.entries.iterator()
    }
}
