/*
 * Tests ProgressiveImage, which splits palette indices into bit planes and writes them as an RGI
 * stream whose planes can be located, cut off and saved in runs. The fixed source has 16 colours
 * and so 4 planes. Every check decodes a stream through RGBImage and compares it with the source
 * after masking each index to the planes present. Planes run from the top bit down, so a stream
 * cut short keeps the high bits of each index.
 */
package net.rim.image;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgressiveImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 16 colours, so 4 bit planes; pixel (x, y) has index (x + 3y) % 16 */
	private static final BufferedImage SRC = indexed();

	private static BufferedImage indexed() {
		byte[] r = new byte[16], g = new byte[16], b = new byte[16];
		for (int k = 0; k < 16; k++) {
			// Each entry has its own red value, so a masked index maps to exactly one colour and
			// the comparison can be exact.
			r[k] = (byte) (k * 16);
			g[k] = (byte) (255 - k * 16);
			b[k] = (byte) (k * 8);
		}
		BufferedImage img = new BufferedImage(40, 30,
				BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(4, 16, r, g, b));
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 40; x++)
				img.getRaster().setSample(x, y, 0, (x + 3 * y) % 16);
		return img;
	}

	private static byte[] gif() throws Exception {
		return TestImages.encode(SRC, "gif");
	}

	/** The pixels of an RGI stream, through RGBImage */
	private static BufferedImage pixels(byte[] d, int off, int len)
			throws Exception {
		RGBImage img = new RGBImage();
		assertEquals(ImageResult.NO_ERROR,
				img.read(ImageFormat.RIM_PROGRESSIVE_IMAGE, d, off, len));
		assertEquals(ImageResult.NO_ERROR, img.save(ImageFormat.PNG_RGB));
		return ImageIO.read(new ByteArrayInputStream(img.getSavedImageData(),
				0, img.getSavedImageLength()));
	}

	/** got shows SRC with only the index bits in mask kept */
	private static void assertBits(BufferedImage got, int mask) {
		// Masks the source index before looking up its colour. For example, index 13 (1101) under
		// mask 12 must show the colour of entry 12.
		IndexColorModel cm = (IndexColorModel) SRC.getColorModel();
		assertEquals(40, got.getWidth());
		assertEquals(30, got.getHeight());
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 40; x++)
				assertEquals(cm.getRGB(SRC.getRaster().getSample(x, y, 0) & mask)
						& 0xffffff, got.getRGB(x, y) & 0xffffff);
	}

	private static ProgressiveImage read() throws Exception {
		byte[] g = gif(); // loads the library
		ProgressiveImage p = new ProgressiveImage();
		assertEquals(ImageResult.NO_ERROR,
				p.read(ImageFormat.GIF, g, 0, g.length));
		return p;
	}

	@Test
	public void convertsGifToRgi() throws Exception {
		File src = TestImages.write(tmp.getRoot(), "src.gif", gif());
		String prefix = new File(tmp.getRoot(), "out").getPath();
		String out = TestImages.convert("-s", src.getPath(), "-d", prefix,
				"-f", "rgi", "-c", "16");
		assertFalse(out, out.contains("Error"));
		byte[] rgi = Files.readAllBytes(new File(prefix + "_c016.rgi").toPath());
		assertBits(pixels(rgi, 0, rgi.length), 15);
	}

	@Test
	public void planeRangesCoverTheStreamAndCutStreamsDecode() throws Exception {
		ProgressiveImage p = read();
		assertEquals(ImageResult.NO_ERROR,
				p.save(ImageFormat.RIM_PROGRESSIVE_IMAGE));
		int len = p.getSavedImageLength();
		// The stream sits at offset 3 inside a larger buffer, so the offsets returned must be
		// absolute positions in d.
		byte[] d = new byte[len + 5];
		System.arraycopy(p.getSavedImageData(), 0, d, 3, len);
		assertEquals(4, ProgressiveImage.getNumBitPlanes(d, 3, len));
		int[] off = new int[4], lens = new int[4];
		assertEquals(ImageResult.NO_ERROR,
				ProgressiveImage.getBitPlaneOffsets(d, 3, len, off, lens));
		assertEquals(3, off[0]);
		// Cutting after plane k must show the top k bits. 0xf0 >> k & 15 gives 8, 12, 14 and 15
		// for k from 1 to 4.
		for (int k = 1; k <= 4; k++) {
			int end = off[k - 1] + lens[k - 1];
			// Planes lie back to back, each starting where the one before it ends.
			if (k < 4)
				assertEquals(end, off[k]);
			byte[] cut = Arrays.copyOfRange(d, 3, end);
			assertBits(pixels(cut, 0, cut.length), 0xf0 >> k & 15);
		}
		// The last plane ends exactly at the end of the stream.
		assertEquals(3 + len, off[3] + lens[3]);
		// cut inside a plane, or not such a stream
		assertEquals(ImageResult.ERROR_IN_IMAGE_DATA,
				new RGBImage().read(ImageFormat.RIM_PROGRESSIVE_IMAGE, d, 3, off[1] - 4));
		byte[] g = gif();
		// A GIF is not an RGI stream, so the plane count is zero or negative and the offset lookup
		// fails.
		assertTrue(ProgressiveImage.getNumBitPlanes(g, 0, g.length) <= 0);
		assertEquals(ImageResult.ERROR_IN_IMAGE_DATA,
				ProgressiveImage.getBitPlaneOffsets(g, 0, g.length, off, lens));
	}

	@Test
	public void runOfPlanesSavesOnItsOwn() throws Exception {
		ProgressiveImage p = read();
		assertEquals(ImageResult.NO_ERROR,
				p.save(ImageFormat.RIM_PROGRESSIVE_IMAGE, 2, 1));
		byte[] d = p.getSavedImageData();
		assertEquals(1, ProgressiveImage.getNumBitPlanes(d, 0, d.length));
		assertBits(pixels(d, 0, d.length), 2);
		// count clamped to the planes there are
		assertEquals(ImageResult.NO_ERROR,
				p.save(ImageFormat.RIM_PROGRESSIVE_IMAGE, 1, 9));
		d = p.getSavedImageData();
		assertEquals(3, ProgressiveImage.getNumBitPlanes(d, 0, d.length));
		// Starting at plane 1 leaves out the top plane, so bits 2 to 0 remain and the mask is 7.
		assertBits(pixels(d, 0, d.length), 7);
		// A start past the last plane, or a count of zero, is refused.
		assertEquals(ImageResult.UNSUPPORTED_OPERATION,
				p.save(ImageFormat.RIM_PROGRESSIVE_IMAGE, 4, 1));
		assertEquals(ImageResult.UNSUPPORTED_OPERATION,
				p.save(ImageFormat.RIM_PROGRESSIVE_IMAGE, 0, 0));
		assertEquals(ImageResult.UNSUPPORTED_OPERATION, p.save(ImageFormat.GIF));
	}

	@Test
	public void planeCountFollowsTheColours() throws Exception {
		// A fresh object has no planes and can neither be reduced nor saved.
		ProgressiveImage p = read(), fresh = new ProgressiveImage();
		assertEquals(0, fresh.getNumBitPlanes());
		assertEquals(ImageResult.UNSUPPORTED_OPERATION, fresh.reduceColours(4));
		assertEquals(ImageResult.UNSUPPORTED_OPERATION,
				fresh.save(ImageFormat.RIM_PROGRESSIVE_IMAGE));
		assertEquals(4, p.getNumBitPlanes());
		// Reducing to 4 colours leaves 2 planes and reducing to 2 leaves 1, and the saved stream
		// carries just that one plane.
		assertEquals(ImageResult.NO_ERROR, p.reduceColours(4));
		assertEquals(2, p.getNumBitPlanes());
		assertEquals(ImageResult.NO_ERROR, p.reduceColours(2));
		assertEquals(1, p.getNumBitPlanes());
		assertEquals(ImageResult.NO_ERROR,
				p.save(ImageFormat.RIM_PROGRESSIVE_IMAGE));
		byte[] d = p.getSavedImageData();
		assertEquals(1, ProgressiveImage.getNumBitPlanes(d, 0, d.length));
	}
}
