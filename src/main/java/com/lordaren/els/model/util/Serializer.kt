/*
 * Converts maps of string keys to Primitive values into flat JSON text and back. toJson writes the
 * text by hand, entry by entry: addEntry quotes keys and string values, and sanitize rejects
 * strings that would need escaping. fromJson parses the text through the shared Gson instance and
 * rebuilds each value as a Primitive in a key-sorted TreeMap, with fromGsonNumber turning whole
 * numbers into Long.
 */
package com.lordaren.els.model.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lordaren.els.model.Primitive
import java.util.TreeMap

class Serializer {

    companion object {
        @JvmStatic
        val gson: Gson = Gson()

        /*-------------------------------------------------------------------*\
        |                                                                     |
        |  JSON <-> Primitive.                                                |
        |                                                                     |
        \*-------------------------------------------------------------------*/

        /** Adds a map entry, to a string builder, as json */
        @JvmStatic
        private fun addEntry(sb: StringBuilder, entry: Map.Entry<String, Primitive>) {
            // A rejected value or key throws out of toJson, so the partly built text is never
            // returned.
            val value = sanitize(entry.value.value)

            sb.run {
                append('"')
                append(sanitize(entry.key))
                append("\":")
                // Only an exact String is wrapped in quotes; any other value is written in its
                // toString form, for example 3 as 3 and true as true.
                if (value.javaClass == String::class.java) {
                    append('"')
                    append(value)
                    append('"')
                } else {
                    append(value)
                }
            }
        }

        /** Rejects strings containing '"' or '\'. Otherwise returns the value unchanged */
        @JvmStatic
        private fun sanitize(o: Any): Any {
            // addEntry writes strings without escaping, so a quote or backslash would end or
            // corrupt the JSON string.
            if (o.javaClass == String::class.java) {
                val s = o as String
                if (s.contains("\"") || s.contains("\\")) {
                    throw IllegalArgumentException("Invalid character in string: $s, " +
                            "must not contain '\\' or '\"'")
                }
            }
            return o
        }

        /**
         * Inspect the type of each primitive and format json accordingly.
         * Only primitive values are accepted!
         */
        @JvmStatic
        fun toJson(map: Map<String, Primitive>): String {
            val it = map.entries.iterator()
            // An empty map gives {}. Otherwise the first entry is written with no leading comma
            // and each later entry with a comma before it, for example {"a":1,"b":"x"}.
            if (!it.hasNext()) return "{}"

            val sb = StringBuilder("{")
            addEntry(sb, it.next())
            while (it.hasNext()) {
                sb.append(',')
                addEntry(sb, it.next())
            }

            return sb.append("}").toString()
        }

        /** A number as Gson reads it: a whole, finite value becomes a Long, any other stays a Double. */
        @JvmStatic
        fun fromGsonNumber(doubleValue: Double): Primitive {
            // For example, 3.0 equals its floor and is finite, so it becomes 3L. 2.5 stays 2.5.
            // Infinity equals its floor but fails isFinite, so it stays a Double.
            val finalValue: Any = if (doubleValue == Math.floor(doubleValue) && doubleValue.isFinite()) doubleValue.toLong()
            else doubleValue
            return Primitive(finalValue)
        }

        /** Deserialize json to Java values. */
        @JvmStatic
        fun fromJson(json: String): TreeMap<String, Primitive> {
            // The anonymous TypeToken subclass keeps the generic Map<String, Any> type, so Gson
            // builds a map of plain values.
            val gsonMap: Map<String, Any> = gson.fromJson(json, object : TypeToken<Map<String, Any>>() {}.type)
            val map = TreeMap<String, Primitive>()
            gsonMap.entries.forEach { entry ->
                val key = entry.key
                val value = entry.value

                // Matching is on the exact boxed class, so each accepted number type is stored as
                // a Primitive of that same type.
                when (value.javaClass) {
                    String::class.java -> map[key] = Primitive(value as String)

                    /**
                     * Gson reads every number as Double; whole finite values are stored as Long.
                     */
                    Double::class.javaObjectType -> map[key] = fromGsonNumber(value as Double)
                    Long::class.javaObjectType -> map[key] = Primitive(value as Long)
                    Int::class.javaObjectType -> map[key] = Primitive(value as Int)
                    Short::class.javaObjectType -> map[key] = Primitive(value as Short)
                    Float::class.javaObjectType -> map[key] = Primitive(value as Float)
                    else -> {
                        // Any other value, such as a nested JSON object or array, throws here, so
                        // only flat maps of primitives are accepted.
                        if (value !is Boolean) throw RuntimeException("Not a primitive value: $value, class = ${value.javaClass}")
                        map[key] = Primitive(value)
                    }
                }
            }
            return map
        }
    }
}
