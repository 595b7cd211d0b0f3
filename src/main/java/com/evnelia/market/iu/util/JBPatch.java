/*
 * Applies a binary patch to an old file to produce a new one. The patch starts with a 32-byte
 * header of four longs, followed by an uncompressed control block of 12-byte triples, then two
 * gzip streams: one of difference bytes that are added to bytes of the old file, and one of extra
 * bytes copied as they are. bspatch turns the paths into files and hands off to bsSafePatch.
 * bsSafePatch checks the header, opens each gzip stream at its own offset and walks the triples,
 * while fix does the byte-wise addition.
 */
package com.evnelia.market.iu.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;

public class JBPatch {

	public static void bspatch(final String old_file, final String new_file, final String differ_file) throws IOException {
		bsSafePatch(file(old_file), file(new_file), file(differ_file));
	}

	
	/**
	 * Opens a fresh stream on the patch file and skips to offset, so each gzip block is read
	 * through its own handle and the two blocks can be read in interleaved order.
	 */
	private static GZIPInputStream getGZIPInputStream(File differ_file, long offset) throws IOException {
		FileInputStream fis = new FileInputStream(differ_file);
		fis.skip(offset);
		return new GZIPInputStream(fis, 8192);
	}

	public static void bsSafePatch(final File old_file, final File new_file_out, final File differ_file) throws IOException {
		DataInputStream differ_file_in = null;
		GZIPInputStream control_gzip_in = null;
		GZIPInputStream extra_in = null;
		RandomAccessFile old_file_in = null;
		FileOutputStream new_file_out_in = null;
		try {
			differ_file_in = new DataInputStream(new FileInputStream(differ_file));

			// The 32 byte header holds four longs; the first one is not used here.
			differ_file_in.readLong();
			long differ_file_in_control_data_len = differ_file_in.readLong();
			long differ_file_in_diff_data_len = differ_file_in.readLong();
			long differ_file_in_new_size = differ_file_in.readLong();
			long differ_file_len = differ_file.length();
			// Checks the header before any allocation: each block must fit in the file after the
			// header, and the control length must be a whole number of triples. For example, a
			// 1000-byte patch with a 120-byte control block leaves at most 848 bytes for the
			// difference block and holds 10 triples.
			if (differ_file_in_control_data_len < 0 || differ_file_in_diff_data_len < 0
					|| differ_file_in_control_data_len % 12 != 0
					|| differ_file_in_control_data_len > differ_file_len - 32L
					|| differ_file_in_diff_data_len > differ_file_len - 32L - differ_file_in_control_data_len
					|| differ_file_in_new_size < 0 || differ_file_in_new_size > Integer.MAX_VALUE) {
				throw new IOException("Corrupt patch header");
			}
			// The cast keeps the full value because the header check capped it at
			// Integer.MAX_VALUE.
			int newsize = (int) differ_file_in_new_size;
			int oldsize = (int) old_file.length();
			int old_file_read_index = 0;
			int newpos = 0;
			byte[] control_data = new byte[(int) differ_file_in_control_data_len];
			differ_file_in.readFully(control_data);
			// Every 4 control bytes become one int, so a triple (difference length, extra length,
			// old-position step) takes three consecutive slots.
			int[] control_data_int = new int[(int) differ_file_in_control_data_len / 4];
			for (int i = 0, index = 0; i < differ_file_in_control_data_len;) {
				control_data_int[index++] = HexByteUtils.readInt(control_data[i++], control_data[i++], control_data[i++],
						control_data[i++]);
				control_data_int[index++] = HexByteUtils.readInt(control_data[i++], control_data[i++], control_data[i++],
						control_data[i++]);
				control_data_int[index++] = HexByteUtils.readInt(control_data[i++], control_data[i++], control_data[i++],
						control_data[i++]);
			}
			control_gzip_in = getGZIPInputStream(differ_file, 32L + differ_file_in_control_data_len);
			extra_in = getGZIPInputStream(differ_file,
					differ_file_in_diff_data_len + differ_file_in_control_data_len + 32L);
			old_file_in = new RandomAccessFile(old_file, "r");
			new_file_out_in = new FileOutputStream(new_file_out);
			int control_int_index = 0;
			byte[] buf_read_write = new byte[4096];
			byte[] buf_old = new byte[4096];
			// Each pass consumes one triple; if the triples run out before newsize is reached, the
			// array index throws and the catch below reports it as an IOException.
			while (newpos < newsize) {
				int readed = 0;
				int toreadlen = control_data_int[control_int_index * 3 + 0];
				if (toreadlen < 0) {
					throw new IOException("Corrupt patch");
				}
				// A difference run that would pass newsize ends the loop without error, so the
				// output is left shorter than newsize.
				if ((long) newpos + toreadlen > newsize) {
					break;
				}
				// Copies the run in chunks of at most 4096 bytes, e.g. a length of 5000 goes as
				// 4096 then 904; the old file position and newpos advance with every chunk.
				do {
					int readlen = toreadlen - readed >= buf_read_write.length ? buf_read_write.length : toreadlen - readed;
					readed += readlen;

					Util.readFromStream(control_gzip_in, buf_read_write, 0, readlen);
					old_file_in.seek(old_file_read_index);
					Util.readFromStream(old_file_in, buf_old, 0, readlen);
					fix(buf_read_write, buf_old, old_file_read_index, oldsize);
					new_file_out_in.write(buf_read_write, 0, readlen);
					old_file_read_index += readlen;
					newpos += readlen;
				} while (readed < toreadlen);
				readed = 0;
				toreadlen = control_data_int[control_int_index * 3 + 1];
				if (toreadlen < 0 || (long) newpos + toreadlen > newsize) {
					throw new IOException("Corrupt patch");
				}
				do {
					int readlen = toreadlen - readed >= buf_read_write.length ? buf_read_write.length : toreadlen - readed;
					readed += readlen;
					Util.readFromStream(extra_in, buf_read_write, 0, readlen);
					new_file_out_in.write(buf_read_write, 0, readlen);
				} while (readed < toreadlen);

				// Only the extra length moves newpos here, because the difference run already
				// advanced it chunk by chunk; the third value may be negative and moves the old
				// position back.
				newpos += control_data_int[control_int_index * 3 + 1];
				old_file_read_index += control_data_int[control_int_index * 3 + 2];
				control_int_index += 1;
			}
		} catch (Exception e) {
			// Non-IO failures, such as an index past the end of the control array, are wrapped so
			// callers only ever see IOException.
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e);
		} finally {
			IOUtils.safeClose(control_gzip_in);
			IOUtils.safeClose(extra_in);
			IOUtils.safeClose(differ_file_in);
			IOUtils.safeClose(old_file_in);
			IOUtils.safeClose(new_file_out_in);
		}
	}

	/**
	 * Adds old bytes into the buffer only at indices whose old position lies in [0, oldsize);
	 * other bytes pass through unchanged. For example, oldpos 3000 and oldsize 5000 give indices 0
	 * to 2000 of a 4096-byte buffer. The loop runs to the buffer length rather than the chunk
	 * length, but the caller writes only the chunk's bytes.
	 */
	private static void fix(byte[] read_write_buf, byte[] old_buf, int oldpos, int oldsize) {
		int start = 0 - oldpos;
		int end = oldsize - oldpos;
		if (start <= end) {
			if (start < 0) {
				start = 0;
			}
			if (end > read_write_buf.length) {
				end = read_write_buf.length;
			}
			for (int i = start; i < end; ++i) {
				read_write_buf[i] += old_buf[i];
			}
		}
	}

	private static File file(final String file) {
		return new File(file);
	}

}
