/*
 * Tests PalettedImage reading, saving and colour reduction across GIF, palette PNG and RPI
 * streams, plus its quantiser from an RGBImage. Some of these tests run through ImageConverter
 * with a 16-colour limit. Sources are indexed BufferedImages with a repeating index pattern,
 * encoded by ImageIO. Each saved result is decoded back with ImageIO so its pixels can be
 * compared. Every comparison goes through argb, which turns any pixel with alpha below 128 into 0,
 * so transparent pixels match whatever colour they hide.
 */
package net.rim.image;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PalettedImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** n colours, index 0 transparent when asked; w x h with odd rows */
	private static BufferedImage indexed(int w, int h, int n, boolean alpha) {
		// Red steps by 6, so for the up to 40 entries used here every entry has its own colour.
		// Blue wraps past 255 through the byte cast.
		byte[] r = new byte[n], g = new byte[n], b = new byte[n];
		for (int i = 0; i < n; i++) {
			r[i] = (byte) (i * 6);
			g[i] = (byte) (255 - i * 5);
			b[i] = (byte) (i * 97);
		}
		// The last argument 0 makes palette entry 0 the transparent index.
		IndexColorModel cm = alpha ? new IndexColorModel(8, n, r, g, b, 0)
				: new IndexColorModel(8, n, r, g, b);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.getRaster().setSample(x, y, 0, (x / 3 + y * 7) % n);
		return img;
	}

	private static BufferedImage saved(Image img, ImageFormat f) throws Exception {
		assertEquals(ImageResult.NO_ERROR, img.save(f));
		return ImageIO.read(new ByteArrayInputStream(img.getSavedImageData(), 0,
				img.getSavedImageLength()));
	}

	/** ARGB with every transparent pixel as 0 */
	private static int argb(BufferedImage img, int x, int y) {
		int c = img.getRGB(x, y);
		// Alpha below 128 maps to 0, and anything else is forced opaque. For example, 0x80112233
		// stays as 0xff112233, while 0x7f112233 becomes 0.
		return c >>> 24 < 128 ? 0 : c | 0xff000000;
	}

	/**
	 * Collects distinct colours after argb, so all transparent pixels count as the single entry 0.
	 */
	private static Set<Integer> colours(BufferedImage img) {
		Set<Integer> s = new HashSet<>();
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				s.add(argb(img, x, y));
		return s;
	}

	private static void assertSame(BufferedImage a, BufferedImage b) {
		assertEquals(a.getWidth(), b.getWidth());
		assertEquals(a.getHeight(), b.getHeight());
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				assertEquals(x + "," + y, argb(a, x, y), argb(b, x, y));
	}

	/**
	 * Writes src in format in, runs the converter with -c 16, and expects an output file named
	 * from the prefix plus _c016 and the output extension.
	 */
	private File convert(BufferedImage src, String in, String out) throws Exception {
		File s = TestImages.write(tmp.getRoot(), "src." + in, TestImages.encode(src, in));
		String prefix = new File(tmp.getRoot(), "out").getPath();
		TestImages.convert("-s", s.getPath(), "-d", prefix, "-f", out, "-c", "16");
		File f = new File(prefix + "_c016." + out);
		assertTrue(f.getName(), f.exists());
		return f;
	}

	@Test
	public void gifToPng() throws Exception {
		BufferedImage out = ImageIO.read(convert(indexed(61, 40, 40, true), "gif", "png"));
		assertEquals(61, out.getWidth());
		assertEquals(40, out.getHeight());
		assertTrue(colours(out).size() <= 16);
		// Index 0 of the source is transparent, so transparency must survive the reduction to 16
		// colours.
		assertTrue(colours(out).contains(0));
	}

	@Test
	public void pngToGif() throws Exception {
		BufferedImage out = ImageIO.read(convert(indexed(61, 40, 40, false), "png", "gif"));
		assertEquals(61, out.getWidth());
		assertEquals(40, out.getHeight());
		assertTrue(colours(out).size() <= 16);
	}

	@Test
	public void tiffToRpi() throws Exception {
		byte[] d = Files.readAllBytes(convert(indexed(61, 40, 40, false), "tif", "rpi").toPath());
		ImageSniffer s = new ImageSniffer();
		// The RPI stream alone tells the sniffer its format, its size and a palette of at most 16
		// entries.
		assertEquals(ImageResult.NO_ERROR, s.sniff(d, 0, d.length));
		assertEquals(ImageFormat.RIM_PALETTED_IMAGE, s.getFormat());
		assertEquals(61, s.getWidth());
		assertEquals(40, s.getHeight());
		assertTrue(s.getPaletteSize() <= 16);
		PalettedImage p = new PalettedImage();
		assertEquals(ImageResult.NO_ERROR, p.read(ImageFormat.RIM_PALETTED_IMAGE, d, 0, d.length));
		assertTrue(colours(saved(p, ImageFormat.PNG_PALETTE)).size() <= 16);
	}

	/** GIF, PNG and RPI keep pixels and transparency, at 8 and 2 bits an index */
	@Test
	public void roundTrips() throws Exception {
		for (int n : new int[] { 40, 3 }) {
			BufferedImage src = indexed(13, 9, n, true);
			for (String in : new String[] { "gif", "png" }) {
				byte[] d = TestImages.encode(src, in);
				PalettedImage p = new PalettedImage();
				assertEquals(ImageResult.NO_ERROR, p.read(in.equals("gif") ? ImageFormat.GIF
						: ImageFormat.PNG_PALETTE, d, 0, d.length));
				// Each PalettedImage is saved to GIF and then to PNG from the same state, and both
				// must match the source.
				assertSame(src, saved(p, ImageFormat.GIF));
				assertSame(src, saved(p, ImageFormat.PNG_PALETTE));
				assertEquals(ImageResult.NO_ERROR, p.save(ImageFormat.RIM_PALETTED_IMAGE));
				PalettedImage q = new PalettedImage();
				assertEquals(ImageResult.NO_ERROR, q.read(ImageFormat.RIM_PALETTED_IMAGE,
						p.getSavedImageData(), 0, p.getSavedImageLength()));
				assertSame(src, saved(q, ImageFormat.PNG_PALETTE));
				// A stream short by 3 bytes must fail, and the next save still shows the pixels of
				// the last good read.
				assertEquals(ImageResult.ERROR_IN_IMAGE_DATA, q.read(ImageFormat.RIM_PALETTED_IMAGE,
						p.getSavedImageData(), 0, p.getSavedImageLength() - 3));
				assertSame(src, saved(q, ImageFormat.PNG_PALETTE));
			}
		}
	}

	/** An RGBA image: 15 colours + transparency kept exactly in 16; a gradient held to 16 */
	@Test
	public void quantiser() throws Exception {
		BufferedImage few = TestImages.image(40, 30, BufferedImage.TYPE_INT_ARGB,
				(x, y) -> y < 3 ? 0 : 0xff000000 | (x % 15) * 0x110d07);
		RGBImage rgb = new RGBImage();
		byte[] d = TestImages.encode(few, "png");
		assertEquals(ImageResult.NO_ERROR, rgb.read(ImageFormat.PNG_RGBA, d, 0, d.length));
		PalettedImage p = new PalettedImage();
		assertEquals(ImageResult.NO_ERROR, p.read(rgb, 16));
		assertSame(few, saved(p, ImageFormat.PNG_PALETTE));

		BufferedImage many = TestImages.image(64, 64, BufferedImage.TYPE_INT_RGB,
				(x, y) -> x * 4 << 16 | y * 4 << 8 | (x + y) * 2);
		d = TestImages.encode(many, "png");
		assertEquals(ImageResult.NO_ERROR, rgb.read(ImageFormat.PNG_RGB, d, 0, d.length));
		assertEquals(ImageResult.NO_ERROR, p.read(rgb, 16));
		BufferedImage out = saved(p, ImageFormat.GIF);
		assertEquals(16, colours(out).size());
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				for (int s = 0; s < 24; s += 8)
					assertTrue(Math.abs((many.getRGB(x, y) >> s & 255) - (out.getRGB(x, y) >> s & 255)) < 48);
		// Palette sizes of 1 and 257 fall outside what the quantiser accepts.
		assertEquals(ImageResult.UNSUPPORTED_PALETTE_SIZE, p.read(rgb, 1));
		assertEquals(ImageResult.UNSUPPORTED_PALETTE_SIZE, p.read(rgb, 257));
	}

	@Test
	public void reduceColours() throws Exception {
		BufferedImage src = indexed(50, 20, 40, true);
		byte[] d = TestImages.encode(src, "png");
		PalettedImage p = new PalettedImage();
		// Before any read there is nothing to reduce or save.
		assertEquals(ImageResult.UNSUPPORTED_OPERATION, p.reduceColours(8));
		assertEquals(ImageResult.UNSUPPORTED_OPERATION, p.save(ImageFormat.GIF));
		assertEquals(ImageResult.NO_ERROR, p.read(ImageFormat.PNG_PALETTE, d, 0, d.length));
		// Reducing to the colour count already present leaves every pixel unchanged.
		assertEquals(ImageResult.NO_ERROR, p.reduceColours(40));
		assertSame(src, saved(p, ImageFormat.PNG_PALETTE));
		assertEquals(ImageResult.UNSUPPORTED_PALETTE_SIZE, p.reduceColours(1));
		assertEquals(ImageResult.UNSUPPORTED_PALETTE_SIZE, p.reduceColours(257));
		// Reducing to 8 must give exactly 8 colours, while transparent pixels stay transparent and
		// opaque ones stay opaque.
		assertEquals(ImageResult.NO_ERROR, p.reduceColours(8));
		BufferedImage out = saved(p, ImageFormat.PNG_PALETTE);
		assertEquals(8, colours(out).size());
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 50; x++)
				assertEquals(argb(src, x, y) == 0, argb(out, x, y) == 0);
		// JPEG is neither a save target nor a read source here, and a PNG cut to 60 bytes is
		// rejected as bad data.
		assertEquals(ImageResult.UNSUPPORTED_OPERATION, p.save(ImageFormat.JPEG));
		assertEquals(ImageResult.UNSUPPORTED_IMAGE_TYPE, p.read(ImageFormat.JPEG, d, 0, d.length));
		assertEquals(ImageResult.ERROR_IN_IMAGE_DATA, p.read(ImageFormat.PNG_PALETTE, d, 0, 60));
	}
}
