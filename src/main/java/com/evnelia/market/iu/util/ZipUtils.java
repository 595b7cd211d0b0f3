/*
 * Reads an APK's ZIP structure without unpacking it, either to hash each entry's stored bytes or
 * to record where each entry's header and data lie. Both public methods follow the same sequence.
 * findEndOffset finds the end record near the tail, and getZipHeads reads the central directory it
 * points to, giving each entry a length equal to the gap to the next entry. The caller then walks
 * the local headers front to back with a buffered stream, reading each name and extra field. The
 * signature tables and size constants are the only state shared between calls.
 */
package com.evnelia.market.iu.util;

import com.evnelia.market.iu.model.ZipEntryFile;
import com.evnelia.market.iu.model.ZipHead;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZipUtils {
    /**
     * Matched against the first four bytes of a record to recognise the end record; the two tables
     * below do the same for local headers and central directory entries.
     */
    private static byte[] DATA_END_BYTES = {
            0x50,
            0x4b,
            0x05,
            0x06
    };

    private static byte[] DATA_HEAD_BYTES = {
            0x50,
            0x4b,
            0x03,
            0x04
    };

    private static byte[] DATA_DIR_BYTES = {
            0x50,
            0x4b,
            0x01,
            0x02
    };

    /**
     * Gives the position, inside the end record, of the four-byte start offset of the central
     * directory.
     */
    private static final int END_DIROFFSET_INDEX = 16;

    /**
     * Fixed length of a local header before its name and extra field; DIR_HEAD_LEN below is the
     * same for a directory record.
     */
    private static final int HEADLEN = 30;

    private static final int DIR_HEAD_LEN = 46;

    /**
     * Chunk size for hashing and skipping data; MAX_NAME_LEN sizes the shared name buffer.
     */
    private static int BATCH_LEN = 8192;

    private static int MAX_NAME_LEN = 128;

    /**
     * 获取apk文件里面各个实体文件的Md5信息
     */
    public static Map<String, String> getEntryMd5(String old_file) throws IOException {
        return getEntryMd5(old_file, MD5Util.getMd5Instance());
    }

    /**
     * The digest must hold no pending input, because anything already fed to it would enter the
     * first entry's hash.
     */
    public static Map<String, String> getEntryMd5(String old_file, MessageDigest messageDigest)
            throws IOException {
        // 获取原始文件的entry信息
        RandomAccessFile raf = null;
        BufferedInputStream bis = null;
        byte[] head = new byte[HEADLEN];
        byte[] bytes = new byte[BATCH_LEN];
        byte[] shareByte = new byte[MAX_NAME_LEN];
        Map<String, String> ret = new HashMap<String, String>();
        try {
            raf = new RandomAccessFile(old_file, "r");
            List<ZipHead> entryPosList = getZipHeads(raf);
            // The stream below reads front to back, so this order must follow the entries' offsets
            // for each local header to be where the stream stands.
            Collections.sort(entryPosList);

            // 获取各个实体之间的MD5
            bis = new BufferedInputStream(new FileInputStream(old_file));
            // Each pass consumes exactly the entry's length (header, name, extra field, then
            // length minus headLen of data), which leaves the stream at the next header.
            for (ZipHead zipHead : entryPosList) {
                // 读取30个字节，确定文件头
                int read = bis.read(head);
                if (read == -1) {
                    throw new IOException("Unknown apk file format.");
                }
                if (!ZipUtils.equal_data_head(head[0], head[1], head[2], head[3])) {
                    throw new IOException("Unknown apk file format.");
                }

                int nameLen = ZipUtils.parseNameLen(head);
                int extraLen = ZipUtils.parseExtraLen(head);
                String name = parseName(bis, nameLen, shareByte);

                int headLen = HEADLEN + nameLen + extraLen;

                // 跳过extra内容
                skip(bis, extraLen, bytes);

                // 读取数据并计算MD5
                final long needReadLen = zipHead.getLength() - headLen;
                long hasRead = 0;
                int curReadLen;
                // Stops after the first chunk shorter than 8192 bytes; any read that returns fewer
                // bytes than requested is treated as a malformed file.
                do {
                    if (needReadLen - hasRead > BATCH_LEN) {
                        curReadLen = BATCH_LEN;
                    } else {
                        curReadLen = (int)(needReadLen - hasRead);
                    }
                    if (bis.read(bytes, 0, curReadLen) != curReadLen) {
                        throw new IOException("Unknown apk file format.");
                    } else {
                        hasRead += curReadLen;
                        messageDigest.update(bytes, 0, curReadLen);
                    }
                } while (curReadLen == BATCH_LEN);

                // Md5,追加到map中
                ret.put(name, MD5Util.bufferToHex(messageDigest.digest()));
            }
        } finally {
            IOUtils.safeClose(bis);
            IOUtils.safeClose(raf);
        }
        return ret;
    }

    /**
     * 获取apk文件里面entry文件在apk文件中的位置、长度。
     */
    public static Map<String, ZipEntryFile> getEntryZipRecord(String old_file) throws IOException {
        RandomAccessFile raf = null;
        BufferedInputStream bis = null;
        byte[] head = new byte[HEADLEN];
        byte[] shareByte = new byte[MAX_NAME_LEN];
        byte[] bytes = new byte[BATCH_LEN];
        Map<String, ZipEntryFile> ret = new HashMap<String, ZipEntryFile>();
        try {
            raf = new RandomAccessFile(old_file, "r");
            List<ZipHead> entryPos = getZipHeads(raf);
            Collections.sort(entryPos);

            bis = new BufferedInputStream(new FileInputStream(old_file));
            for (ZipHead zipHead : entryPos) {
                int read = bis.read(head);
                if (read == -1) {
                    throw new IOException("Unknown apk file format.");
                }
                if (!ZipUtils.equal_data_head(head[0], head[1], head[2], head[3])) {
                    throw new IOException("Unknown apk file format.");
                }

                int nameLen = ZipUtils.parseNameLen(head);
                int extraLen = ZipUtils.parseExtraLen(head);
                String name = parseName(bis, nameLen, shareByte);

                ZipEntryFile add = new ZipEntryFile();
                add.setHeadStartOffset(zipHead.getOffset());
                add.setName(name);

                int headLen = HEADLEN + nameLen + extraLen;
                // The header ends after the 30 fixed bytes, the name and the extra field.
                add.setHeadEndOffset(zipHead.getOffset() + headLen);

                final long needReadLen = zipHead.getLength() - headLen;
                // This equals offset plus length, where the next entry begins; for offset 0, a
                // 19-byte name, no extra field and length 1049, the three offsets are 0, 49 and
                // 1049.
                add.setValueEndOffset(add.getHeadEndOffset() + needReadLen);

                // 跳过当前扩展项与所有数据
                skip(bis, extraLen + needReadLen, bytes);
                ret.put(name, add);
            }
        } finally {
            IOUtils.safeClose(raf);
            IOUtils.safeClose(bis);
        }
        return ret;
    }

    /**
     * Reads one byte per call, l calls in all.
     */
    private static void skip(RandomAccessFile fis, long l) throws IOException {
        while (l > 0) {
            fis.read();
            l--;
        }
    }

    /**
     * Discards read_len bytes through the buffer in chunks of its length, so 20000 bytes with an
     * 8192-byte buffer go as 8192, 8192 and 3616. The body runs once even for 0, reading nothing.
     */
    private static void skip(BufferedInputStream bis, long read_len, byte[] reads)
            throws IOException {
        int curReadLen;
        int readedLen = 0;
        do {
            if (read_len - readedLen >= reads.length) {
                curReadLen = reads.length;
            } else {
                curReadLen = (int)(read_len - readedLen);
            }
            readedLen += curReadLen;

            bis.read(reads, 0, curReadLen);
        } while (readedLen < read_len);
    }

    /**
     * Names longer than the shared buffer get their own array; shorter ones reuse names. Decoding
     * uses the platform default charset.
     */
    private static String parseName(BufferedInputStream bis, int nameLen, byte[] names) throws IOException {
        String name;
        if (nameLen > MAX_NAME_LEN) {
            byte[] tmpNames = new byte[nameLen];
            bis.read(tmpNames);
            name = new String(tmpNames);
        } else {
            bis.read(names, 0, nameLen);
            name = new String(names, 0, nameLen);
        }
        return name;
    }

    /**
     * Same as the stream version, reading at the current position inside the central directory.
     */
    private static String parseName(RandomAccessFile fis, int nameLen, byte[] names) throws IOException {
        String name;
        if (nameLen > MAX_NAME_LEN) {
            byte[] tmpNames = new byte[nameLen];
            fis.read(tmpNames);
            name = new String(tmpNames);
        } else {
            fis.read(names, 0, nameLen);
            name = new String(names, 0, nameLen);
        }
        return name;
    }

    /**
     * Finds the end record, reads the four-byte directory offset 16 bytes into it, seeks there,
     * then reads 46-byte directory records until the end signature appears.
     */
    private static List<ZipHead> getZipHeads(RandomAccessFile raf) throws IOException {
        byte[] dirPosBytes = new byte[4];
        byte[] dirHeadBytes = new byte[DIR_HEAD_LEN];
        byte[] shareByte = new byte[MAX_NAME_LEN];
        List<ZipHead> entryPos = new ArrayList<ZipHead>();
        long pos = findEndOffset(raf);
        raf.seek(END_DIROFFSET_INDEX + pos);
        raf.read(dirPosBytes);
        long dirPos = HexByteUtils.get4BytesLen(dirPosBytes[0], dirPosBytes[1],
                dirPosBytes[2], dirPosBytes[3]);
        raf.seek(dirPos);
        while (true) {
            if (raf.read(dirHeadBytes) != -1) {
                if (ZipUtils.equal_data_dir(dirHeadBytes[0], dirHeadBytes[1],
                        dirHeadBytes[2], dirHeadBytes[3])) {
                    int nameLen = ZipUtils.parseDirNameLen(dirHeadBytes);
                    int extraLen = ZipUtils.parseDirExtraLen(dirHeadBytes);
                    int fileCommentLen = ZipUtils
                            .parseDirFileCommentLen(dirHeadBytes);
                    // This is where the later stream walk expects the entry's 30-byte local
                    // header.
                    long fileOffset = ZipUtils
                            .parseDirFileOffset(dirHeadBytes);

                    String name = parseName(raf, nameLen, shareByte);

                    // 跳过所有扩展项
                    skip(raf, extraLen + fileCommentLen);
                    entryPos.add(new ZipHead(name, fileOffset));
                } else if (ZipUtils.equal_data_end(dirHeadBytes[0],
                        dirHeadBytes[1], dirHeadBytes[2], dirHeadBytes[3])) {
                    // An end record with no directory entries before it is rejected.
                    if (entryPos.isEmpty()) {
                        throw new IOException("Unknown apk file format.");
                    }

                    Collections.sort(entryPos);
                    ZipHead preHead = null;
                    ZipHead last = entryPos.get(entryPos.size() - 1);
                    // Each length is the gap to the next offset, and the last runs to the
                    // directory start. For example, offsets 0, 1049 and 2000 with the directory at
                    // 2600 give lengths 1049, 951 and 600.
                    last.setLength(dirPos - last.getOffset());
                    for (ZipHead entry : entryPos) {
                        if (preHead == null) {
                            preHead = entry;
                            continue;
                        }
                        preHead.setLength(entry.getOffset() - preHead.getOffset());
                        preHead = entry;
                    }
                    break;
                } else {
                    // Any other signature, or end of file before the end record, fails the parse.
                    throw new IOException("Unknown apk file format.");
                }
            } else {
                throw new IOException("Unknown apk file format.");
            }
        }
        return entryPos;
    }

    private static boolean equal_data_end(byte first, byte second, byte third,
            byte fourth) {
        return equal(first, second, third, fourth, DATA_END_BYTES);
    }

    /**
     * In a directory record the name length sits at 28, the extra length at 30, the comment length
     * at 32 and the local header offset at 42, each combined by HexByteUtils.
     */
    private static int parseDirNameLen(byte[] head) {
        return HexByteUtils.get2BytesLen(head[28], head[29]);
    }

    private static int parseDirExtraLen(byte[] dirHeadBytes) {
        return HexByteUtils.get2BytesLen(dirHeadBytes[30], dirHeadBytes[31]);
    }

    private static int parseDirFileCommentLen(byte[] dirHeadBytes) {
        return HexByteUtils.get2BytesLen(dirHeadBytes[32], dirHeadBytes[33]);
    }

    private static long parseDirFileOffset(byte[] dirHeadBytes) {
        return HexByteUtils.get4BytesLen(dirHeadBytes[42], dirHeadBytes[43],
                dirHeadBytes[44], dirHeadBytes[45]);
    }

    /**
     * Returns the file offset of the end signature's first byte. The first window covers the last
     * 107 bytes. Each later window reads the 106 bytes before and appends the previous window's
     * first 22, so a signature that spans two windows is still found. For a 1000-byte file the
     * windows start at 893, 787, 681 and so on.
     */
    private static long findEndOffset(RandomAccessFile raf) throws IOException {
        // 从文件末尾向前分批查找结束目录标记
        int tailLen = 22;
        int batchLen = 128;

        byte[] tail = new byte[tailLen];
        byte[] tailHead = new byte[batchLen];
        int times = 1;
        while (raf.length() >= batchLen * times) {
            long seek = raf.length() - batchLen * times + (tailLen * times - 1);
            raf.seek(seek);
            int read;
            int scanLen;
            if (times == 1) {
                read = raf.read(tailHead);
                scanLen = read;
            } else {
                read = raf.read(tailHead, 0, batchLen - tailLen);
                System.arraycopy(tail, 0, tailHead, read, tailLen);
                scanLen = read + tailLen;
            }
            times++;

            // Scans from the window's end backwards, so the match closest to the file end wins;
            // its file offset is seek plus the match index.
            for (int i = scanLen; i >= 4; i--) {
                if (ZipUtils.equal_data_end(tailHead[i - 4], tailHead[i - 3], tailHead[i - 2], tailHead[i - 1])) {
                    return (i + seek - 4);
                }
            }

            // A window yielding no more than 22 bytes ends the search; otherwise its first 22
            // bytes become the overlap for the next window.
            if (read <= tailLen) {
                throw new IOException("Unknown API file end format.");
            } else {
                System.arraycopy(tailHead, 0, tail, 0, tailLen);
            }
        }
        throw new IOException("Unknonw APK file end format or to small apk file.");
    }

    /**
     * In a local header the name length sits at 26 and the extra length at 28.
     */
    private static int parseNameLen(byte[] head) {
        return HexByteUtils.get2BytesLen(head[26], head[27]);
    }

    private static int parseExtraLen(byte[] head) {
        return HexByteUtils.get2BytesLen(head[28], head[29]);
    }

    private static boolean equal_data_head(byte first, byte second, byte third, byte fourth) {
        return equal(first, second, third, fourth, DATA_HEAD_BYTES);
    }

    private static boolean equal_data_dir(byte first, byte second, byte third, byte fourth) {
        return equal(first, second, third, fourth, DATA_DIR_BYTES);
    }

    /**
     * True only when all four bytes equal the table's first four entries.
     */
    private static boolean equal(byte first, byte second, byte third, byte fourth,
            byte[] equal_bytes) {
        if (first == equal_bytes[0]
                && second == equal_bytes[1]
                && third == equal_bytes[2]
                && fourth == equal_bytes[3]) {
            return true;
        }
        return false;
    }
}
