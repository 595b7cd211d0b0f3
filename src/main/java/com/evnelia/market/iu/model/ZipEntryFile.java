/*
 * Serializable description of a named zip entry's position, given as three long offsets: where its
 * header starts, where its header ends and where its value ends. Instances are ordered by header
 * start offset, so sorting a list puts entries in ascending header start order.
 */
package com.evnelia.market.iu.model;

import java.io.Serializable;

public class ZipEntryFile implements Serializable, Comparable<ZipEntryFile> {
    private static final long serialVersionUID = -3117001008405806995L;
    private String name;
    
    private long  headStartOffset;
    private long  headEndOffset;
    private long  valueEndOffset;
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public long getValueEndOffset() {
        return valueEndOffset;
    }
    public void setValueEndOffset(long valueEndOffset) {
        this.valueEndOffset = valueEndOffset;
    }
    public long getHeadStartOffset() {
        return headStartOffset;
    }
    public void setHeadStartOffset(long headStartOffset) {
        this.headStartOffset = headStartOffset;
    }
    public long getHeadEndOffset() {
        return headEndOffset;
    }
    public void setHeadEndOffset(long headEndOffset) {
        this.headEndOffset = headEndOffset;
    }
    @Override
    public String toString() {
        return "ZipEntryFile [name=" + name + ", headStartOffset="
                + headStartOffset + ", headEndOffset=" + headEndOffset
                + ", valueEndOffset=" + valueEndOffset + "]";
    }
    public int compareTo(ZipEntryFile o) {
        // Only the sign of the long difference is returned, which avoids casting it to int; a
        // difference of 2^32 would cast to 0 and wrongly report equality.
        long ret = this.getHeadStartOffset() - o.getHeadStartOffset();
        return ret > 0 ? 1 : ( ret == 0 ? 0 : -1 );
    }
}
