/*
 * Fixed set of quality levels as singleton instances whose codes run from 5 to 70, rising with
 * quality; getQuality turns a code back into its instance, so getQuality(q.getType()) returns q
 * for each level.
 */
package net.rim.image;

/**
 * An enumeration representing various quality levels available from the set of
 * encoded DCT coefficients and any encoders that must be invoked thereafter.
 */

public final class ImageQuality {
	private int m_Type;

	private ImageQuality(int type) {
		m_Type = type;
	}

	public int getType() {
		return m_Type;
	}

	public String toString() {
		if (this == VERY_LOW)
			return "Very Low";

		if (this == LOW)
			return "Low";

		if (this == MEDIUM)
			return "Medium";

		if (this == HIGH)
			return "High";

		if (this == VERY_HIGH)
			return "Very High";

		if (this == EXTREMELY_HIGH)
			return "Extremely High";

		return "Unrecognized Quality";
	}

	/**
	 * Only the six exact codes map to a level, e.g. 20 gives MEDIUM; any other value such as 25 or
	 * 0 returns null rather than the nearest level, so callers must check for null.
	 */
	public static ImageQuality getQuality(int qualityLevel) {
		switch (qualityLevel) {
			case 5 :
				return VERY_LOW;
			case 10 :
				return LOW;
			case 20 :
				return MEDIUM;
			case 30 :
				return HIGH;
			case 50 :
				return VERY_HIGH;
			case 70 :
				return EXTREMELY_HIGH;
		}
		return null;
	}

	public static final ImageQuality VERY_LOW = new ImageQuality(5);

	public static final ImageQuality LOW = new ImageQuality(10);

	public static final ImageQuality MEDIUM = new ImageQuality(20);

	public static final ImageQuality HIGH = new ImageQuality(30);

	public static final ImageQuality VERY_HIGH = new ImageQuality(50);

	public static final ImageQuality EXTREMELY_HIGH = new ImageQuality(70);
}
