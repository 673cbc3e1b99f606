/*
 * Converts camera frames in a semi-planar layout, a full luma plane followed by one interleaved
 * chroma pair per 2x2 pixels, into a planar layout or into packed 32-bit pixels. The two pixel
 * converters use the same integer fixed-point math and clamping and write opaque pixels. Callers
 * supply every buffer: the byte arrays hold width*height*3/2 bytes and the int arrays width*height
 * entries.
 */
package net.daum.android.air.voip20.video;

public class AirVideoColorConvert {

	
	// Convert from YUV420SP (interleaved chroma) to planar YUV420.
	public static void yuv420sp_to_yuv420(byte[] yuv420sp, byte[] yuv420i,
			int weight, int height) {
		// copy y.
		int cursor = 0;
		// The copy leaves cursor at width*height, where the interleaved chroma begins in the
		// source.
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < weight; j++) {
				yuv420i[cursor] = yuv420sp[cursor];
				cursor++;
			}
		}

		// copy u, v.
		int uCursor = weight * height / 4 * 5;
		// The first byte of each pair goes to the plane at width*height*5/4 and the second to the
		// plane at width*height. For a 4x2 frame, source bytes 8 and 10 land at 10 and 11, and
		// bytes 9 and 11 land at 8 and 9.
		int vCursor = weight * height;
		for (int i = 0; i < height / 2; i++) {
			for (int j = 0; j < weight / 2; j++) {
				yuv420i[uCursor] = yuv420sp[cursor];
				cursor++;
				yuv420i[vCursor] = yuv420sp[cursor];
				cursor++;
				uCursor++;
				vCursor++;
			}
		}

	}

    /**
     * Walks 2x2 pixel blocks, with yp at each block's top-left luma byte; all four pixels share
     * one chroma pair, read with V first and U second.
     */
    static public void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width,  int height)
    {   
        final int frameSize = width * height;
        final int xIncrement = 1;
        final int yIncrement = width;

        for (int j = 0, yp = 0, uvp = frameSize; j < (height >> 1); j++) 
        {               
            for (int i = 0; i < (width >> 1); i++, yp += (xIncrement << 1)) 
            {

                // Luma is offset but not clamped at zero here, unlike in iyuv_to_rgb565.
                int y0 = (((int)(yuv420sp[yp+0])) & 0xff) - 16;
                int y1 = (((int)(yuv420sp[yp+(xIncrement * 1)])) & 0xff) - 16;
                int y2 = (((int)(yuv420sp[yp+(yIncrement + (xIncrement * 0))])) & 0xff) - 16;
                int y3 = (((int)(yuv420sp[yp+(yIncrement + (xIncrement * 1))])) & 0xff) - 16;
                int v = (((int)(yuv420sp[uvp++])) & 0xff) - 128;
                int u = (((int)(yuv420sp[uvp++])) & 0xff) - 128;
                               
                int y0_base = y0 * 1192;
                int r0 = y0_base + v * 1634;
                int g0 = y0_base - v * 833 - u * 400;
                int b0 = y0_base + u * 2066;                
   
                int y1_base = y1 * 1192;
                int r1 = y1_base + v * 1634;
                int g1 = y1_base - v * 833 - u * 400;
                int b1 = y1_base + u * 2066;
              
                int y2_base = y2 * 1192;
                int r2 = y2_base + v * 1634;
                int g2 = y2_base - v * 833 - u * 400;
                int b2 = y2_base + u * 2066;
             
                int y3_base = y3 * 1192;
                int r3 = y3_base + v * 1634;
                int g3 = y3_base - v * 833 - u * 400;
                int b3 = y3_base + u * 2066;
                                                
                // 262143 is 2^18-1, so after the low 10 bits are dropped each channel falls within
                // 0..255. For example, luma 235 with neutral chroma gives 219*1192 = 261048, and
                // 261048>>10 = 254.
                r0 = (r0 < 0) ? 0 : ((r0 > 262143) ? 262143 : r0);
                g0 = (g0 < 0) ? 0 : ((g0 > 262143) ? 262143 : g0);
                b0 = (b0 < 0) ? 0 : ((b0 > 262143) ? 262143 : b0);
                r1 = (r1 < 0) ? 0 : ((r1 > 262143) ? 262143 : r1);
                g1 = (g1 < 0) ? 0 : ((g1 > 262143) ? 262143 : g1);
                b1 = (b1 < 0) ? 0 : ((b1 > 262143) ? 262143 : b1);
                r2 = (r2 < 0) ? 0 : ((r2 > 262143) ? 262143 : r2);
                g2 = (g2 < 0) ? 0 : ((g2 > 262143) ? 262143 : g2);
                b2 = (b2 < 0) ? 0 : ((b2 > 262143) ? 262143 : b2);
                r3 = (r3 < 0) ? 0 : ((r3 > 262143) ? 262143 : r3);
                g3 = (g3 < 0) ? 0 : ((g3 > 262143) ? 262143 : g3);
                b3 = (b3 < 0) ? 0 : ((b3 > 262143) ? 262143 : b3);
                
				// (r<<6)&0xff0000 equals (r>>10)<<16, and the green and blue terms likewise place
				// value>>10 in bits 8 and 0.
				rgba[yp + (xIncrement * 0)+ (yIncrement * 0)] = 0xff000000
						| ((r0 << 6) & 0xff0000) 
						| ((g0 >> 2) & 0xff00)
						| ((b0 >> 10) & 0xff);
				rgba[yp + (xIncrement * 1)+ (yIncrement * 0)] = 0xff000000
						| ((r1 << 6) & 0xff0000)
						| ((g1 >> 2) & 0xff00)
						| ((b1 >> 10) & 0xff);
				rgba[yp + (xIncrement * 0)+ (yIncrement * 1)] = 0xff000000
						| ((r2 << 6) & 0xff0000)
						| ((g2 >> 2) & 0xff00)
						| ((b2 >> 10) & 0xff);
				rgba[yp + (xIncrement * 1)+ (yIncrement * 1)] = 0xff000000
						| ((r3 << 6) & 0xff0000)
						| ((g3 >> 2) & 0xff00)
						| ((b3 >> 10) & 0xff);          
                                
            }           
            // With even width, the block loop has advanced yp by width across the top row, so this
            // step skips the bottom row already written.
            yp += width;
        }
    }
	/**
	 * Reads planar input, with U at width*height and V at width*height*5/4. Each chroma row of
	 * width/2 bytes serves two luma rows through j>>1, and the output is packed the same way as in
	 * decodeYUV420SP.
	 */
	public static void iyuv_to_rgb565(int[] rgb565, byte[] yuv420sp, int width,
			int height) {
		int y, u, v;
		int r, g, b, rt, gt, bt;
		int y1192;
		int uvIdx_u = width * height;
		int uvIdx_v = width * height / 4 * 5;
		int uvIdx;
		int yIdx = 0;
		int uIdx;
		int vIdx;

		for (int j = 0; j < height; j++) {
			uvIdx = uvIdx_u + (j >> 1) * (width >> 1);
			uIdx = uvIdx;
			vIdx = uvIdx_v + (j >> 1) * (width >> 1);

			u = v = 0;
			for (int i = 0; i < width; i++, yIdx++) {
				y = (int) (yuv420sp[yIdx] & 0xff) - 16;
				if (y < 0)
					y = 0;
				// Chroma is read on even columns only, so each sample covers two adjacent pixels.
				if ((i & 1) == 0) {
					v = (int) (yuv420sp[vIdx++] & 0xff) - 128;
					u = (int) (yuv420sp[uIdx++] & 0xff) - 128;
				}

				y1192 = y * 1192;
				rt = y1192 + v * 1634;
				gt = y1192 - v * 833 - u * 400;
				bt = y1192 + u * 2066;

				r = (rt < 0) ? 0 : ((rt > 262143) ? 262143 : rt);
				g = (gt < 0) ? 0 : ((gt > 262143) ? 262143 : gt);
				b = (bt < 0) ? 0 : ((bt > 262143) ? 262143 : bt);

				rgb565[yIdx] = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}
}
