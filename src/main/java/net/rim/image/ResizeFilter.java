package net.rim.image;

/**
 * An enumeration representing the resampling routines available when resizing
 * RGBImage and GrayImage objects.
 */

public final class ResizeFilter {
	private int m_Type;

	/**
	 * The constructor is private, so only the three constants exist and toString can compare them
	 * with ==.
	 */
	private ResizeFilter(int type) {
		m_Type = type;
	}

	public int getType() {
		return m_Type;
	}

	public String toString() {
		if (this == NEAREST_NEIGHBOUR)
			return "Nearest Neighbour";

		if (this == BILINEAR)
			return "Bilinear";

		if (this == TRIANGLE)
			return "Triangle";

		return "Unrecognized Filter";
	}

	/**
	 * Copies source pixels without blending them.
	 */
	public static final ResizeFilter NEAREST_NEIGHBOUR = new ResizeFilter(0);

	/**
	 * Interpolates the four nearest source pixels.
	 */
	public static final ResizeFilter BILINEAR = new ResizeFilter(1);

	/**
	 * Weights source pixels with a tent whose width grows with the reduction.
	 */
	public static final ResizeFilter TRIANGLE = new ResizeFilter(2);
}
