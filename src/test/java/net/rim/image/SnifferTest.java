/*
 * Tests ImageSniffer, which reports format, size, bit depth, palette size, transparency, animation
 * and frame count from an encoded stream. It is exercised both directly and through the converter
 * run with only -s. Each sniff is flattened by fields into one string, so a single assertion
 * covers every getter. Unknown or broken data is expected to leave every field at its empty value,
 * shown as Unknown with -1 sizes.
 */
package net.rim.image;

import static org.junit.Assert.*;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.*;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SnifferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Three vertical bands over 12 columns: transparent, opaque red and opaque blue. Formats that
	 * carry alpha can therefore report transparency.
	 */
	private static final TestImages.Pixels STRIPES = (x, y) -> x < 4 ? 0x00000000
			: x < 8 ? 0xFFFF0000 : 0xFF0000FF;

	private static BufferedImage img(int type) {
		return TestImages.image(12, 7, type, STRIPES);
	}

	/** A 16-colour image on 4 bits, index 0 transparent. */
	private static BufferedImage indexed(boolean transparent) {
		byte[] r = new byte[16], g = new byte[16];
		for (int i = 0; i < 16; i++)
			g[15 - i] = r[i] = (byte) (i * 17);
		// A transparent index of -1 means that no entry is transparent.
		IndexColorModel cm = new IndexColorModel(4, 16, r, g, r, transparent ? 0 : -1);
		BufferedImage b = new BufferedImage(12, 7, BufferedImage.TYPE_BYTE_BINARY, cm);
		// Only pixel (5, 3) uses index 9, and the rest stay at index 0.
		b.getRaster().setSample(5, 3, 0, 9);
		return b;
	}

	private static String fields(ImageSniffer s) {
		return s.getFormat() + " " + s.getWidth() + "x" + s.getHeight() + " " + s.getBitDepth() + " "
				+ s.getPaletteSize() + " " + s.hasTransparency() + " " + s.isAnimated() + " " + s.getFrameCount();
	}

	private static String sniff(byte[] d, ImageResult expected) {
		ImageSniffer s = new ImageSniffer();
		assertSame(expected, s.sniff(d, 0, d.length));
		return fields(s);
	}

	private static String sniff(BufferedImage b, String format) throws Exception {
		return sniff(TestImages.encode(b, format), ImageResult.NO_ERROR);
	}

	private static byte[] animated(int frames) throws Exception {
		ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		w.setOutput(ios);
		// Writes the same transparent indexed frame the given number of times in one sequence, so
		// the frame count equals frames.
		w.prepareWriteSequence(null);
		for (int i = 0; i < frames; i++)
			w.writeToSequence(new IIOImage(indexed(true), null, null), null);
		w.endWriteSequence();
		ios.close();
		return out.toByteArray();
	}

	@Test
	public void sniffModePrintsTheFields() throws Exception {
		File f = TestImages.write(tmp.getRoot(), "a.gif", animated(3));
		String out = TestImages.convert("-s", f.getPath());
		// The converter prints each field on its own line, with labels padded to one column width.
		assertTrue(out, out.contains("Format:           GIF\nWidth:            12\nHeight:           7\n"
				+ "Bit Depth:        4\nPalette Size:     16\nHas Transparency: true\n"
				+ "Is Animated:      true\nFrameCount:       3\n"));
		f = TestImages.write(tmp.getRoot(), "empty", new byte[0]);
		out = TestImages.convert("-s", f.getPath());
		// An empty file still prints the fields, showing Unknown and -1.
		assertTrue(out, out.contains("Format:           Unknown\nWidth:            -1\n"));
	}

	@Test
	public void jpegColourAndGray() throws Exception {
		// A colour JPEG reports 24 bits and a gray one 8, each with no palette (-1) and one frame.
		assertEquals("JPEG 12x7 24 -1 false false 1", sniff(img(BufferedImage.TYPE_INT_RGB), "jpg"));
		assertEquals("JPEG 12x7 8 -1 false false 1", sniff(img(BufferedImage.TYPE_BYTE_GRAY), "jpg"));
	}

	@Test
	public void pngKindsAndTransparency() throws Exception {
		assertEquals("PNG (RGB) 12x7 24 -1 false false 1", sniff(img(BufferedImage.TYPE_INT_RGB), "png"));
		assertEquals("PNG (RGB+Alpha) 12x7 32 -1 true false 1", sniff(img(BufferedImage.TYPE_INT_ARGB), "png"));
		assertEquals("PNG (Grayscale) 12x7 8 -1 false false 1", sniff(img(BufferedImage.TYPE_BYTE_GRAY), "png"));
		assertEquals("PNG (Palette) 12x7 4 16 false false 1", sniff(indexed(false), "png"));
		assertEquals("PNG (Palette) 12x7 4 16 true false 1", sniff(indexed(true), "png"));
		// Gray plus alpha needs an explicit component colour model, since BufferedImage has no
		// predefined type for it.
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		BufferedImage ga = new BufferedImage(cm, cm.createCompatibleWritableRaster(12, 7), false, null);
		assertEquals("PNG (Grayscale+Alpha) 12x7 16 -1 true false 1", sniff(ga, "png"));
	}

	@Test
	public void gifFramesAndTransparency() throws Exception {
		// Two frames make the GIF animated, with a frame count of 2.
		assertEquals("GIF 12x7 4 16 true true 2", sniff(animated(2), ImageResult.NO_ERROR));
		assertEquals("GIF 12x7 4 16 false false 1", sniff(indexed(false), "gif"));
	}

	@Test
	public void tiffKinds() throws Exception {
		assertEquals("TIFF (Palette) 12x7 4 16 false false 1", sniff(indexed(false), "tif"));
		assertEquals("TIFF (RGB) 12x7 24 -1 false false 1", sniff(img(BufferedImage.TYPE_INT_RGB), "tif"));
		assertEquals("TIFF (RGB+Alpha) 12x7 32 -1 true false 1", sniff(img(BufferedImage.TYPE_INT_ARGB), "tif"));
	}

	@Test
	public void truncatedEmptyAndUnknownData() throws Exception {
		String none = "Unknown -1x-1 -1 -1 false false -1";
		// Each format, cut short by 2 bytes or cut to its first 11, fails as bad data with every
		// field reset.
		for (byte[] d : new byte[][] { TestImages.encode(img(BufferedImage.TYPE_INT_RGB), "jpg"),
				TestImages.encode(img(BufferedImage.TYPE_INT_RGB), "png"), animated(2),
				TestImages.encode(img(BufferedImage.TYPE_INT_RGB), "tif") }) {
			assertEquals(none, sniff(Arrays.copyOf(d, d.length - 2), ImageResult.ERROR_IN_IMAGE_DATA));
			assertEquals(none, sniff(Arrays.copyOf(d, 11), ImageResult.ERROR_IN_IMAGE_DATA));
		}
		assertEquals(none, sniff(new byte[0], ImageResult.ERROR_IN_IMAGE_DATA));
		// BMP and plain text are not recognised, yet the sniff returns NO_ERROR with unknown
		// fields, unlike truncated or empty input.
		assertEquals(none, sniff(TestImages.encode(img(BufferedImage.TYPE_INT_RGB), "bmp"), ImageResult.NO_ERROR));
		assertEquals(none, sniff("just some text".getBytes(), ImageResult.NO_ERROR));
		// a failed sniff resets what an earlier one found; offset and length pick the data
		ImageSniffer s = new ImageSniffer();
		byte[] png = TestImages.encode(img(BufferedImage.TYPE_INT_RGB), "png");
		byte[] d = new byte[png.length + 5];
		System.arraycopy(png, 0, d, 3, png.length);
		// The PNG sits at offset 3 with 2 spare bytes after it, so the good sniff shows the offset
		// is honoured. The shorter length then makes the next sniff fail.
		assertSame(ImageResult.NO_ERROR, s.sniff(d, 3, png.length));
		assertSame(ImageResult.ERROR_IN_IMAGE_DATA, s.sniff(d, 3, png.length - 1));
		assertEquals(none, fields(s));
	}
}
