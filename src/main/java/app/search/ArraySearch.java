package app.search;

import util.Checks;

public abstract class ArraySearch {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    // Returns the index of key, or the bitwise complement of its insertion point.
    public static final int binarySearchInt(int size, int key, int[] array) {
        Checks.checkParameterNotNull(array, "array");
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // Unsigned shift keeps the midpoint right even when lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            int pivot = array[mid];
            if (pivot < key) {
                lo = mid + 1;
                continue;
            }
            // Reached only when pivot equals key; with duplicates, any matching index may be
            // returned.
            if (pivot <= key) return mid;
            hi = mid - 1;
        }
        // Always negative on a miss: size 0 gives ~0 = -1, and a key above all 3 entries gives ~3
        // = -4.
        return ~lo;
    }

    // Returns the index of key, or the bitwise complement of its insertion point.
    public static final int binarySearchLong(long[] array, int size, long key) {
        Checks.checkParameterNotNull(array, "array");
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long pivot = array[mid];
            if (pivot < key) {
                lo = mid + 1;
                continue;
            }
            if (pivot <= key) return mid;
            hi = mid - 1;
        }
        return ~lo;
    }
}
