/*
 * Rebuilds a file from an old zip archive and a patch that stores only changed bytes, copying
 * unchanged entry data from the old archive. The patch begins with two ints: the length of a
 * gzip-compressed record list and the offset of a second gzip stream. mergeWithPatchFile
 * alternates between writing each record's span from that second stream and, for records marked
 * same, copying the entry's data from the old file. Plain binary diffs go to JBPatch instead.
 */
package com.evnelia.market.iu.util;

import com.evnelia.market.iu.model.PatchFile;
import com.evnelia.market.iu.model.ZipEntryFile;
import com.evnelia.market.iu.model.ZipEntryRecord;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class MergeUtils {

	/**
	 * Integer division, so for example 3 MB plus 2 MB is 5242880 bytes, giving 2, and totals under
	 * 2 MB give 0.
	 */
	public static int calMergeWillUseTimes(int merge_file_size,
			int to_file_size) {
		// one unit per 2 MB
		int count = (merge_file_size + to_file_size)
				/ 2097152;
		return count;
	}

	public static void mergeWithDiffFile(final String old_file_name,
			final String out_file_name, final String diff_file_name)
			throws IOException {
		JBPatch.bspatch(old_file_name, out_file_name, diff_file_name);
	}

	public static void mergeWithPatchFile(final String old_file_name,
			final String out_file_name, final String patch_file_name) throws IOException {
		File oldFile = new File(old_file_name);
		DataInputStream dis = null;
		GZIPInputStream gzis = null;
		RandomAccessFile raf = null;
		FileOutputStream fos = null;
		try {
			raf = new RandomAccessFile(oldFile, "r");
			Map<String, ZipEntryFile> map = ZipUtils.getEntryZipRecord(old_file_name);
			PatchFile patchFile = parseGzPatch(patch_file_name);
			dis = new DataInputStream(new FileInputStream(patch_file_name));
			dis.skip(patchFile.getValueSkipSize());
			gzis = new GZIPInputStream(dis, 8192);
			File outFile = new File(out_file_name);
			fos = new FileOutputStream(outFile);
			byte[] reads = new byte[8192];
			// Both the gzip stream and the output are sequential, so records are handled in patch
			// order, each record's changed span written before the unchanged data that follows it.
			for (ZipEntryRecord record : patchFile.getRecords()) {
				int startByteIndex = record.getFileOffset();
				safeCopyGzModifyEntry(fos, gzis, reads, record.getFileEndOffset() - startByteIndex);
				if (record.isSame()) {
					// The old archive's entry is looked up by name; copySameEntry uses its
					// head-end and value-end offsets.
					ZipEntryFile zipRecord = map.get(record.getFileName());
					if (raf != null) {
						copySameEntry(raf, fos, zipRecord, reads);
					}
				}
			}
			// Whatever remains in the gzip stream after the last record is written out as-is.
			copyGzLeft(fos, gzis, reads);
		} finally {
			IOUtils.safeClose(fos);
			IOUtils.safeClose(raf);
			IOUtils.safeClose(dis);
			IOUtils.safeClose(gzis);
		}

	}

	private static PatchFile parseGzPatch(String gz_patch_file)
			throws IOException {
		DataInputStream dis = null;
		GZIPInputStream gzis = null;
		try {
			dis = new DataInputStream(new FileInputStream(gz_patch_file));
			// Both header ints are read big-endian by DataInputStream, and the record text follows
			// directly as a gzip stream.
			int infosize = dis.readInt();
			int valueSkipSize = dis.readInt();
			if (infosize < 0 || valueSkipSize < 0) {
				throw new IOException("Corrupt patch header");
			}
			byte[] infos = new byte[infosize];
			gzis = new GZIPInputStream(dis, 8192);
			Util.readFromStream(gzis, infos, 0, infosize);
			// Decoded with the platform default charset.
			String infoStr = new String(infos);
			List<ZipEntryRecord> records = ZipEntryRecord
					.parseToZipEntryRecord(infoStr);
			return new PatchFile(valueSkipSize, records);
		} catch (IOException e) {
			// Only the message is carried into the new exception.
			throw new IOException(e.getMessage());
		} finally {
			IOUtils.safeClose(dis);
			IOUtils.safeClose(gzis);
		}
	}

	private static void copySameEntry(RandomAccessFile raf,
			FileOutputStream fos, ZipEntryFile zipRecord, byte[] reads)
			throws IOException {
		// Copies the entry's bytes from the end of its header up to the end of its data.
		raf.seek(zipRecord.getHeadEndOffset());
		long len = zipRecord.getValueEndOffset() - zipRecord.getHeadEndOffset();
		copy(fos, raf, reads, len);
	}

	private static void safeCopyGzModifyEntry(FileOutputStream fos,
			GZIPInputStream gzis, byte[] reads, int read_len)
			throws IOException {
		// A negative span means the record's end offset is before its start. The do-while runs
		// once even for a zero length, reading and writing nothing.
		if (read_len < 0) {
			throw new IOException("Corrupt patch entry");
		}
		int readedLen = 0;
		do {
			int curReadLen = (read_len - readedLen >= reads.length) ? reads.length
					: read_len - readedLen;
			readedLen += curReadLen;
			Util.readFromStream(gzis, reads, 0, curReadLen);
			fos.write(reads, 0, curReadLen);

		} while (readedLen < read_len);
	}

	/**
	 * Same chunked loop as safeCopyGzModifyEntry, but reading from the old file at its current
	 * position.
	 */
	private static void copy(FileOutputStream fos, RandomAccessFile raf,
			byte[] reads, long read_len) throws IOException {
		int readedLen = 0;
		do {
			int length = (read_len - readedLen >= reads.length) ? reads.length
					: (int) (read_len - readedLen);
			readedLen += length;
			raf.read(reads, 0, length);

			fos.write(reads, 0, length);

		} while (readedLen < read_len);
	}

	private static void copyGzLeft(FileOutputStream fos, GZIPInputStream gzis,
			byte[] reads) throws IOException {
		int len;
		while ((len = gzis.read(reads)) != -1) {
			fos.write(reads, 0, len);
		}
	}

}
