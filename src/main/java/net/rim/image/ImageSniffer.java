package net.rim.image;

/**
 * A class for reading the header information from image data. It is assumed
 * that the image data is stored in a byte[]. Upon sniffing an image, this
 * object will store information about the image, such as, its format, number of
 * animation frames, and its size in pixels.
 * 
 */

public class ImageSniffer {

	protected ImageFormat m_ImageFormat;

	protected int m_Width;

	protected int m_Height;

	protected int m_BitDepth;

	protected int m_PaletteSize;
	
	protected boolean m_HasTransparency;

	protected boolean m_IsAnimated;

	protected int m_FrameCount;

	protected long m_lContext;

	/**
	 * Tracks whether the native context is released, so finalize and freeNativeResources do not
	 * free it twice.
	 */
	protected boolean m_NativeResourcesFreed;

	protected void finalize() {
		if (m_NativeResourcesFreed == false)
			freeNativeResources();
	}

	public ImageSniffer() {
		m_ImageFormat = ImageFormat.UNKNOWN;
		// Getters report these defaults unless the fields change later; -1 means no value for a
		// dimension, depth, palette size or frame count.
		m_Width = -1;
		m_Height = -1;
		m_BitDepth = -1;
		m_PaletteSize = -1;
		m_HasTransparency = false;
		m_IsAnimated = false;
		m_FrameCount = -1;
		// The flag stays true until allocateContext returns, so a failed allocation leaves
		// finalize nothing to free.
		m_NativeResourcesFreed = true;
		allocateContext();
		m_NativeResourcesFreed = false;
	}

	public native void allocateContext();

	public native void freeContext();

	public void freeNativeResources() {
		freeContext();
		m_NativeResourcesFreed = true;
	}

	public native ImageResult sniff(byte[] imageData, int offset, int length);

	public final ImageFormat getFormat() {
		return m_ImageFormat;
	}

	public final int getWidth() {
		return m_Width;
	}

	public final int getHeight() {
		return m_Height;
	}

	public final int getBitDepth() {
		return m_BitDepth;
	}

	public final int getPaletteSize() {
		return m_PaletteSize;
	}

	public final boolean hasTransparency() {
		return m_HasTransparency;
	}

	public final boolean isAnimated() {
		return m_IsAnimated;
	}

	public final int getFrameCount() {
		return m_FrameCount;
	}
}
