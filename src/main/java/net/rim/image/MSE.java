package net.rim.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class MSE {

	static native double JpegMSE(String filenameA, String filenameB);

	static native double JpegMSE(byte[] imageDataA, int lengthA,
			byte[] imageDataB, int lengthB);

	static native double RdiJpegMSE(byte[] imageDataA, int lengthA,
			byte[] imageDataB, int lengthB);

	static native double PngJpegMSE(String filenameA, String filenameB);

	static native double PngJpegMSE(byte[] imageDataA, int lengthA,
			byte[] imageDataB, int lengthB);

	static native double RgbMSE(RGBImage a, RGBImage b);

	public static void main(String[] args) {
		// Needs logname, original and compressed; a fourth argument naming a log file is optional.
		if (args.length < 3) {
			usage();
			return;
		}

		// Load native image library so we can calculate the MSE
		System.loadLibrary("image");

		PrintStream out = null;
		if (args.length >= 4) {
			try {
				// Append mode lets repeated runs add rows to the same log file instead of
				// overwriting it.
				out = new PrintStream(new FileOutputStream(args[3], true));
			} catch (FileNotFoundException e) {
				System.err.println("Could not open " + args[3]
						+ " in append mode, logging to stdout");
				out = System.out;
			}
		} else {
			out = System.out;
		}

		String logName = args[0];
		String original = args[1];
		String compressed = args[2];

		File imageFileOriginal;
		FileInputStream imageFileInputStreamOriginal;

		try {
			imageFileOriginal = new File(original);
			imageFileInputStreamOriginal = new FileInputStream(
					imageFileOriginal);
		} catch (FileNotFoundException e) {
			System.err.println("Could not open " + original + ", quitting.");
			// The ",,,-1" row keeps the same four columns as a success row, so the log stays
			// parseable.
			out.println(logName + ",,,-1");
			return;
		}

		File imageFileCompressed;
		FileInputStream imageFileInputStreamCompressed;

		try {
			imageFileCompressed = new File(compressed);
			imageFileInputStreamCompressed = new FileInputStream(
					imageFileCompressed);
		} catch (FileNotFoundException e) {
			System.err.println("Could not open " + compressed + ", quitting.");
			out.println(logName + ",,,-1");
			try {
				imageFileInputStreamOriginal.close();
			} catch (IOException e1) {
			}
			return;
		}

		byte[] originalDataArray = null;
		byte[] compressedDataArray = null;
		try {
			// Read data for both original and compressed into byte arrays
			originalDataArray = new byte[(int) imageFileOriginal.length()];
			imageFileInputStreamOriginal.read(originalDataArray);

			compressedDataArray = new byte[(int) imageFileCompressed.length()];
			imageFileInputStreamCompressed.read(compressedDataArray);
		} catch (IOException e) {
			System.err.println("Error reading image");
			System.err.println(e.getMessage());
			out.println(logName + ",,,-1");
			return;
		} finally {
			try {
				imageFileInputStreamOriginal.close();
				imageFileInputStreamCompressed.close();
			} catch (IOException e) {
			}
		}

		// Call routine to calculate the MSE
		calcMSE(original, compressed, originalDataArray,
				compressedDataArray, true, out, logName);
	}

	/**
	 * Function to calculate MSE given two byte arrays
	 * 
	 * @param originalDataArray
	 *            byte array containing original
	 * @param compressedDataArray
	 *            byte array containing compressed
	 * @return average pixel MSE or -1 if an error occurred
	 */
	public static double calcMSE(byte[] originalDataArray,
			byte[] compressedDataArray) {
		// Logging is off here, so the result is returned; the null file names only appear in error
		// messages.
		return calcMSE(null, null, originalDataArray, compressedDataArray,
				false, null, null);
	}

	/**
	 * Function to calculate MSE given two byte arrays
	 * 
	 * @param original
	 *            name of original image file
	 * @param compressed
	 *            name of compressed image file
	 * @param originalDataArray
	 *            byte array containing original
	 * @param compressedDataArray
	 *            byte array containing compressed
	 * @param logResult
	 *            if true results are logged to out with logName
	 * @param out
	 *            PrintStream to use for logging if logResult is true
	 * @param logName
	 *            name of results when logging
	 * @return average pixel MSE, or -1 if an error occurred or the result was
	 *         logged
	 */
	public static double calcMSE(String original, String compressed,
			byte[] originalDataArray, byte[] compressedDataArray,
			boolean logResult, PrintStream out, String logName) {

		// Null input returns -1 without writing a log row, even when logResult is true.
		if (originalDataArray == null || compressedDataArray == null) {
			System.err.println("At least one of the byte arrays was null!");
			return -1;
		}

		ImageFormat originalImageFormat = null;
		ImageFormat compressedImageFormat = null;

		double mse = 0;

		ImageSniffer originalSniffer = null;
		ImageSniffer compressedSniffer = null;

		boolean wasResized;
		boolean hasAlpha;

		// The finally block makes sure we free the resources allocated in the
		// process
		try {
			originalSniffer = new ImageSniffer();
			compressedSniffer = new ImageSniffer();

			// Sniff image
			originalSniffer.sniff(originalDataArray, 0, originalDataArray.length);
			compressedSniffer.sniff(compressedDataArray, 0, compressedDataArray.length);

			originalImageFormat = originalSniffer.getFormat();
			compressedImageFormat = compressedSniffer.getFormat();
			// Compares the sniffed dimensions only; the flag just labels the log row and does not
			// change which routine runs.
			wasResized = (originalSniffer.getWidth() != compressedSniffer.getWidth() || originalSniffer
					.getHeight() != compressedSniffer.getHeight());
			// Alpha is reported if the sniffer saw transparency or the original format carries an
			// alpha channel, whatever the compressed format is.
			hasAlpha = originalSniffer.hasTransparency()
					|| originalImageFormat == ImageFormat.PNG_RGBA
					|| originalImageFormat == ImageFormat.PNG_GRAY_ALPHA;

			// The JPEG-specific routines are used only when the original is JPEG and both images
			// have the same size. Any other pair is decoded to RGB and compared pixel by pixel.
			if (originalImageFormat == ImageFormat.JPEG
					&& compressedImageFormat == ImageFormat.JPEG
					&& originalSniffer.getWidth() == compressedSniffer.getWidth()
					&& originalSniffer.getHeight() == compressedSniffer.getHeight()) {
				// Use efficient JPEG MSE calculation routine
				mse = JpegMSE(originalDataArray, originalDataArray.length,
						compressedDataArray, compressedDataArray.length);
			} else if (originalImageFormat == ImageFormat.JPEG
					&& compressedImageFormat == ImageFormat.RIM_DCT_IMAGE
					&& originalSniffer.getWidth() == compressedSniffer.getWidth()
					&& originalSniffer.getHeight() == compressedSniffer.getHeight()) {
				// Use efficient JPEG MSE calculation routine
				mse = RdiJpegMSE(originalDataArray, originalDataArray.length,
						compressedDataArray, compressedDataArray.length);

			} else {

				RGBImage originalRGB = null;
				RGBImage compareRGB = null;

				// The inner finally frees both RGB images even when a read fails and throws,
				// before the outer catch logs the failure.
				try {
					// Load original image as RGB
					originalRGB = new RGBImage();
					ImageResult res = originalRGB.read(originalImageFormat,
							originalDataArray, 0, originalDataArray.length);

					if (res != ImageResult.NO_ERROR) {
						throw new Exception("Error reading " + original + ": "
								+ res);
					}

					// Load compressed image as RGB
					compareRGB = new RGBImage();
					ImageResult compareRes = compareRGB.read(
							compressedImageFormat, compressedDataArray, 0,
							compressedDataArray.length);

					if (compareRes != ImageResult.NO_ERROR) {
						throw new Exception("Error reading " + compressed
								+ ": " + compareRes);
					}

					// Call routine to calculate the MSE
					mse = RgbMSE(originalRGB, compareRGB);
				} finally {
					if (originalRGB != null)
						originalRGB.freeNativeResources();
					if (compareRGB != null)
						compareRGB.freeNativeResources();
				}
			}
		} catch (Exception e) {
			System.err.println("Exception: " + e);

			if (logResult && out != null) {
				// Log catastrophic failure to log file
				out.println(logName + ",,,-1");
			}
			return -1;
		} finally {
			// Both sniffers are freed on every path, including the -1 return from the catch block.
			if (originalSniffer != null)
				originalSniffer.freeNativeResources();
			if (compressedSniffer != null)
				compressedSniffer.freeNativeResources();
		}

		// If logResult is true, write result to the logfile
		if (logResult && out != null) {
			// Writes a CSV row: log name, "resized" or empty, "alpha" or empty, then the MSE to
			// two decimals. For example: "img1,resized,,12.34".
			out.printf("%s,%s,%s,%.2f\n", logName, (wasResized ? "resized"
					: ""), (hasAlpha ? "alpha" : ""), mse);
			// A logged result returns -1, so the caller gets the MSE value only when logResult is
			// false.
			return -1;
		}

		return mse;
	}

	private static void usage() {
		System.err
				.println("Usage: MSE logname original compressed (logfile)");
		System.err.println("If logfile is omitted, stdout is used.");
	}
}
