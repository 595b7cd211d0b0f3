/*
 * Describes one zip entry by name, start and end offsets, entry number and a same flag, and
 * converts lists of these records to and from text. toString writes the five fields, each followed
 * by the ^v^ separator. parseToZipEntryRecord splits a run of such strings back into records, five
 * fields at a time. Records are ordered by entry number.
 */
package com.evnelia.market.iu.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ZipEntryRecord implements Serializable, Comparable<ZipEntryRecord> {
    private static final long serialVersionUID = -2884309009900925451L;
    /**
     * SPLIT_CHAR is written literally, and REG_SPLIT_CHAR is its escaped form for String.split,
     * because ^ is a regex anchor.
     */
    private static final String SPLIT_CHAR      = "^v^";
    private static final String REG_SPLIT_CHAR  = "\\^v\\^";
    
    private String fileName;
    private int    fileEndOffset;
    private int    fileOffset;
    private int    zipEntryNo;
    private boolean same;
    
    public boolean isSame() {
        return same;
    }
    public void setSame(boolean same) {
        this.same = same;
    }
    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public int getFileOffset() {
        return fileOffset;
    }
    public void setFileOffset(int fileOffset) {
        this.fileOffset = fileOffset;
    }
    public int getFileEndOffset() {
        return fileEndOffset;
    }
    public void setFileEndOffset(int fileEndOffset) {
        this.fileEndOffset = fileEndOffset;
    }
    
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The field order here is name, start offset, entry number, end offset, same, and parsing
        // must read them in that order. For example, "a.txt" at 10..40, entry 2, same true gives
        // "a.txt^v^10^v^2^v^40^v^0^v^".
        sb.append(fileName).append(SPLIT_CHAR)
          .append(fileOffset).append(SPLIT_CHAR)
          .append(zipEntryNo).append(SPLIT_CHAR)
          .append(fileEndOffset).append(SPLIT_CHAR)
          .append(sameValue(same)).append(SPLIT_CHAR)
        ;
        return sb.toString();
    }
    
    private static int sameValue(boolean bo) {
        // The flag is stored inverted: true is written as 0 and false as 1, and the string
        // overload reads 0 back as true.
        return bo ? 0 : 1;
    }
    private static boolean sameValue(String result) {
        return getInt(result) == 0;
    }
    /**
     * 把格式化的字串解析成对象
     */
    public static List<ZipEntryRecord> parseToZipEntryRecord(String result) {
        
        // split drops trailing empty strings, so the separator after the last field adds no extra
        // element.
        String[] infos = result.split(REG_SPLIT_CHAR);
        // A field count that is not a multiple of five returns null instead of a partial list; an
        // empty input splits to one element and also returns null. A non-numeric offset or number
        // makes getInt throw NumberFormatException.
        if ((infos.length % 5) != 0) {
            return null;
        }
        List<ZipEntryRecord> records = new ArrayList<ZipEntryRecord>(infos.length / 5);
        ZipEntryRecord record = null;
        for (int i = 0, j = infos.length; i < j;) {
            record = new ZipEntryRecord();
            int k = 0;
            record.setFileName(infos[i + k++]);
            record.setFileOffset(getInt(infos[i + k++]));
            record.setZipEntryNo(getInt(infos[i + k++]));
            record.setFileEndOffset(getInt(infos[i + k++]));
            record.setSame(sameValue(infos[i + k++]));
            records.add(record);
            i = i + k;
        }
        return records;
    }
    private static int getInt(String s) {
        return Integer.valueOf(s).intValue();
    }
    
    public int compareTo(ZipEntryRecord o) {
        // A null argument sorts before this record; otherwise records order by ascending entry
        // number.
        return (o == null ? 1 : this.zipEntryNo - o.zipEntryNo);
    }
    public int getZipEntryNo() {
        return zipEntryNo;
    }
    public void setZipEntryNo(int zipEntryNo) {
        this.zipEntryNo = zipEntryNo;
    }
}
