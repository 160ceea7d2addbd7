package net.rim.image;

/**
 * Class to represent images that have an associated colour palette. For the
 * most part this class works like RGBImage except for two methods: (1) the
 * method to read an image, which maps a colour image to an indexed colour
 * image using a specified colour palette size; (2) the reduceColours() method,
 * which performs colour quantization using a specified number of colours.
 * 
 */

public class PalettedImage extends Image {

	/**
	 * Internal method for allocation of native structures.
	 */
	protected native void allocateContext();

	/**
	 * Internal method for deallocation of native structures.
	 */
	protected native void freeContext();

	/**
	 * Internal method for reading specified image data into this PalettedImage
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
	 * Read data from an RGB image and convert it into a paletted image.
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
	 * Convert this paletted image into a new paletted image with the specified
	 * number of colors.
	 * 
	 * @param paletteSize
	 *            The number of colours in the resulting paletted image.
	 * @return An ImageResult object specifying whether the operation succeeded
	 *         or failed. If failure occurred, this object specifies why the
	 *         operation did not complete.
	 */
	public native ImageResult reduceColours(int paletteSize);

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
