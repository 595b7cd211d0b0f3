package com.evnelia.market.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Wraps java.util.zip Deflater and Inflater for zlib-format byte arrays and streams.
 */
public class CompressManager {
	
	/**
	 * Compress data; if compression fails, the inputData is returned.
	 * @param inputData The data to be compressed.
	 * @return Compressed data.
	 */
	public static byte[] compress(byte[] inputData) {
	    // Create the compressor
	    Deflater compresser = new Deflater();
	    compresser.reset();
	    compresser.setInput(inputData);
	    // finish() must precede the loop; without it deflate() stops returning data once the input
	    // is consumed and finished() never becomes true.
	    compresser.finish();
	    // Create an expandable byte array to hold the compressed data.
	    // You cannot use an array that's the same size as the original because
	    // there is no guarantee that the compressed data will be smaller than the uncompressed data.
	    ByteArrayOutputStream bos = new ByteArrayOutputStream(inputData.length);
	    byte[] output;
	    try {
	    	// Compress the data
		    byte[] buf = new byte[1024];
		    // Each pass drains at most 1024 bytes; the loop ends only after the stream trailer has
		    // been written.
		    while (!compresser.finished()) {
		      int count = compresser.deflate(buf);
		      bos.write(buf, 0, count);
		    }
		    
		    output = bos.toByteArray();
	    } catch (Exception e) {
	    	// On failure the caller gets the uncompressed input back and cannot tell from the
	    	// result alone.
	    	output = inputData;
	    	e.printStackTrace();
	    } finally {
	    	try {
	    		bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    // Releases native zlib memory; the Deflater cannot be used afterwards.
	    compresser.end();
	    
	    return output;
	}
	
	/**
	 * Writes an empty array through a Deflater onto the given stream and closes it; returns that
	 * empty array, or null if the write fails.
	 */
	public byte[] compressData(OutputStream outputStream) throws IOException {
		byte[] data = new byte[0];
		Deflater defl = new Deflater();
		DeflaterOutputStream dout = null;
		try {
			dout = new DeflaterOutputStream(outputStream, defl);
			dout.write(data);
		} catch (Exception e) {
			data = null;
			e.printStackTrace();
		} finally {
			try {
				dout.close();
				outputStream.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	/**
	 * Decompress data; if decompression fails, the inputData is returned.
	 * @param inputData Compressed data.
	 * @return Decompressed data.
	 */
	public static byte[] decompress(byte[] inputData) {
		// Create the decompressor and give it the data to decompress
	    Inflater decompresser = new Inflater();
	    decompresser.reset();
	    decompresser.setInput(inputData);
	    
		// Create an expandable byte array to hold the decompressed data
	    ByteArrayOutputStream bos = new ByteArrayOutputStream(inputData.length);
	    byte[] output;
	    try {
	    	// Decompress the data
		    byte[] buf = new byte[1024];
		    // Also stops once all input is consumed, so truncated data yields the bytes inflated
		    // so far instead of an error.
		    while (!decompresser.finished() && decompresser.getRemaining() != 0) {
		      int count = decompresser.inflate(buf);
		      bos.write(buf, 0, count);
		    }
		    output = bos.toByteArray();
	    } catch (Exception e) {
	    	// Malformed data raises DataFormatException and the compressed input comes back
	    	// unchanged.
	    	output = inputData;
	    	e.printStackTrace();
	    } finally {
	    	try {
	    		bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    decompresser.end();
	    
	    return output;
	}
	
	public byte[] decompressData(InputStream inputStream) throws IOException {
		InflaterInputStream in = null;
		ByteArrayOutputStream baou = null;
		try {
			in = new InflaterInputStream(inputStream);
			baou = new ByteArrayOutputStream(512);
			int b = 0;
			while ((b = in.read()) != -1) {
				baou.write(b);
			}
			return baou.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
				baou.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// Reached only after an exception; null signals failure.
		return null;
	}
}
