/*
 * Pairs a skip size with a list of ZipEntryRecord entries, set through the constructor or the
 * setters.
 */
package com.evnelia.market.iu.model;

import java.util.List;

public class PatchFile {
    private int valueSkipSize           = 0;
    private List<ZipEntryRecord> records = null;
    
    public PatchFile(int valueSkipSize, List<ZipEntryRecord> records) {
        this.valueSkipSize = valueSkipSize;
        this.records = records;
    }
    public int getValueSkipSize() {
        return valueSkipSize;
    }
    public void setValueSkipSize(int valueSkipSize) {
        this.valueSkipSize = valueSkipSize;
    }
    public List<ZipEntryRecord> getRecords() {
        return records;
    }
    public void setRecords(List<ZipEntryRecord> records) {
        this.records = records;
    }
    @Override
    public String toString() {
        // The records are printed through ZipEntryRecord.toString, so each entry appears in its
        // ^v^-separated form.
        return "PatchFile [valueSkipSize=" + valueSkipSize + ", records=" + records + "]";
    }
}
