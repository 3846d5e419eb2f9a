/*
 * Tests ArraySearch's binary searches over a sorted prefix of an array, their rejection of a null
 * array, and that IndexSegment keeps the caller's offsets array by reference. Results follow the
 * usual rule: the index on a hit, the bitwise complement of the insertion point on a miss.
 */
package app

import app.index.IndexSegment
import app.search.ArraySearch
import model.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class IndexAndSearchTest {
    @Test
    fun binarySearchFindsHitsAndInsertionPoints() {
        val ints = intArrayOf(1, 3, 5, 7, 99)
        // The int search takes (size, key, array); 5 is found at index 2.
        assertEquals(2, ArraySearch.binarySearchInt(4, 5, ints))
        // 0 sorts before 1, so the insertion point is 0 and the result is 0.inv(), that is -1.
        assertEquals(0.inv(), ArraySearch.binarySearchInt(4, 0, ints))
        // 4 falls between 3 and 5, insertion point 2.
        assertEquals(2.inv(), ArraySearch.binarySearchInt(4, 4, ints))
        // only the first `size` entries are searched: 99 lies past the prefix
        assertEquals(4.inv(), ArraySearch.binarySearchInt(4, 99, ints))
        // An empty range always misses at insertion point 0, giving -1.
        assertEquals(-1, ArraySearch.binarySearchInt(0, 5, ArraySearch.EMPTY_INTS))
        val longs = longArrayOf(10L, 20L, Long.MAX_VALUE)
        // The long search takes its arguments in another order: (array, size, key).
        assertEquals(2, ArraySearch.binarySearchLong(longs, 3, Long.MAX_VALUE))
        assertEquals(1.inv(), ArraySearch.binarySearchLong(longs, 3, 15L))
    }

    @Test
    fun nullArrayIsRejectedByName() {
        val e = assertThrows(NullPointerException::class.java) { ArraySearch.binarySearchInt(1, 1, null) }
        assertTrue(e.message!!.contains("array"))
        assertThrows(NullPointerException::class.java) { ArraySearch.binarySearchLong(null, 1, 1L) }
    }

    @Test
    fun segmentSharesTheCallersOffsets() {
        val offsets = intArrayOf(0, 4, 8)
        val source = object : Source {}
        val segment = IndexSegment(16, 3, offsets, 0, 2, 4, 1, source)
        // The edit made after construction shows through segment.offsets, so the array is held,
        // not copied.
        offsets[1] = 5
        assertEquals(5, segment.offsets[1])
        assertSame(source, segment.source)
        assertEquals(1, ArraySearch.binarySearchInt(segment.size, 5, segment.offsets))
    }
}
