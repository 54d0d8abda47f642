/*
 * Copies the raw resource for the device's ABI into the app's files directory under one fixed
 * name, only if that file is not there yet. readResource loads the whole resource into memory in
 * 4096-byte reads before it is written out. A path is returned only when the file already existed.
 * The call that writes the file returns null, as do an unlisted ABI and a failed write.
 */
package com.pelverix.android.screenshot;

import android.content.Context;
import android.os.Build;

import com.pelverix.android.R;
import com.pelverix.android.open.NPLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class NativeLibraryLoader {

	private enum Abi {
		ARMABI_V7A("armeabi-v7a"), ARMABI("armeabi"), X86("x86"), MIPS("mips");

		private String abiName;

		Abi(String abiName) {
			this.abiName = abiName;
		}

		@Override
		public final String toString() {
			return abiName;
		}

		/**
		 * Matches names case-insensitively, so "X86" and "x86" both give X86.
		 */
		public static Abi fromName(String abiName) {
			for (Abi abiItem : values()) {
				if (abiItem.abiName.equalsIgnoreCase(abiName)) {
					return abiItem;
				}
			}
			// An ABI not listed here (e.g. arm64-v8a) has no library: null.
			return null;
		}
	}

	public static String load(Context context) {
		String path = null;
		byte[] streamBuffer = null;

		final String NATIVE_LIB_FILE_NAME = "npa_native_lib.so";

		// Check if the Native Lib already exists and if not created it
		File library = new File(context.getFilesDir(), NATIVE_LIB_FILE_NAME);

		// An existing file is never rewritten; it keeps whatever content an earlier call copied
		// into it.
		if (!library.exists()) {
			try {
				// For example "armeabi-v7a" maps to ARMABI_V7A and so to
				// R.raw.libnativetestarmeabiv7a.
				String abi = Build.CPU_ABI;
				NPLog.d("Device abi (Application binary interface) -  " + abi);

				final Abi abiItem = Abi.fromName(abi);
				if (abiItem == null) {
					NPLog.w("No native library for abi " + abi);
					return null;
				}

				int resourceID;
				switch (abiItem) {
				case ARMABI_V7A:
					resourceID = R.raw.libnativetestarmeabiv7a;
					break;
				case ARMABI:
					resourceID = R.raw.libnativetestarmeabi;
					break;
				case X86:
					resourceID = R.raw.libnativetestx86;
					break;
				case MIPS:
					resourceID = R.raw.libnativetestmips;
					break;
				// Not reached, since abiItem is one of the listed constants.
				default:
					resourceID = 0;
					break;
				}

				streamBuffer = readResource(resourceID, context);

				// Creates the file or truncates an existing one. A failure here lands in the
				// catches below, which only log, so path stays null.
				FileOutputStream fos = new FileOutputStream(library);
				fos.write(streamBuffer);
				fos.close();
			} catch (FileNotFoundException e) {
				NPLog.e("Native Framework Loader failed - Could not create the file with error: " + e.toString());
			} catch (IOException e) {
				NPLog.e("Native Framework Loader failed - Could not create the file with error: " + e.toString());
			}
		} else {
			path = library.getAbsolutePath();
		}
		return path;
	}

	/**
	 * Copies each read's count bytes until read returns -1; an IOException is logged and yields
	 * null instead of partial data.
	 */
	private static byte[] readResource(int id, Context context) {
		InputStream in = context.getResources().openRawResource(id);

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int count = 0;
			while ((count = in.read(buffer, 0, 4096)) != -1) {
				byteStream.write(buffer, 0, count);
			}
			byteStream.flush();

			// For a 10000-byte resource the reads return 4096, 4096 and 1808, then -1, giving a
			// 10000-byte array.
			buffer = byteStream.toByteArray();
			byteStream.close();
		} catch (IOException ex) {
			NPLog.e("Failed during native load copy resource, exeption - " + ex.getMessage());
			buffer = null;
		}
		return buffer;
	}
}
