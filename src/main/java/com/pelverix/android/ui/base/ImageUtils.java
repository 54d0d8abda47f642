package com.pelverix.android.ui.base;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelverix.android.open.NPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers: blurring a screenshot into a background and writing bitmaps to files.
 */
public final class ImageUtils {

	/**
	 * The blur works on a copy scaled down by this factor, which also softens the image.
	 */
	private static final int SCALE_DOWN = 4;

	/**
	 * Half the width of the box that each of the passes averages over.
	 */
	private static final int RADIUS = 3;

	private static final int PASSES = 3;

	private ImageUtils() {
	}

	/**
	 * Returns a blurred copy, a quarter of the source's size, of the source. Three passes of a box
	 * blur, horizontal then vertical, come close to a gaussian blur.
	 */
	public static Bitmap blurBitmap(Context context, Bitmap source) {
		final int width = Math.max(1, source.getWidth() / SCALE_DOWN);
		final int height = Math.max(1, source.getHeight() / SCALE_DOWN);
		final Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
		final int[] pixels = new int[width * height];
		scaled.getPixels(pixels, 0, width, 0, 0, width, height);
		final int[] buffer = new int[pixels.length];
		for (int pass = 0; pass < PASSES; pass++) {
			boxBlur(pixels, buffer, width, height, 1, width);
			boxBlur(buffer, pixels, height, width, width, 1);
		}
		final Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		blurred.setPixels(pixels, 0, width, 0, 0, width, height);
		if (scaled != source) {
			scaled.recycle();
		}
		return blurred;
	}

	/**
	 * Averages each pixel with its neighbours along one direction.
	 *
	 * @param lines The number of lines along that direction.
	 * @param length The pixels in one line.
	 * @param step The index distance between neighbours in a line.
	 * @param lineStep The index distance between the starts of two lines.
	 */
	private static void boxBlur(int[] in, int[] out, int lines, int length, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			final int start = line * lineStep;
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, count = 0;
				for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
					final int pixel = in[start + k * step];
					a += pixel >>> 24;
					r += (pixel >> 16) & 0xff;
					g += (pixel >> 8) & 0xff;
					b += pixel & 0xff;
					count++;
				}
				out[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
			}
		}
	}

	/**
	 * Writes the bitmap to the file.
	 *
	 * @param quality From 0 to 1, as the server's settings give it; PNG ignores it.
	 */
	public static void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, float quality, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(format, Math.max(0, Math.min(100, (int) (quality * 100))), out);
		} catch (IOException e) {
			NPLog.e("Failed to save bitmap to " + file + ": " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					NPLog.e("Failed to close " + file + ": " + e);
				}
			}
		}
	}
}
