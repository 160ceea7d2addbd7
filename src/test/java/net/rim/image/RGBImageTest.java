package net.rim.image;

import static net.rim.image.TestImages.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;

public class RGBImageTest {
	static final Pixels COLOURS = (x, y) -> 0xff000000 | x * 40 << 16 | y * 60 << 8 | (x + y) * 20;

	/** The RGB pixels of an image saved as PNG_RGB. */
	static int[] pixels(Image img, int w, int h) throws Exception {
		assertEquals(ImageResult.NO_ERROR, img.save(img instanceof RGBImage ? ImageFormat.PNG_RGB : ImageFormat.PNG_GRAY));
		BufferedImage b = ImageIO.read(new ByteArrayInputStream(img.getSavedImageData(), 0, img.getSavedImageLength()));
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
		return b.getRGB(0, 0, w, h, null, 0, w);
	}

	static RGBImage read(ImageFormat f, byte[] data) {
		RGBImage img = new RGBImage();
		assertEquals(ImageResult.NO_ERROR, img.read(f, data, 0, data.length));
		return img;
	}

	static void check(ImageFormat f, byte[] data, Pixels want, int tolerance) throws Exception {
		int[] got = pixels(read(f, data), 6, 4);
		for (int i = 0; i < got.length; i++)
			for (int s = 0; s < 24; s += 8)
				assertEquals(f + " pixel " + i, want.argb(i % 6, i / 6) >> s & 255, got[i] >> s & 255, tolerance);
	}

	static BufferedImage gray(int type, int scale, Pixels p) {
		BufferedImage img = new BufferedImage(6, 4, type);
		for (int i = 0; i < 24; i++)
			img.getRaster().setSample(i % 6, i / 6, 0, (p.argb(i % 6, i / 6) & 255) * scale);
		return img;
	}

	@Test
	public void decodersGiveThePixelsAsWritten() throws Exception {
		check(ImageFormat.PNG_RGB, encode(image(6, 4, BufferedImage.TYPE_INT_RGB, COLOURS), "png"), COLOURS, 0);
		// straight colour behind partial alpha, in PNG and TIFF
		Pixels alpha = (x, y) -> COLOURS.argb(x, y) & 0xffffff | (x * 50) << 24;
		check(ImageFormat.PNG_RGBA, encode(image(6, 4, BufferedImage.TYPE_INT_ARGB, alpha), "png"), COLOURS, 0);
		check(ImageFormat.TIFF_RGBA, encode(image(6, 4, BufferedImage.TYPE_INT_ARGB, alpha), "tif"), (x, y) -> x == 0 ? 0 : COLOURS.argb(x, y), 3);
		check(ImageFormat.TIFF_RGB, encode(image(6, 4, BufferedImage.TYPE_INT_RGB, COLOURS), "tif"), COLOURS, 0);
		Pixels g = (x, y) -> x * 40 + y * 10;
		Pixels gg = (x, y) -> g.argb(x, y) * 0x10101;
		check(ImageFormat.PNG_GRAY, encode(gray(BufferedImage.TYPE_BYTE_GRAY, 1, g), "png"), gg, 0);
		check(ImageFormat.PNG_GRAY, encode(gray(BufferedImage.TYPE_USHORT_GRAY, 257, g), "png"), gg, 0);
		check(ImageFormat.JPEG, encode(gray(BufferedImage.TYPE_BYTE_GRAY, 1, (x, y) -> 90), "jpg"), (x, y) -> 0x5a5a5a, 2);
		check(ImageFormat.JPEG, encode(image(6, 4, BufferedImage.TYPE_INT_RGB, (x, y) -> 0x3c8cdc), "jpg"), (x, y) -> 0x3c8cdc, 4);
		// 2-bit palette with a transparent entry: tRNS in PNG, the transparent index in GIF
		IndexColorModel icm = new IndexColorModel(2, 4, new byte[] { 10, 50, (byte) 200, 0 },
				new byte[] { 20, 60, 100, (byte) 255 }, new byte[] { 30, 70, 0, 9 }, 0);
		BufferedImage pal = new BufferedImage(6, 4, BufferedImage.TYPE_BYTE_BINARY, icm);
		Pixels index = (x, y) -> (x + y) % 4;
		pal.getRaster().setSamples(0, 0, 6, 4, 0, java.util.stream.IntStream.range(0, 24).map(i -> index.argb(i % 6, i / 6)).toArray());
		Pixels palColours = (x, y) -> icm.getRGB(index.argb(x, y));
		check(ImageFormat.PNG_PALETTE, encode(pal, "png"), palColours, 0);
		check(ImageFormat.GIF, encode(pal, "gif"), palColours, 0);
	}

	static int[] resized(Pixels p, int w, int h, ResizeFilter f) throws Exception {
		RGBImage img = read(ImageFormat.PNG_RGB, encode(image(8, 6, BufferedImage.TYPE_INT_RGB, p), "png"));
		assertEquals(ImageResult.NO_ERROR, img.resize(w, h, f));
		return pixels(img, w, h);
	}

	@Test
	public void filtersCopyKeepFlatAndAverage() throws Exception {
		Pixels noise = (x, y) -> 0xff000000 | (x * 31 + y * 17 + 5) * 0x9e3779b1 >>> 8;
		Set<Integer> source = new HashSet<>();
		for (int i = 0; i < 48; i++)
			source.add(noise.argb(i % 8, i / 8) & 0xffffff);
		for (int[] size : new int[][] { { 3, 4 }, { 13, 9 }, { 1, 1 } })
			for (int p : resized(noise, size[0], size[1], ResizeFilter.NEAREST_NEIGHBOUR))
				assertTrue(source.contains(p & 0xffffff));
		for (ResizeFilter f : new ResizeFilter[] { ResizeFilter.BILINEAR, ResizeFilter.TRIANGLE })
			for (int[] size : new int[][] { { 3, 4 }, { 13, 9 } }) {
				int[] got = resized((x, y) -> 0x3c8cdc, size[0], size[1], f);
				int[] want = new int[got.length];
				Arrays.fill(want, 0xff3c8cdc);
				assertArrayEquals(f.toString(), want, got);
			}
		int[] half = resized(noise, 4, 3, ResizeFilter.TRIANGLE);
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
		byte[] png = encode(image(6, 4, BufferedImage.TYPE_INT_RGB, COLOURS), "png");
		byte[] jpg = encode(image(64, 48, BufferedImage.TYPE_INT_RGB, (x, y) -> x * y * 0x10305), "jpg");
		RGBImage img = new RGBImage();
		assertEquals(ImageResult.UNSUPPORTED_OPERATION, img.resize(3, 2, ResizeFilter.BILINEAR));
		assertEquals(ImageResult.UNSUPPORTED_OPERATION, img.save(ImageFormat.PNG_RGB));
		assertEquals(ImageResult.UNSUPPORTED_IMAGE_TYPE, img.read(ImageFormat.BMP_RGB, png, 0, png.length));
		assertEquals(ImageResult.ERROR_IN_IMAGE_DATA, img.read(ImageFormat.PNG_RGB, png, 0, png.length - 20));
		assertEquals(ImageResult.ERROR_IN_IMAGE_DATA, img.read(ImageFormat.JPEG, jpg, 0, jpg.length * 3 / 4));
		assertEquals(ImageResult.ERROR_IN_IMAGE_DATA, img.read(ImageFormat.TIFF_RGB, png, 0, png.length));
		assertEquals(ImageResult.ERROR_IN_IMAGE_DATA, img.read(ImageFormat.JPEG, png, 0, png.length));
		assertEquals(ImageResult.UNSUPPORTED_OPERATION, img.save(ImageFormat.PNG_RGB));
		assertEquals(ImageResult.NO_ERROR, img.read(ImageFormat.PNG_RGB, png, 0, png.length));
		assertEquals(ImageResult.UNSUPPORTED_OPERATION, img.save(ImageFormat.JPEG));
		// a failed read keeps the pixels read before
		assertEquals(ImageResult.ERROR_IN_IMAGE_DATA, img.read(ImageFormat.PNG_RGB, jpg, 0, jpg.length));
		assertEquals(COLOURS.argb(5, 3), pixels(img, 6, 4)[23]);
	}
}
