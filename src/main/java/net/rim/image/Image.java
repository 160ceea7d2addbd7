package net.rim.image;

/**
 * A base class that provides common functionality for all supported image data
 * representations (color, grayscale, etc).
 * 
 */

public abstract class Image {

	/**
	 * Memory reserved to hold saved image data.
	 */
	protected byte[] m_SavedImageData;

	/**
	 * The length of the saved image that is in m_SavedImageData.
	 */
	protected int m_SavedImageLength;

	/**
	 * Internal pointer that is used to access the native implementation and
	 * contexts.
	 */
	protected long m_lContext;

	/**
	 * Boolean flag that tracks whether the m_lContext has been freed.
	 */
	protected boolean m_NativeResourcesFreed = true;

	/**
	 * The default constructor allocates the native class structures.
	 */
	public Image() {
		// The flag is cleared only after allocateContext returns, so if allocation throws,
		// finalize sees the initial true and skips freeContext.
		allocateContext();
		m_NativeResourcesFreed = false;
	}

	/**
	 * Returns the saved image data.
	 * 
	 * @return A byte array that holds the saved image data.
	 */
	public byte[] getSavedImageData() {
		return m_SavedImageData;
	}

	/**
	 * Returns the length of the saved image data.
	 * 
	 * @return The length of the saved image data.
	 */
	public int getSavedImageLength() {
		return m_SavedImageLength;
	}

	/**
	 * Internal method for allocation of native structures.
	 */
	protected abstract void allocateContext();

	/**
	 * Internal method for deallocation of native structures.
	 */
	protected abstract void freeContext();

	/**
	 * Internal destructor that deallocates image data.
	 */
	protected void finalize() throws Throwable {

		// The finally makes super.finalize run even when freeing the native context throws.
		try {
			if (m_NativeResourcesFreed == false)
				freeNativeResources();
		} finally {
			super.finalize();
		}
	}

	/**
	 * Call this to manually release native resources instead of relying on
	 * finalize().
	 */
	public final void freeNativeResources() {
		// Setting the flag after freeing means finalize will not call freeContext again for this
		// object. The method is final, so subclasses cannot skip this step.
		freeContext();
		m_NativeResourcesFreed = true;
	}

	/**
	 * Read the specified image data into this Image object. This abstract
	 * method rather imposes a restriction that subclasses must define how to
	 * read image data themselves.
	 * 
	 * @param format
	 *            The image format of the data to read.
	 * @param imageData
	 *            The image data to read.
	 * @param offset
	 *            Move until this many bytes from the start of the data and read
	 *            from there.
	 * @param length
	 *            The length of data within imageData to read.
	 * @return An ImageResult object whose type is ImageResult.NO_ERROR if it
	 *         succeeded.
	 */
	public abstract ImageResult read(ImageFormat format, byte[] imageData,
			int offset, int length);

	/**
	 * Serialise the represented image data into the specified image format.
	 * This abstract method rather imposes a restriction that subclasses must
	 * define how to save image data themselves.
	 * 
	 * @param format
	 *            The image format to save to.
	 * @return An ImageResult object whose type is ImageResult.NO_ERROR if it
	 *         succeeded.
	 */
	public abstract ImageResult save(ImageFormat format);
}
