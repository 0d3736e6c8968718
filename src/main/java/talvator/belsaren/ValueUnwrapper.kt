/*
 * Converts a typed value tree into plain Kotlin values, choosing a branch by the numeric type
 * code.
 */
package talvator.belsaren

/**
 * Unwraps a [MonkeyCValue] tree into plain values, lists and maps.
 */
object ValueUnwrapper {

    const val MAX_UINT16 = 65535

    fun unwrap(value: MonkeyCValue<*>): Any? = when (value.type.toInt()) {
        0 -> null
        1, 14, 2, 15, 3, 9, 19 -> value.value

        // Array elements and map keys and values are unwrapped recursively.
        5 -> (value as MonkeyCArray).value.map { unwrap(it!!) }

        11 -> {
            val map = (value as MapValue).value
            val result = HashMap<Any?, Any?>()
            for (key in map.keys) {
                result[unwrap(key!!)] = unwrap(map[key]!!)
            }
            result
        }

        // Code 20 is copied into a new list without unwrapping its elements.
        20 -> ArrayList((value as ArrayValue).value)
        else -> null
    }
}
