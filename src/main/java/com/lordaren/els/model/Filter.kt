/*
 * Collects conditions on named properties and on distance from points, built up by chained calls
 * that each change and return the same instance. Equality conditions are kept apart and exposed
 * only as a key-sorted, cached copy. pass() checks a coordinate and its property map against the
 * set, range and distance conditions. Any call that changes eqFilters must clear cachedEqFilters
 * so that the next getSortedEqFilters() rebuilds the copy.
 */
package com.lordaren.els.model

import com.lordaren.els.model.spec.IFilter
import com.lordaren.els.model.util.LocationUtil
import java.util.SortedMap
import java.util.TreeMap

open class Filter : IFilter {

    /**
     * Sorted snapshot of eqFilters, where null means it must be rebuilt; it is marked transient,
     * so Java serialization skips it.
     */
    @Transient
    private var cachedEqFilters: SortedMap<String, Primitive>? = null

    /**
     * Each map keeps one condition per key, so setting the same key again replaces the earlier
     * bound or list instead of combining them.
     */
    protected val eqFilters: MutableMap<String, Primitive> = LinkedHashMap()
    protected val inFilters: MutableMap<String, Collection<Any>> = LinkedHashMap()
    protected val gFilters: MutableMap<String, Double> = LinkedHashMap()
    protected val lFilters: MutableMap<String, Double> = LinkedHashMap()
    protected val geFilters: MutableMap<String, Double> = LinkedHashMap()
    protected val leFilters: MutableMap<String, Double> = LinkedHashMap()
    /**
     * Distance conditions accumulate instead of replacing each other, and pass() requires all of
     * them to hold.
     */
    protected val locFilter: MutableList<LocFilter> = ArrayList()

    /**
     * Mutates and returns this rather than a new filter, and later keys overwrite earlier ones.
     */
    override fun and(filter: IFilter): IFilter {
        // Only another Filter can be merged, because its protected maps are read directly; any
        // other IFilter type throws.
        when (filter) {
            is Filter -> {
                filter.eqFilters.forEach { (key, value) -> eqFilters[key] = value  }
                cachedEqFilters = null
                filter.inFilters.forEach { (key, value) -> inFilters[key] = value  }
                filter.gFilters.forEach { (key, value) -> gFilters[key] = value  }
                filter.lFilters.forEach { (key, value) -> lFilters[key] = value  }
                filter.geFilters.forEach { (key, value) -> geFilters[key] = value  }
                filter.leFilters.forEach { (key, value) -> leFilters[key] = value  }
                // Location conditions are appended, so merging the same filter twice duplicates
                // them.
                locFilter.addAll(filter.locFilter)
            }
            else -> throw IllegalArgumentException("Unhandled filter type")
        }

        return this
    }

    override fun filterIn(key: String, vararg values: String): Filter {
        // An empty values list means no property can ever match this key in pass().
        inFilters[key] = values.asList()
        return this
    }

    override fun filterEq(key: String, value: String): Filter {
        eqFilters[key] = Primitive(value)
        cachedEqFilters = null
        return this
    }

    override fun filterIn(key: String, vararg values: Long): Filter {
        val list:MutableList<Any> = mutableListOf()
        // The Longs are boxed into a list of Any so that pass() can compare them with integral
        // properties unboxed through asLong().
        values.forEach { list.add(it) }
        inFilters[key] = list
        return this
    }

    override fun filterEq(key: String, value: Long): Filter {
        eqFilters[key] = Primitive(value)
        cachedEqFilters = null
        return this
    }

    override fun filterEq(key: String, value: Boolean): Filter {
        eqFilters[key] = Primitive(value)
        cachedEqFilters = null
        return this
    }

    override fun filterGreaterThan(key: String, value: Long): Filter {
        // Long bounds are stored as Double, so pass() compares every range condition through
        // asDouble().
        gFilters[key] = value.toDouble()
        return this
    }

    override fun filterLessThan(key: String, value: Long): Filter {
        lFilters[key] = value.toDouble()
        return this
    }

    override fun filterGreaterThan(key: String, value: Double): Filter {
        gFilters[key] = value
        return this
    }
    override fun filterLessThan(key: String, value: Double): Filter {
        lFilters[key] = value
        return this
    }

    override fun filterGreaterThanOrEq(key: String, value: Long): Filter {
        geFilters[key] = value.toDouble()
        return this
    }

    override fun filterLessThanOrEq(key: String, value: Long): Filter {
        leFilters[key] = value.toDouble()
        return this
    }

    override fun filterGreaterThanOrEq(key: String, value: Double): Filter {
        geFilters[key] = value
        return this
    }
    override fun filterLessThanOrEq(key: String, value: Double): Filter {
        leFilters[key] = value
        return this
    }

    override fun filterCloserThan(distanceMeters: Double, currentLocation: Location): Filter {
        return filterCloserThan(distanceMeters, currentLocation.lat, currentLocation.lng)
    }

    override fun filterFurtherThan(distanceMeters: Double, currentLocation: Location): Filter {
        return filterFurtherThan(distanceMeters, currentLocation.lat, currentLocation.lng)
    }

    override fun filterCloserThan(distanceMeters: Double, lat: Double, lng: Double): Filter {
        locFilter.add(LocFilter(lat, lng, distanceMeters, true))
        return this
    }

    override fun filterFurtherThan(distanceMeters: Double, lat: Double, lng: Double): Filter {
        locFilter.add(LocFilter(lat, lng, distanceMeters, false))
        return this
    }

    /**
     * Apply against a pseudo-location-struct representation
     */
    fun pass(lat: Double, lng: Double, properties: Map<String, Primitive>): Boolean {
        inFilters.forEach {
            val inFilter = it.value
            // If a key named in a set or range condition is missing from the map, the whole filter
            // fails.
            val value = properties[it.key] ?: return false // No property to compare

            val unboxedProperty = when {
                // Unbox property values
                value.isIntegral -> value.asLong()
                else -> value.value
            }

            // Example: with filterIn("size", 1, 2), an integral property of 2 unboxes to 2L and
            // passes, while 3 fails.
            if (!inFilter.contains(unboxedProperty)) return false
        }

        gFilters.forEach {
            val gFilter = it.value
            val value = properties[it.key]?.asDouble() ?: return false // No property to compare

            // Strict bound: with a bound of 5.0, a value of 5.0 fails and 5.1 passes.
            if (value <= gFilter) return false
        }

        lFilters.forEach {
            val lFilter = it.value
            val value = properties[it.key]?.asDouble() ?: return false // No property to compare

            if (value >= lFilter) return false
        }

        // Inclusive bounds: a value equal to the bound passes.
        geFilters.forEach {
            val value = properties[it.key]?.asDouble() ?: return false // No property to compare

            if (value < it.value) return false
        }

        leFilters.forEach {
            val value = properties[it.key]?.asDouble() ?: return false // No property to compare

            if (value > it.value) return false
        }

        // Check distance filters
        locFilter.forEach {
            // The closerThan result must equal the closer flag, so a closer=false condition passes
            // only points for which closerThan returns false.
            if (it.closer != LocationUtil.closerThan(lat, lng, it.lat, it.lng, it.distanceMeters)) return false
        }

        // eqFilters are not checked here. Reaching this line means every set, range and distance
        // condition held, so an empty filter passes anything.
        return true
    }


    fun getSortedEqFilters(): SortedMap<String, Primitive> {
        cachedEqFilters?.let {
            return it
        }
        // TreeMap orders the keys by natural String order, so the result does not depend on the
        // order in which keys were inserted.
        val result = TreeMap(eqFilters)
        cachedEqFilters = result
        return result
    }
}
