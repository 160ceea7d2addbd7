/*
 * Tests RGBImage decoding of PNG, TIFF, JPEG and GIF streams, its resize filters and its error
 * codes. Each decoded image is saved back as PNG RGB and read with ImageIO, so every pixel check
 * goes through that save. Lossy inputs are compared with a per-channel tolerance.
 */
package net.rim.image;

import static net.rim.image.TestImages.*;
import static org.junit.Assert.*;
import static java.awt.image.BufferedImage.*;
import static net.rim.image.ImageFormat.*;
import static net.rim.image.ImageResult.*;
import static net.rim.image.ResizeFilter.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;

public class RGBImageTest {
	/**
	 * Every channel stays within a byte for the 6 x 4 images checked. For example, pixel (5, 3)
	 * has red 200, green 180 and blue 160.
	 */
	static final Pixels COLOURS = (x, y) -> 0xff000000 | x * 40 << 16 | y * 60 << 8 | (x + y) * 20;

	static int[] pixels(RGBImage img, int w, int h) throws Exception {
		assertEquals(NO_ERROR, img.save(PNG_RGB));
		BufferedImage b = ImageIO.read(new ByteArrayInputStream(img.getSavedImageData(), 0, img.getSavedImageLength()));
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
		// Returns the pixels row by row, with a scanline stride of w.
		return b.getRGB(0, 0, w, h, null, 0, w);
	}

	static RGBImage read(ImageFormat f, byte[] data) {
		RGBImage img = new RGBImage();
		assertEquals(NO_ERROR, img.read(f, data, 0, data.length));
		return img;
	}

	static void check(ImageFormat f, byte[] data, Pixels want, int tolerance) throws Exception {
		int[] got = pixels(read(f, data), 6, 4);
		// Only shifts 0, 8 and 16 are compared, so alpha in the decoded image is ignored.
		for (int i = 0; i < got.length; i++)
			for (int s = 0; s < 24; s += 8)
				assertEquals(f + " pixel " + i, want.argb(i % 6, i / 6) >> s & 255, got[i] >> s & 255, tolerance);
	}

	static BufferedImage samples(int w, int h, int type, int scale, Pixels p) {
		BufferedImage img = new BufferedImage(w, h, type);
		// Sets band 0 directly, scaled, so a 16-bit gray raster at scale 257 holds the same gray
		// levels as the 8-bit one at scale 1.
		for (int i = 0; i < w * h; i++)
			img.getRaster().setSample(i % w, i / w, 0, p.argb(i % w, i / w) * scale);
		return img;
	}

	@Test
	public void decodersGiveThePixelsAsWritten() throws Exception {
		check(PNG_RGB, encode(image(6, 4, TYPE_INT_RGB, COLOURS), "png"), COLOURS, 0);
		// straight colour behind partial alpha, in PNG and TIFF
		Pixels alpha = (x, y) -> COLOURS.argb(x, y) & 0xffffff | (x * 50) << 24;
		check(PNG_RGBA, encode(image(6, 4, TYPE_INT_ARGB, alpha), "png"), COLOURS, 0);
		// TIFF is allowed an error of 3. Column 0 has alpha 0 and is expected to come out as 0.
		check(TIFF_RGBA, encode(image(6, 4, TYPE_INT_ARGB, alpha), "tif"), (x, y) -> x == 0 ? 0 : COLOURS.argb(x, y), 3);
		Pixels g = (x, y) -> x * 40 + y * 10;
		// Multiplying by 0x10101 copies one gray level into red, green and blue.
		Pixels gg = (x, y) -> g.argb(x, y) * 0x10101;
		check(PNG_GRAY, encode(samples(6, 4, TYPE_BYTE_GRAY, 1, g), "png"), gg, 0);
		check(PNG_GRAY, encode(samples(6, 4, TYPE_USHORT_GRAY, 257, g), "png"), gg, 0);
		// The JPEG inputs are flat colours, given tolerances of 2 for gray 90 and 4 for the colour
		// to allow for lossy coding.
		check(JPEG, encode(samples(6, 4, TYPE_BYTE_GRAY, 1, (x, y) -> 90), "jpg"), (x, y) -> 0x5a5a5a, 2);
		check(JPEG, encode(image(6, 4, TYPE_INT_RGB, (x, y) -> 0x3c8cdc), "jpg"), (x, y) -> 0x3c8cdc, 4);
		// 2-bit palette with a transparent entry: tRNS in PNG, the transparent index in GIF
		IndexColorModel icm = new IndexColorModel(2, 4, new byte[] { 10, 50, (byte) 200, 0 },
				new byte[] { 20, 60, 100, (byte) 255 }, new byte[] { 30, 70, 0, 9 }, 0);
		BufferedImage pal = new BufferedImage(6, 4, TYPE_BYTE_BINARY, icm);
		for (int i = 0; i < 24; i++)
			pal.getRaster().setSample(i % 6, i / 6, 0, (i % 6 + i / 6) % 4);
		Pixels palColours = (x, y) -> icm.getRGB((x + y) % 4);
		check(PNG_PALETTE, encode(pal, "png"), palColours, 0);
		check(GIF, encode(pal, "gif"), palColours, 0);
	}

	static int[] resized(Pixels p, int w, int h, ResizeFilter f) throws Exception {
		RGBImage img = read(PNG_RGB, encode(image(8, 6, TYPE_INT_RGB, p), "png"));
		assertEquals(NO_ERROR, img.resize(w, h, f));
		return pixels(img, w, h);
	}

	@Test
	public void filtersCopyKeepFlatAndAverage() throws Exception {
		// Gives each pixel a scrambled colour, so nearest-neighbour output can be checked to hold
		// only source colours.
		Pixels noise = (x, y) -> 0xff000000 | (x * 31 + y * 17 + 5) * 0x9e3779b1 >>> 8;
		Set<Integer> source = new HashSet<>();
		for (int i = 0; i < 48; i++)
			source.add(noise.argb(i % 8, i / 8) & 0xffffff);
		// Tries sizes both below and above 8 x 6, down to a single pixel.
		for (int[] size : new int[][] { { 3, 4 }, { 13, 9 }, { 1, 1 } })
			for (int p : resized(noise, size[0], size[1], NEAREST_NEIGHBOUR))
				assertTrue(source.contains(p & 0xffffff));
		// The interpolating filters must reproduce a flat colour exactly at any size.
		for (ResizeFilter f : new ResizeFilter[] { BILINEAR, TRIANGLE })
			for (int[] size : new int[][] { { 3, 4 }, { 13, 9 } })
				for (int p : resized((x, y) -> 0x3c8cdc, size[0], size[1], f))
					assertEquals(f.toString(), 0xff3c8cdc, p);
		// Halving with TRIANGLE must average each 2 x 2 block with rounding. For example, samples
		// 0, 1, 2 and 3 sum to 6, giving (6 + 2) / 4 = 2.
		int[] half = resized(noise, 4, 3, TRIANGLE);
		for (int i = 0; i < 12; i++)
			for (int s = 0; s < 24; s += 8) {
				int x = i % 4 * 2, y = i / 4 * 2, sum = 0;
				for (int k = 0; k < 4; k++)
					sum += noise.argb(x + k % 2, y + k / 2) >> s & 255;
				assertEquals((sum + 2) / 4, half[i] >> s & 255);
			}
	}

	@Test
	public void errorCodes() throws Exception {
		byte[] png = encode(image(6, 4, TYPE_INT_RGB, COLOURS), "png");
		byte[] jpg = encode(image(64, 48, TYPE_INT_RGB, (x, y) -> x * y * 0x10305), "jpg");
		RGBImage img = new RGBImage();
		// An empty object can be neither resized nor saved.
		assertEquals(UNSUPPORTED_OPERATION, img.resize(3, 2, BILINEAR));
		assertEquals(UNSUPPORTED_OPERATION, img.save(PNG_RGB));
		// BMP_RGB is not a format read here, and it has its own code apart from bad data.
		assertEquals(UNSUPPORTED_IMAGE_TYPE, img.read(BMP_RGB, png, 0, png.length));
		// A truncated PNG, a truncated JPEG and a PNG read as TIFF all count as bad data and leave
		// nothing to save.
		assertEquals(ERROR_IN_IMAGE_DATA, img.read(PNG_RGB, png, 0, png.length - 20));
		assertEquals(ERROR_IN_IMAGE_DATA, img.read(JPEG, jpg, 0, jpg.length * 3 / 4));
		assertEquals(ERROR_IN_IMAGE_DATA, img.read(TIFF_RGB, png, 0, png.length));
		assertEquals(UNSUPPORTED_OPERATION, img.save(PNG_RGB));
		assertEquals(NO_ERROR, img.read(PNG_RGB, png, 0, png.length));
		assertEquals(UNSUPPORTED_OPERATION, img.save(JPEG));
		// a failed read keeps the pixels read before
		assertEquals(ERROR_IN_IMAGE_DATA, img.read(PNG_RGB, jpg, 0, jpg.length));
		// Pixel 23 is (5, 3), the last pixel of the 6 x 4 PNG.
		assertEquals(COLOURS.argb(5, 3), pixels(img, 6, 4)[23]);
	}
}
