/*
 * Writes a Motion-JPEG AVI in one pass. The constructor lays down a 224-byte header that ends in
 * the 'movi' fourcc, with its sizes left at zero. addFrame appends each JPEG as a '00dc' chunk and
 * keeps its idx1 entry in memory. close appends idx1, then seeks back to fill in the sizes and
 * frame counts. Calls go: constructor, addFrame any number of times, then close once.
 */
package alranix.ufo.sdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes JPEG frames as they come into a Motion-JPEG .avi file: RIFF headers, a movi list of '00dc' chunks
 * and an idx1 index. The sizes and frame counts are filled in by close.
 */
class AviWriter {
	private static final int MOVI = 220; // where 'movi' stands; idx1 offsets count from it
	private final RandomAccessFile file;
	private final ByteArrayOutputStream index = new ByteArrayOutputStream();
	private int frames;

	AviWriter(File f, int width, int height) throws IOException {
		file = new RandomAccessFile(f, "rw");
		// Truncates, so an existing file of the same name is overwritten from byte 0.
		file.setLength(0);
		ByteBuffer h = le(MOVI + 4);
		put(h, "RIFF").putInt(0);
		// 192 is the hdrl list's length from 'hdrl' at byte 20 to the movi LIST at byte 212, and
		// 116 is that of strl from byte 96; adding a header field means growing both and MOVI.
		put(h, "AVI LIST").putInt(192);
		put(h, "hdrlavih").putInt(56).putInt(40000).putInt(0).putInt(0).putInt(0x10).putInt(0).putInt(0).putInt(1)
				.putInt(0).putInt(width).putInt(height).putLong(0).putLong(0);
		put(h, "LIST").putInt(116);
		put(h, "strlstrh").putInt(56);
		put(h, "vidsMJPG").putInt(0).putInt(0).putInt(0).putInt(1).putInt(25).putInt(0).putInt(0).putInt(0)
				.putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
		put(h, "strf").putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24);
		put(h, "MJPG").putInt(width * height * 3).putLong(0).putLong(0);
		put(h, "LIST").putInt(0);
		put(h, "movi");
		file.write(h.array());
	}

	void addFrame(byte[] jpeg) throws IOException {
		// Offsets count from the 'movi' fourcc, so the first frame, written at byte 224, is
		// indexed at 4.
		int offset = (int) file.getFilePointer() - MOVI;
		file.write(put(le(8), "00dc").putInt(jpeg.length).array());
		file.write(jpeg);
		// RIFF chunks start on even bytes, so an odd JPEG gets one zero pad byte that its size
		// field leaves out.
		if (jpeg.length % 2 == 1)
			file.write(0);
		index.write(put(le(16), "00dc").putInt(0x10).putInt(offset).putInt(jpeg.length).array());
		frames++;
	}

	void close() throws IOException {
		int moviEnd = (int) file.getFilePointer();
		file.write(put(le(8), "idx1").putInt(index.size()).array());
		file.write(index.toByteArray());
		// idx1 is written first so that the file length includes it; patch moves the file pointer,
		// so nothing may be appended after this point.
		patch(4, (int) file.length() - 8);
		patch(48, frames); // avih total frames
		patch(140, frames); // strh length
		patch(MOVI - 4, moviEnd - MOVI);
		file.close();
	}

	private void patch(int at, int value) throws IOException {
		file.seek(at);
		file.write(le(4).putInt(value).array());
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static ByteBuffer put(ByteBuffer b, String fourCcs) {
		return b.put(fourCcs.getBytes());
	}
}
