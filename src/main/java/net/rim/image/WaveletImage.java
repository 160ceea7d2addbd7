package net.rim.image;

/**
 * WaveletImage represents image data coded with a reversible integer wavelet
 * transform. Its coefficients are sent in segments, the "bit planes" of the
 * stream, whose order depends on the version: most significant magnitude bit
 * first (VERSION_1, VERSION_2_QUALITY) or coarsest resolution first
 * (VERSION_2_RESOLUTION). As with DCTImage, the quality of the data may be
 * reduced.
 * 
 */
public class WaveletImage extends Image {

	/**
	 * An enumeration of the stream layouts a WaveletImage can save.
	 */
	public static final class Version {
		private int m_Type;

		/**
		 * The constructor is private, so only the three constants exist.
		 */
		private Version(int type) {
			m_Type = type;
		}

		public int getType() {
			return m_Type;
		}
	}

	public static final Version VERSION_1 = new Version(1);

	public static final Version VERSION_2_QUALITY = new Version(2);

	public static final Version VERSION_2_RESOLUTION = new Version(3);

	/**
	 * The stream layout used by save.
	 */
	protected Version m_Version;

	/**
	 * Creates a WaveletImage that saves in VERSION_1.
	 */
	public WaveletImage() {
		this(VERSION_1);
	}

	/**
	 * Creates a WaveletImage that saves in the given version.
	 * 
	 * @param version
	 *            The stream layout to save.
	 */
	public WaveletImage(Version version) {
		m_Version = version;
	}

	/**
	 * Internal method for allocation of native structures.
	 */
	protected native void allocateContext();

	/**
	 * Internal method for deallocation of native structures.
	 */
	protected native void freeContext();

	/**
	 * Read the specified image data into this WaveletImage object.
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
	 * Read the specified image data, storing an identifier in the header of
	 * the streams this object saves.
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
	 * @param id
	 *            The identifier bytes.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult read(ImageFormat format, byte[] imageData,
			int offset, int length, byte[] id);

	/**
	 * Code the pixels of an RGBImage at the given quality.
	 * 
	 * @param rgbImage
	 *            The RGB image object from which to read pixel data.
	 * @param desiredQuality
	 *            An ImageQuality object that is used to specify which quality
	 *            level to code the image data at.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult read(RGBImage rgbImage, ImageQuality desiredQuality);

	/**
	 * Code the pixels of an RGBImage at the given quality, storing an
	 * identifier in the header of the streams this object saves.
	 * 
	 * @param rgbImage
	 *            The RGB image object from which to read pixel data.
	 * @param desiredQuality
	 *            An ImageQuality object that is used to specify which quality
	 *            level to code the image data at.
	 * @param id
	 *            The identifier bytes.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult read(RGBImage rgbImage,
			ImageQuality desiredQuality, byte[] id);

	/**
	 * Reduce the quality of this WaveletImage object to the given quality
	 * specifier.
	 * 
	 * @param desiredQuality
	 *            An ImageQuality object that is used to specify which quality
	 *            level to reduce down to.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult reduceQuality(ImageQuality desiredQuality);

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
