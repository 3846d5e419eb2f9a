/*
 * Holds one index segment's bounds, step, depth, source and offsets in final fields, set once by
 * the constructor without checks.
 */
package app.index;

import model.Source;

public final class IndexSegment {
    public final int base;
    public final int size;
    public final int first;
    public final int last;
    public final int step;
    public final int depth;
    public final Source source;
    public final int[] offsets;

    public IndexSegment(int base, int size, int[] offsets, int first, int last, int step, int depth, Source source) {
        this.base = base;
        // The array reference is kept as passed, not copied, so the caller and the segment share
        // it.
        this.offsets = offsets;
        this.size = size;
        this.first = first;
        this.last = last;
        this.step = step;
        this.depth = depth;
        this.source = source;
    }
}
