/*
 * Defines a closed set of image formats as shared singleton instances, each carrying a numeric
 * code that is also published as an int constant. The constructor is private, so callers obtain
 * formats only through the static fields and compare them with ==, as MSE does with sniffed
 * formats. toString, getFileSuffix and getMimeType each walk a chain of identity tests and return
 * a fixed string for the matching instance. Adding a format therefore needs a new code, a new
 * instance and a branch in all three methods.
 */
package net.rim.image;

/**
 * An enumeration representing various image formats.
 * 
 */

public final class ImageFormat {
	/**
	 * Numeric code set once by the constructor; it equals one of the N_ constants below, for
	 * example 1 for JPEG.
	 */
	private int m_Type;

	/**
	 * Codes run from 0 for UNKNOWN to 28 for WMF with no gaps, and each is passed to exactly one
	 * instance at the end of the class, so getType() on an instance returns its matching constant
	 * and callers can switch on these values.
	 */
	public static final int N_UNKNOWN = 0;

	public static final int N_JPEG = 1;

	public static final int N_GIF = 2;

	public static final int N_PNG_PALETTE = 3;

	public static final int N_PNG_RGB = 4;

	public static final int N_PNG_RGBA = 5;

	public static final int N_PNG_GRAY = 6;

	public static final int N_PNG_GRAY_ALPHA = 7;

	public static final int N_TIFF_PALETTE = 8;

	public static final int N_TIFF_RGB = 9;

	public static final int N_TIFF_RGBA = 10;

	public static final int N_TIFF_GRAY = 11;

	public static final int N_TIFF_GRAY_ALPHA = 12;

	public static final int N_BMP_PALETTE = 13;

	public static final int N_BMP_RGB = 14;

	public static final int N_BMP_RGBA = 15;

	public static final int N_WPG_PALETTE = 16;

	public static final int N_WPG_RGB = 17;

	public static final int N_WPG_RGBA = 18;

	public static final int N_WPG_GRAY = 19;

	public static final int N_RIM_DCT_IMAGE = 20;

	public static final int N_RIM_PALETTED_IMAGE = 21;

	public static final int N_RIM_PROGRESSIVE_IMAGE = 22;

	public static final int N_RIM_WAVELET_IMAGE = 23;

	public static final int N_PAM_RGB = 24;

	public static final int N_PAM_RGBA = 25;

	public static final int N_PAM_GRAY = 26;

	public static final int N_PAM_GRAY_ALPHA = 27;

	public static final int N_WMF = 28;

	/**
	 * Private so that the instances declared below are the only ones, which the identity checks in
	 * the methods rely on.
	 */
	private ImageFormat(int type) {
		m_Type = type;
	}

	/**
	 * Returns the numeric code, for example 4 for PNG_RGB.
	 */
	public int getType() {
		return m_Type;
	}

	/**
	 * Returns a readable label, telling apart variants of one container, such as PNG_RGB and
	 * PNG_RGBA, by a parenthesised suffix; the last return covers any instance without a branch.
	 */
	public String toString() {

		if (this == JPEG)
			return "JPEG";

		if (this == GIF)
			return "GIF";

		if (this == PNG_PALETTE)
			return "PNG (Palette)";

		if (this == PNG_RGB)
			return "PNG (RGB)";

		if (this == PNG_RGBA)
			return "PNG (RGB+Alpha)";

		if (this == PNG_GRAY)
			return "PNG (Grayscale)";

		if (this == PNG_GRAY_ALPHA)
			return "PNG (Grayscale+Alpha)";

		if (this == TIFF_PALETTE)
			return "TIFF (Palette)";

		if (this == TIFF_RGB)
			return "TIFF (RGB)";

		if (this == TIFF_RGBA)
			return "TIFF (RGB+Alpha)";

		if (this == TIFF_GRAY)
			return "TIFF (Grayscale)";

		if (this == TIFF_GRAY_ALPHA)
			return "TIFF (Grayscale+Alpha)";

		if (this == BMP_PALETTE)
			return "BMP (Palette)";

		if (this == BMP_RGB)
			return "BMP (RGB)";

		if (this == BMP_RGBA)
			return "BMP (RGB+Alpha)";

		if (this == WPG_PALETTE)
			return "WPG (Palette)";

		if (this == WPG_RGB)
			return "WPG (RGB)";

		if (this == WPG_RGBA)
			return "WPG (RGB+Alpha)";

		if (this == WPG_GRAY)
			return "WPG (Grayscale)";

		if (this == RIM_DCT_IMAGE)
			return "RIM DCT Image";

		if (this == RIM_PALETTED_IMAGE)
			return "RIM Paletted Image";

		if (this == RIM_PROGRESSIVE_IMAGE)
			return "RIM Progressive Image";

		if (this == RIM_WAVELET_IMAGE)
			return "RIM Wavelet Image";

		if (this == PAM_RGB)
			return "PAM (RGB)";

		if (this == PAM_RGBA)
			return "PAM (RGB+Alpha)";

		if (this == PAM_GRAY)
			return "PAM (Grayscale)";

		if (this == PAM_GRAY_ALPHA)
			return "PAM (Grayscale+Alpha)";

		if (this == WMF)
			return "WMF";

		// UNKNOWN, the format ImageSniffer starts from, has its own label, so "Unrecognized
		// Format" is left for instances with no branch.
		if (this == UNKNOWN)
			return "Unknown";

		return "Unrecognized Format";
	}

	/**
	 * Maps each format to an extension with its leading dot; the mapping is lossy, since all five
	 * PNG variants give ".png" and all four PAM variants give ".pam", so a suffix cannot be turned
	 * back into one format.
	 */
	public String getFileSuffix() {
		if (this == JPEG)
			return ".jpg";

		if (this == GIF)
			return ".gif";

		if (this == PNG_PALETTE)
			return ".png";

		if (this == PNG_RGB)
			return ".png";

		if (this == PNG_RGBA)
			return ".png";

		if (this == PNG_GRAY)
			return ".png";

		if (this == PNG_GRAY_ALPHA)
			return ".png";

		if (this == TIFF_PALETTE)
			return ".tif";

		if (this == TIFF_RGB)
			return ".tif";

		if (this == TIFF_RGBA)
			return ".tif";

		if (this == TIFF_GRAY)
			return ".tif";

		if (this == TIFF_GRAY_ALPHA)
			return ".tif";

		if (this == BMP_PALETTE)
			return ".bmp";

		if (this == BMP_RGB)
			return ".bmp";

		if (this == BMP_RGBA)
			return ".bmp";

		if (this == WPG_PALETTE)
			return ".wpg";

		if (this == WPG_RGB)
			return ".wpg";

		if (this == WPG_RGBA)
			return ".wpg";

		if (this == WPG_GRAY)
			return ".wpg";

		if (this == RIM_DCT_IMAGE)
			return ".rdi";

		if (this == RIM_PALETTED_IMAGE)
			return ".rpi";

		if (this == RIM_PROGRESSIVE_IMAGE)
			return ".rgi";

		if (this == RIM_WAVELET_IMAGE)
			return ".rwi";

		if (this == PAM_RGB)
			return ".pam";

		if (this == PAM_RGBA)
			return ".pam";

		if (this == PAM_GRAY)
			return ".pam";

		if (this == PAM_GRAY_ALPHA)
			return ".pam";

		if (this == WMF)
			return ".wmf";

		// UNKNOWN still gets the generic ".img", so only an instance without a branch yields the
		// empty string.
		if (this == UNKNOWN)
			return ".img";

		return "";
	}

	/**
	 * Same identity chain as getFileSuffix but yielding a MIME type; the four RIM formats and
	 * UNKNOWN use "image/x-" names such as "image/x-rdi", and an unmatched instance gets the empty
	 * string.
	 */
	public String getMimeType() {
		if (this == JPEG)
			return "image/jpeg";

		if (this == GIF)
			return "image/gif";

		if (this == PNG_PALETTE)
			return "image/png";

		if (this == PNG_RGB)
			return "image/png";

		if (this == PNG_RGBA)
			return "image/png";

		if (this == PNG_GRAY)
			return "image/png";

		if (this == PNG_GRAY_ALPHA)
			return "image/png";

		if (this == TIFF_PALETTE)
			return "image/tiff";

		if (this == TIFF_RGB)
			return "image/tiff";

		if (this == TIFF_RGBA)
			return "image/tiff";

		if (this == TIFF_GRAY)
			return "image/tiff";

		if (this == TIFF_GRAY_ALPHA)
			return "image/tiff";

		if (this == BMP_PALETTE)
			return "image/bmp";

		if (this == BMP_RGB)
			return "image/bmp";

		if (this == BMP_RGBA)
			return "image/bmp";

		if (this == WPG_PALETTE)
			return "image/wpg";

		if (this == WPG_RGB)
			return "image/wpg";

		if (this == WPG_RGBA)
			return "image/wpg";

		if (this == WPG_GRAY)
			return "image/wpg";

		if (this == RIM_DCT_IMAGE)
			return "image/x-rdi";

		if (this == RIM_PALETTED_IMAGE)
			return "image/x-rpi";

		if (this == RIM_PROGRESSIVE_IMAGE)
			return "image/x-rgi";

		if (this == RIM_WAVELET_IMAGE)
			return "image/x-rwi";

		if (this == PAM_RGB)
			return "image/pam";

		if (this == PAM_RGBA)
			return "image/pam";

		if (this == PAM_GRAY)
			return "image/pam";

		if (this == PAM_GRAY_ALPHA)
			return "image/pam";

		if (this == WMF)
			return "image/wmf";

		if (this == UNKNOWN)
			return "image/x-unknown";

		return "";
	}

	/**
	 * Instances are created in code order during class initialisation; the methods above refer to
	 * them by field, so each format needs both its field here and its branches above.
	 */
	public static final ImageFormat UNKNOWN = new ImageFormat(N_UNKNOWN);

	public static final ImageFormat JPEG = new ImageFormat(N_JPEG);

	public static final ImageFormat GIF = new ImageFormat(N_GIF);

	public static final ImageFormat PNG_PALETTE = new ImageFormat(
			N_PNG_PALETTE);

	public static final ImageFormat PNG_RGB = new ImageFormat(
			N_PNG_RGB);

	public static final ImageFormat PNG_RGBA = new ImageFormat(
			N_PNG_RGBA);

	public static final ImageFormat PNG_GRAY = new ImageFormat(
			N_PNG_GRAY);

	public static final ImageFormat PNG_GRAY_ALPHA = new ImageFormat(
			N_PNG_GRAY_ALPHA);

	public static final ImageFormat TIFF_PALETTE = new ImageFormat(
			N_TIFF_PALETTE);

	public static final ImageFormat TIFF_RGB = new ImageFormat(
			N_TIFF_RGB);

	public static final ImageFormat TIFF_RGBA = new ImageFormat(
			N_TIFF_RGBA);

	public static final ImageFormat TIFF_GRAY = new ImageFormat(
			N_TIFF_GRAY);

	public static final ImageFormat TIFF_GRAY_ALPHA = new ImageFormat(
			N_TIFF_GRAY_ALPHA);

	public static final ImageFormat BMP_PALETTE = new ImageFormat(N_BMP_PALETTE);

	public static final ImageFormat BMP_RGB = new ImageFormat(N_BMP_RGB);

	public static final ImageFormat BMP_RGBA = new ImageFormat(N_BMP_RGBA);

	public static final ImageFormat WPG_PALETTE = new ImageFormat(
			N_WPG_PALETTE);

	public static final ImageFormat WPG_RGB = new ImageFormat(
			N_WPG_RGB);

	public static final ImageFormat WPG_RGBA = new ImageFormat(
			N_WPG_RGBA);

	public static final ImageFormat WPG_GRAY = new ImageFormat(
			N_WPG_GRAY);

	public static final ImageFormat RIM_DCT_IMAGE = new ImageFormat(
			N_RIM_DCT_IMAGE);

	public static final ImageFormat RIM_PALETTED_IMAGE = new ImageFormat(
			N_RIM_PALETTED_IMAGE);

	public static final ImageFormat RIM_PROGRESSIVE_IMAGE = new ImageFormat(
			N_RIM_PROGRESSIVE_IMAGE);

	public static final ImageFormat RIM_WAVELET_IMAGE = new ImageFormat(
			N_RIM_WAVELET_IMAGE);

	public static final ImageFormat PAM_RGB = new ImageFormat(N_PAM_RGB);

	public static final ImageFormat PAM_RGBA = new ImageFormat(N_PAM_RGBA);

	public static final ImageFormat PAM_GRAY = new ImageFormat(N_PAM_GRAY);

	public static final ImageFormat PAM_GRAY_ALPHA = new ImageFormat(
			N_PAM_GRAY_ALPHA);

	public static final ImageFormat WMF = new ImageFormat(
			N_WMF);
}
