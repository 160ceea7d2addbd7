package net.rim.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Test helpers: images made with ImageIO, and the converter run with its
 * output captured.
 */
public final class TestImages {
	static {
		System.loadLibrary("image");
	}

	private TestImages() {
	}

	/** An image of the given type whose pixels are set by argb(x, y). */
	public interface Pixels {
		int argb(int x, int y);
	}

	public static BufferedImage image(int w, int h, int type, Pixels p) {
		BufferedImage img = new BufferedImage(w, h, type);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, p.argb(x, y));
		return img;
	}

	/** The image encoded by ImageIO as "png", "jpg", "gif", "tif" ... */
	public static byte[] encode(BufferedImage img, String format)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(img, format, out))
			throw new IOException("no ImageIO writer for " + format);
		return out.toByteArray();
	}

	public static File write(File dir, String name, byte[] data)
			throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	public static BufferedImage decode(File f) throws IOException {
		return ImageIO.read(f);
	}

	/** Runs ImageConverter.main and returns what it printed. */
	public static String convert(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ImageConverter.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}
}
