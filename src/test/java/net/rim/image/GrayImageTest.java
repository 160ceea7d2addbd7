/*
 * Tests GrayImage and the converter's gray outputs on PNGs built in a temporary folder. grayPng
 * makes one-channel PNGs, and the two samples helpers flatten a BufferedImage, or a GrayImage
 * saved as PNG_GRAY and decoded by ImageIO, into an int array after checking its width, height and
 * TYPE_BYTE_GRAY. The unit test covers the two colour weightings, resizing, binarize and the
 * errors of an empty GrayImage.
 */
package net.rim.image;

import static net.rim.image.TestImages.*;
import static org.junit.Assert.*;
import static java.awt.image.BufferedImage.*;
import static net.rim.image.ImageFormat.*;
import static net.rim.image.ImageResult.*;
import static net.rim.image.ResizeFilter.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GrayImageTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	static byte[] grayPng(int w, int h, Pixels p) throws Exception {
		return encode(RGBImageTest.samples(w, h, TYPE_BYTE_GRAY, 1, p), "png");
	}

	static int[] samples(BufferedImage b, int w, int h) {
		assertEquals(List.of(w, h, TYPE_BYTE_GRAY), List.of(b.getWidth(), b.getHeight(), b.getType()));
		return b.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
	}

	static int[] samples(GrayImage g, int w, int h) throws Exception {
		assertEquals(NO_ERROR, g.save(PNG_GRAY));
		// Only the first getSavedImageLength bytes are decoded.
		return samples(ImageIO.read(new ByteArrayInputStream(g.getSavedImageData(), 0, g.getSavedImageLength())), w, h);
	}

	@Test
	public void allFormatsJobOnGrayPng() throws Exception {
		Pixels p = (x, y) -> (x * 3 + y * 7) % 256;
		File src = write(dir.getRoot(), "g.png", grayPng(320, 240, p));
		String out = new File(dir.getRoot(), "out").getPath();
		// The 320x240 source is halved to 160x120, so each output pixel covers a 2x2 block.
		convert("-s", src.getPath(), "-d", out, "-w", "160", "-h", "160", "-c", "16", "-q", "20");
		int[] gray8 = samples(decode(new File(out + "_s160x120_gray8.png")), 160, 120);
		int[] gray1 = samples(decode(new File(out + "_s160x120_gray1.png")), 160, 120);
		for (int i = 0; i < gray8.length; i++) {
			int x = i % 160 * 2, y = i / 160 * 2;
			// The expected value is the rounded mean of the 2x2 block: at (0,0) the samples are 0,
			// 3, 7 and 10, so (20 + 2) / 4 = 5.
			assertEquals((p.argb(x, y) + p.argb(x + 1, y) + p.argb(x, y + 1) + p.argb(x + 1, y + 1) + 2) / 4, gray8[i]);
			// Below 64 must give 0 and 192 or more must give 255; values from 64 to 191 may give
			// either, as long as the pixel is 0 or 255.
			assertEquals(gray8[i] < 64 ? 0 : gray8[i] >= 192 ? 255 : gray1[i] == 0 ? 0 : 255, gray1[i]);
		}
	}

	@Test
	public void batchJobOnGrayPng() throws Exception {
		File src = write(dir.getRoot(), "b.png", grayPng(200, 150, (x, y) -> x));
		convert("-s", src.getPath(), "-d", new File(dir.getRoot(), "b").getPath(), "-b", "true");
		String[] files = dir.getRoot().list();
		Arrays.sort(files);
		// A gray source in batch mode yields only gray8 and gray1 files, at 160x120 and at its own
		// 200x150.
		assertEquals("[b.png, b_s160x120_gray1.png, b_s160x120_gray8.png, b_s200x150_gray1.png, b_s200x150_gray8.png]", Arrays.toString(files));
		for (String f : files)
			samples(decode(new File(dir.getRoot(), f)), f.contains("160") ? 160 : 200, f.contains("160") ? 120 : 150);
	}

	@Test
	public void weightingsBinarizeResizeAndErrors() throws Exception {
		// Unweighted, the channels are averaged: 255/3 = 85, and 0x1e3c5a is 30, 60 and 90, so
		// 180/3 = 60. Weighted, the expected values match luma weights 0.299, 0.587 and 0.114: 76,
		// 150, 29 and 54.
		int[] rgb = { 0xff0000, 0x00ff00, 0x0000ff, 0x1e3c5a };
		byte[] png = encode(image(4, 1, TYPE_INT_RGB, (x, y) -> rgb[x]), "png");
		RGBImage colour = RGBImageTest.read(PNG_RGB, png);
		GrayImage g = new GrayImage();
		// An empty GrayImage refuses binarize, resize and save, and reading from an empty RGBImage
		// is refused as well.
		assertEquals(UNSUPPORTED_OPERATION, g.binarize());
		assertEquals(UNSUPPORTED_OPERATION, g.resize(2, TRIANGLE));
		assertEquals(UNSUPPORTED_OPERATION, g.save(PNG_GRAY));
		assertEquals(UNSUPPORTED_OPERATION, g.read(new RGBImage(), true));
		assertEquals(ERROR_IN_IMAGE_DATA, g.read(PNG_GRAY, png, 0, png.length - 20));
		assertEquals(NO_ERROR, g.read(colour, false));
		assertArrayEquals(new int[] { 85, 85, 85, 60 }, samples(g, 4, 1));
		assertEquals(NO_ERROR, g.read(colour, true));
		assertArrayEquals(new int[] { 76, 150, 29, 54 }, samples(g, 4, 1));
		assertEquals(UNSUPPORTED_OPERATION, g.save(PNG_RGB));

		byte[] gray = grayPng(8, 6, (x, y) -> x * 30 + y);
		assertEquals(NO_ERROR, g.read(PNG_GRAY, gray, 0, gray.length));
		// One-argument resize keeps the 8:6 shape, giving 4x3; values rise 30 per column and 1 per
		// row, so after binarize each row is 0, 0, 255, 255.
		assertEquals(NO_ERROR, g.resize(4, NEAREST_NEIGHBOUR));
		assertEquals(NO_ERROR, g.binarize());
		assertArrayEquals(new int[] { 0, 0, 255, 255, 0, 0, 255, 255, 0, 0, 255, 255 }, samples(g, 4, 3));
		assertEquals(NO_ERROR, g.resize(40, 2, BILINEAR));
		// Scaling 40x2 to width 2 leaves one row, as samples(g, 2, 1) checks.
		assertEquals(NO_ERROR, g.resize(2, BILINEAR));
		samples(g, 2, 1);
	}
}
