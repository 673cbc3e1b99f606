package net.daum.android.air.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import android.graphics.Bitmap;

/**
 * Decodes every frame of a GIF (87a/89a) up front into full-size bitmaps, for GifDecoderView.
 */
public class GifDecoder {
	private final ArrayList<Bitmap> mFrames = new ArrayList<Bitmap>();
	private final ArrayList<Integer> mDelays = new ArrayList<Integer>();
	/** NETSCAPE2.0 repeat count, 0 = forever; without that block the animation repeats once. */
	private int mLoopCount = 1;
	private byte[] mData;
	private int mPos;

	public GifDecoder(InputStream in) throws IOException {
		mData = FileUtils.readBytes(in, -1);
		if (mData == null || mData.length < 13 || !new String(mData, 0, 3, StandardCharsets.US_ASCII).equals("GIF")) {
			throw new IOException("not a GIF");
		}
		mPos = 6;
		int width = readShort();
		int height = readShort();
		int packed = read();
		mPos += 2; // background colour index, aspect ratio
		int[] globalTable = (packed & 0x80) != 0 ? readColorTable(packed & 7) : null;
		int[] canvas = new int[width * height];
		int delay = 0, dispose = 0, transparent = -1;
		while (mPos < mData.length) {
			int block = read();
			if (block == 0x21) { // extension
				int label = read();
				if (label == 0xF9) { // graphic control
					read();
					int flags = read();
					delay = readShort() * 10;
					int index = read();
					dispose = (flags >> 2) & 7;
					transparent = (flags & 1) != 0 ? index : -1;
				} else if (label == 0xFF) { // application
					int size = read();
					boolean netscape = size == 11 && mPos + 8 <= mData.length
							&& new String(mData, mPos, 8, StandardCharsets.US_ASCII).equals("NETSCAPE");
					mPos += size;
					for (int len = read(); len > 0; len = read()) {
						if (netscape && len >= 3 && mData[mPos] == 1) {
							mLoopCount = (mData[mPos + 1] & 0xff) | (mData[mPos + 2] & 0xff) << 8;
						}
						mPos += len;
					}
					continue;
				}
				readBlocks();
			} else if (block == 0x2C) { // image
				int left = readShort(), top = readShort(), w = readShort(), h = readShort();
				int flags = read();
				int[] table = (flags & 0x80) != 0 ? readColorTable(flags & 7) : globalTable;
				int minCodeSize = read();
				byte[] pixels = decodeLzw(minCodeSize, readBlocks(), w * h);
				int[] saved = dispose == 3 ? canvas.clone() : null;
				int[] lines = lineOrder(h, (flags & 0x40) != 0);
				for (int row = 0; row < h; row++) {
					int y = top + lines[row];
					for (int col = 0; col < w && y < height; col++) {
						int index = pixels[row * w + col] & 0xff;
						if (index != transparent && table != null && index < table.length && left + col < width) {
							canvas[y * width + left + col] = table[index];
						}
					}
				}
				mFrames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
				// Delays under 20 ms are shown at 100 ms, as browsers do.
				mDelays.add(delay >= 20 ? delay : 100);
				if (dispose == 2) { // restore to background: clear the frame's area
					for (int y = top; y < Math.min(top + h, height); y++) {
						for (int x = left; x < Math.min(left + w, width); x++) {
							canvas[y * width + x] = 0;
						}
					}
				} else if (dispose == 3) { // restore to previous
					canvas = saved;
				}
				delay = 0;
				dispose = 0;
				transparent = -1;
			} else { // trailer 0x3B, or data past a truncated file
				break;
			}
		}
		mData = null;
	}

	public int getFrameCount() {
		return mFrames.size();
	}

	public Bitmap getFrame(int n) {
		return mFrames.get(n);
	}

	/**
	 * Milliseconds to show frame n.
	 */
	public int getDelay(int n) {
		return mDelays.get(n);
	}

	public int getLoopCount() {
		return mLoopCount;
	}

	/** Next byte, 0 past the end so a truncated file ends its block chains. */
	private int read() {
		return mPos < mData.length ? mData[mPos++] & 0xff : 0;
	}

	private int readShort() {
		return read() | read() << 8;
	}

	private int[] readColorTable(int sizeBits) {
		int[] table = new int[2 << sizeBits];
		for (int i = 0; i < table.length; i++) {
			table[i] = 0xff000000 | read() << 16 | read() << 8 | read();
		}
		return table;
	}

	/** The data sub-blocks up to the empty one, joined. */
	private byte[] readBlocks() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int len = read(); len > 0; len = read()) {
			int n = Math.min(len, mData.length - mPos);
			out.write(mData, mPos, n);
			mPos += n;
		}
		return out.toByteArray();
	}

	/** Canvas line of each stored row; interlaced images store every 8th line first, then 4th, 2nd. */
	private static int[] lineOrder(int h, boolean interlaced) {
		int[] lines = new int[h];
		int row = 0;
		int[][] passes = interlaced ? new int[][] { { 0, 8 }, { 4, 8 }, { 2, 4 }, { 1, 2 } } : new int[][] { { 0, 1 } };
		for (int[] pass : passes) {
			for (int line = pass[0]; line < h; line += pass[1]) {
				lines[row++] = line;
			}
		}
		return lines;
	}

	/** Variable-length LZW with clear and end codes, at most 12-bit codes. */
	private static byte[] decodeLzw(int minCodeSize, byte[] data, int pixelCount) {
		byte[] out = new byte[pixelCount];
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int c = 0; c < clear && c < 4096; c++) {
			suffix[c] = (byte) c;
		}
		int codeSize = minCodeSize + 1, next = clear + 2, old = -1;
		int datum = 0, bits = 0, pos = 0, n = 0;
		byte first = 0;
		while (n < pixelCount) {
			while (bits < codeSize) {
				if (pos >= data.length) {
					return out;
				}
				datum |= (data[pos++] & 0xff) << bits;
				bits += 8;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end || code > next) {
				break;
			}
			if (old == -1) {
				first = suffix[code];
				out[n++] = first;
				old = code;
				continue;
			}
			int in = code, sp = 0;
			if (code == next) { // the code being defined: old's string plus its first byte
				stack[sp++] = first;
				code = old;
			}
			while (code >= clear) {
				stack[sp++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code];
			stack[sp++] = first;
			if (next < 4096) {
				prefix[next] = (short) old;
				suffix[next] = first;
				next++;
				if (next == (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
			}
			while (sp > 0 && n < pixelCount) {
				out[n++] = stack[--sp];
			}
			old = in;
		}
		return out;
	}
}
