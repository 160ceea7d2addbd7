package net.rim.image;

/**
 * GrayImage is the grayscale representation of some image data. It allows the
 * serialisation of image data to and from the various supported image
 * formats. As well, operations such as binarization and resizing may be
 * performed on the image data.
 * 
 */
public class GrayImage extends Image {

	/**
	 * Internal method for allocation of native structures.
	 */
	protected native void allocateContext();

	/**
	 * Internal method for deallocation of native structures.
	 */
	protected native void freeContext();

	/**
	 * Internal method for reading specified image data into this GrayImage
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
	 * Read data from an RGB image and store the extracted grayscale data. If
	 * the useLuminance flag is set to false then red, green, and blue have
	 * equal weight in the resulting grayscale values. Otherwise, a more
	 * sophisticated computation is used that estimates the human perception of
	 * luminance.
	 * 
	 * @param rgbImage
	 *            An RGBImage object from which to extract luminance values.
	 * @param useLuminance
	 *            A boolean that indicates whether to use the more sophisticated
	 *            computation of color->gray conversion or the simpler case
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult read(RGBImage rgbImage, boolean useLuminance);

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

	/**
	 * Threshold the image to black and white.
	 * 
	 * @return An ImageResult object specifying whether the thresholding
	 *         operation succeeded.
	 */
	public native ImageResult binarize();

	/**
	 * Resize this GrayImage using the given filter.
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
	 * A convenience method provided to resize the grayscale image to the
	 * specified width by computing the height based on the desired width and
	 * the original aspect ratio.
	 * 
	 * @param newWidth
	 *            The new width of the image.
	 * @param resizeFilter
	 *            A ResizeFilter specifying which resampling routine to use.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult resize(int newWidth, ResizeFilter resizeFilter);
}
