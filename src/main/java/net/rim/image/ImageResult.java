/*
 * Fixed set of operation outcomes as singleton instances with codes 0 to 8, where 0 is NO_ERROR;
 * the private constructor means callers test results by identity, as MSE does with res !=
 * ImageResult.NO_ERROR.
 */
package net.rim.image;

/**
 * An enumeration representing various possible results returned by image
 * operations such as resizing, converting to a new format, or reading from a
 * given format.
 * 
 */
public final class ImageResult {
	private int m_Type;

	private ImageResult(int type) {
		m_Type = type;
	}

	public int getType() {
		return m_Type;
	}

	/**
	 * Each of the nine instances has its own branch, tested in a different order from their codes;
	 * the last return covers any instance without one.
	 */
	public String toString() {

		if (this == ERROR_IN_IMAGE_DATA)
			return "Error In Image Data";

		if (this == UNSUPPORTED_IMAGE_TYPE)
			return "Unsupported Image Type";

		if (this == UNSUPPORTED_PNG_TYPE)
			return "Unsupported PNG Type";

		if (this == UNSUPPORTED_OPERATION)
			return "Unsupported Operation";

		if (this == NO_ERROR)
			return "No Error";

		if (this == JPEG_QUALITY_TOO_HIGH)
			return "Requested JPEG Quality Too High For Source File";

		if (this == UNSUPPORTED_PALETTE_SIZE)
			return "Unsupported Palette Size For The Requested Image Format";

		if (this == INVALID_CROP_DIMENSIONS)
			return "Invalid Crop Dimensions Given";

		if (this == OUT_OF_MEMORY)
			return "Out Of Memory";

		return "Unrecognized Result";
	}

	/**
	 * Code 0 is success and every other code is a kind of failure, so a new result needs its
	 * instance here and a branch in toString.
	 */
	public static final ImageResult NO_ERROR = new ImageResult(0);

	public static final ImageResult UNSUPPORTED_IMAGE_TYPE = new ImageResult(1);

	public static final ImageResult UNSUPPORTED_PNG_TYPE = new ImageResult(2);

	public static final ImageResult UNSUPPORTED_OPERATION = new ImageResult(3);

	public static final ImageResult ERROR_IN_IMAGE_DATA = new ImageResult(4);

	public static final ImageResult JPEG_QUALITY_TOO_HIGH = new ImageResult(5);

	public static final ImageResult UNSUPPORTED_PALETTE_SIZE = new ImageResult(6);

	public static final ImageResult INVALID_CROP_DIMENSIONS = new ImageResult(7);

	public static final ImageResult OUT_OF_MEMORY = new ImageResult(8);

}
