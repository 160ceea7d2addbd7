package net.rim.image;

/**
 * ProgressiveImage is a paletted image whose colour indices are sent as bit
 * planes, most significant plane first, so that the first planes already give
 * a coarse picture. Like PalettedImage it reads palette formats or maps a
 * colour image to a palette, and its colours may be reduced.
 * 
 */
public class ProgressiveImage extends Image {

	/**
	 * Internal method for allocation of native structures.
	 */
	protected native void allocateContext();

	/**
	 * Internal method for deallocation of native structures.
	 */
	protected native void freeContext();

	/**
	 * Internal method for reading specified image data into this
	 * ProgressiveImage object.
	 * 
	 * @param format
	 *            The image format to read.
	 * @param imageData
	 *            The image data to read.
	 * @param offset
	 *            Offset from the start of <code>imageData</code> for the data
	 *            to be read.
	 * @param length
	 *            Length from the offset within <code>imageData</code> that
	 *            should be read.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult read(ImageFormat format, byte[] imageData,
			int offset, int length);

	/**
	 * Read data from an RGB image and convert it into a progressive image.
	 * 
	 * @param rgbImage
	 *            The RGB image object from which to read pixel data.
	 * @param paletteSize
	 *            The number of colours in the resulting paletted image.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult read(RGBImage rgbImage, int paletteSize);

	/**
	 * Convert this progressive image into one with the specified number of
	 * colours.
	 * 
	 * @param paletteSize
	 *            The number of colours in the resulting paletted image.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult reduceColours(int paletteSize);

	/**
	 * Internal method that saves every bit plane of the represented image
	 * data into a format specified by the format argument.
	 * 
	 * @param format
	 *            Save the image data to this format.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult save(ImageFormat format);

	/**
	 * Save a run of bit planes into a stream of their own.
	 * 
	 * @param format
	 *            Save the image data to this format.
	 * @param firstBitPlane
	 *            The first bit plane to save, 0 being the most significant.
	 * @param numBitPlanes
	 *            The number of bit planes to save.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult save(ImageFormat format, int firstBitPlane,
			int numBitPlanes);

	/**
	 * Returns the number of bit planes that a whole save writes.
	 * 
	 * @return The number of bit planes.
	 */
	public native int getNumBitPlanes();

	/**
	 * Returns the number of bit planes that a saved stream holds.
	 * 
	 * @param imageData
	 *            The saved stream.
	 * @param offset
	 *            Offset of the stream within <code>imageData</code>.
	 * @param length
	 *            Length of the stream.
	 * @return The number of bit planes, or 0 or less if the data is not such
	 *         a stream.
	 */
	public static native int getNumBitPlanes(byte[] imageData, int offset,
			int length);

	/**
	 * Finds the byte range of each bit plane within a saved stream. The ranges
	 * follow each other from the start of the stream to its end, so the first
	 * k of them together form a stream of the first k bit planes.
	 * 
	 * @param imageData
	 *            The saved stream.
	 * @param offset
	 *            Offset of the stream within <code>imageData</code>.
	 * @param length
	 *            Length of the stream.
	 * @param offsets
	 *            Receives the offset of each bit plane.
	 * @param lengths
	 *            Receives the length of each bit plane.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public static native ImageResult getBitPlaneOffsets(byte[] imageData,
			int offset, int length, int[] offsets, int[] lengths);
}
