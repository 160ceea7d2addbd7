package net.rim.image;

/**
 * DCTImage represents a set of encoded DCT coefficients. As with the RGBImage
 * and GrayImage classes, these objects can be serialised to and from a given
 * image format. DCTImage also allows for easy resizing and quality reduction of
 * JPEG data.
 * 
 */
public class DCTImage extends Image {

	/**
	 * Internal method for allocation of native structures.
	 */
	protected native void allocateContext();

	/**
	 * Internal method for deallocation of native structures.
	 */
	protected native void freeContext();

	/**
	 * Read the specified image data into this DCTImage object. DCT
	 * coefficients can only be read from JPEG data.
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
	 * Read coefficients for a given RGBImage.
	 * 
	 * @param rgbImage
	 *            An RGBImage object whose image data is to be read as if it
	 *            were just read from a JPEG.
	 * @param desiredQuality
	 *            An ImageQuality object that is used to specify which quality
	 *            level to code the image data at.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 * 
	 */
	public native ImageResult read(RGBImage rgbImage, ImageQuality desiredQuality);

	/**
	 * Resize this DCT image to the specified width and height.
	 * 
	 * @param newWidth
	 *            The new width of the image.
	 * @param newHeight
	 *            The new height of the image.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult resize(int newWidth, int newHeight);

	/**
	 * Reduce the quality of this DCTImage object to the given quality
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
	 * Internal method that saves the represented image data into a format
	 * specified by the format argument.
	 * 
	 * @param format
	 *            Save the image data to this format.
	 * 
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult save(ImageFormat format);

}
