package net.rim.image;

/**
 * RGBImage is the colour representation of some image data, with an alpha
 * channel. It allows the serialisation of image data to and from the various
 * supported image formats, and it is the source from which GrayImage,
 * PalettedImage, ProgressiveImage, DCTImage and WaveletImage objects are made.
 * 
 */
public class RGBImage extends Image {

	/**
	 * Internal method for allocation of native structures.
	 */
	protected native void allocateContext();

	/**
	 * Internal method for deallocation of native structures.
	 */
	protected native void freeContext();

	/**
	 * Internal method for reading specified image data into this RGBImage
	 * object.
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
	 * Resize this RGBImage using the given filter.
	 * 
	 * @param newWidth
	 *            The new width of the image.
	 * @param newHeight
	 *            The new height of the image.
	 * @param resizeFilter
	 *            A ResizeFilter specifying which resampling routine to use.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult resize(int newWidth, int newHeight,
			ResizeFilter resizeFilter);

	/**
	 * Internal method that saves the represented image data into a format
	 * specified by the format argument.
	 * 
	 * @param format
	 *            Save the image data to this format.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult save(ImageFormat format);
}
