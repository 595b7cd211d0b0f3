/*
 * Sortable record of one zip entry; length stays 0 until setLength supplies it.
 */
package com.evnelia.market.iu.model;

/**
 * One entry of a zip central directory: its name, the offset of its local header and the length
 * up to the next entry. Ordered by offset.
 */
public class ZipHead implements Comparable<ZipHead> {
    private String name;
    private long offset;
    private long length;

    public ZipHead(String name, long offset) {
        this.name = name;
        this.offset = offset;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    @Override
    public int compareTo(ZipHead o) {
        // The long difference is reduced to its sign rather than cast to int, which could flip for
        // offsets more than 2^31 apart.
        long ret = this.offset - o.offset;
        return ret > 0 ? 1 : (ret == 0 ? 0 : -1);
    }
}
