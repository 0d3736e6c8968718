/*
 * Round-trips values through MonkeyCObjectList: each is wrapped by MonkeyCValue.fromObject,
 * serialized by toBytes, parsed back from the bytes and unwrapped by ValueUnwrapper, and the
 * result must equal what was sent.
 */
package talvator.belsaren

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.UnsupportedEncodingException

class MonkeyCObjectListTest {
    @Test
    fun containerWithNestedStringsAndNumbersComesBackAsSent() {
        val message = listOf("T1", 650, mapOf("elevation" to 4.2, "wind" to listOf("L", 7L)), true)
        val bytes = MonkeyCObjectList().apply { add(MonkeyCValue.fromObject(message, true)) }.toBytes()

        // The whole message was added as one value, so parsing yields a one-element list; the Int
        // 650 and Long 7L must keep their boxed types to compare equal.
        assertEquals(listOf(message), MonkeyCObjectList(bytes, null).map { ValueUnwrapper.unwrap(it) })
        // Cut short, the last value cannot be read.
        assertThrows(UnsupportedEncodingException::class.java) { MonkeyCObjectList(bytes.copyOf(bytes.size - 1), null) }
    }

    @Test
    fun listFollowedByAnotherValueComesBackAsSent() {
        val values = listOf(listOf("T1", 650), "T2")
        val bytes = MonkeyCObjectList().apply { values.forEach { add(MonkeyCValue.fromObject(it, true)) } }.toBytes()

        // The parser must resume after the nested list, so "T2" comes back as a second top-level
        // value.
        assertEquals(values, MonkeyCObjectList(bytes, null).map { ValueUnwrapper.unwrap(it) })
    }
}
