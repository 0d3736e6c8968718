package talvator.belsaren

/**
 * Unwraps a [MonkeyCValue] tree into plain values, lists and maps.
 */
object ValueUnwrapper {

    const val MAX_UINT16 = 65535

    /**
     * Type codes not listed fall through to null, the same result as code 0.
     */
    fun unwrap(`object`: MonkeyCValue<*>): Any? = when (`object`.type.toInt()) {
        0 -> null
        1, 14, 2, 15, 3, 9, 19 -> `object`.value

        5 -> (`object` as MonkeyCArray).value.map { unwrap(it!!) }

        11 -> {
            val map = (`object` as MapValue).value
            val result = HashMap<Any?, Any?>()
            for (key in map.keys) {
                // Keys and values are unwrapped recursively; a null key or value throws.
                result[unwrap(key!!)] = unwrap(map[key]!!)
            }
            result
        }

        20 -> ArrayList((`object` as ArrayValue).value)
        else -> null
    }
}
