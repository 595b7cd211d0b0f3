/*
 * Splits a byte buffer into DownloadItem records and reports their combined data size to a
 * listener. After a 4-byte header, each record is an id, then a type, each ending at a zero byte,
 * then a 4-byte length and that many data bytes. The parser is a lazily created shared instance.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class PayloadParser {
    private static PayloadParser instance;

    public static PayloadParser getInstance() {
        if (instance == null) {
            instance = new PayloadParser();
        }
        return instance;
    }

    /**
     * 解析total items
     */
    public List parseItems(byte data[], int offset, ProgressListener progressListener) {
        // Rejects a missing buffer or an offset past its end. A header shorter than 4 bytes still
        // fails, in the String constructor.
        if (data == null || offset >= data.length) {
            throw new IllegalArgumentException("data == null || offset >= data.length");
        }

        String mmsLogo = new String(data, offset, 4);
        GexinLogger.debug("GexinSdk", "mmsLogo : " + mmsLogo);
        int start = 4;
        List list = new ArrayList(3);
        int totalSize = 0;
        // Loops until the cursor reaches the end. An empty body after the header yields an empty
        // list and a total of 0.
        for (int i = offset + start; i < data.length; ) {
            int j;
            int k;

            j = i;
            // Counts bytes up to the next zero byte or the buffer end, so an id with no terminator
            // takes the rest of the buffer.
            for (k = 0; j < data.length && data[j] != 0; j++) {
                k += 1;
            }
            String itemId = new String(data, i, k);

            j++;
            i = j;
            for (k = 0; i < data.length && data[i] != 0; i++) {
                k += 1;
            }
            // The type is lowercased, so, for example, HTML becomes html.
            String itemType = new String(data, j, k).toLowerCase();

            i++;

            // The item size is stored little-endian
            if (i + 4 > data.length) {
                throw new IllegalArgumentException("item size exceeds data.length");
            }
            byte buf[] = new byte[4];
            buf[3] = data[i + 3];
            buf[2] = data[i + 2];
            buf[1] = data[i + 1];
            buf[0] = data[i];
            int itemSize = ByteUtils.bytesToInt(buf, 0);
            i += 4;
            // Comparing against data.length - i avoids the overflow that i + itemSize could cause.
            // For example, with 10 bytes left a size of 11 throws.
            if (itemSize < 0 || itemSize > data.length - i) {
                throw new IllegalArgumentException("item data exceeds data.length");
            }
            DownloadItem item = new DownloadItem();
            item.id = itemId;
            item.type = itemType;
            item.setData(data, i, itemSize);
            totalSize += itemSize;
            i += itemSize;
            list.add(item);
        }

        // Called once, after all items, with the sum of their data sizes.
        progressListener.onItemsParsed(totalSize);
        return list;
    }
}
