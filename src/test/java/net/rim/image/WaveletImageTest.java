/*
 * Tests WaveletImage, which codes an image in three versions into a RIM_WAVELET_IMAGE stream that
 * carries an id. The stream's segments can be located, cut and saved in runs. Every stream is
 * decoded through RGBImage and compared with the JPEG source's pixels by mean squared error, so
 * checks speak of error rising or falling rather than of exact pixels. Once coded, quality can
 * only be lowered. Streams read back, or coded straight from pixels, must match the requantised
 * stream byte for byte.
 */
package net.rim.image;

import static net.rim.image.ImageFormat.RIM_WAVELET_IMAGE;
import static net.rim.image.ImageResult.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaveletImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Gradients and a checkerboard: 3 wavelet levels, so 4 resolutions */
	private static final BufferedImage SRC = TestImages.image(96, 72,
			BufferedImage.TYPE_INT_RGB, (x, y) -> (x * 2 << 16 | y * 2 << 8 | 100)
					+ (x / 12 + y / 12) % 2 * 0x404040);

	private static byte[] jpeg() throws Exception {
		return TestImages.encode(SRC, "jpg");
	}

	/** The pixels of a wavelet stream, through RGBImage */
	private static BufferedImage pixels(byte[] d, int len) throws Exception {
		RGBImage img = new RGBImage();
		assertEquals(NO_ERROR, img.read(RIM_WAVELET_IMAGE, d, 0, len));
		assertEquals(NO_ERROR, img.save(ImageFormat.PNG_RGB));
		return ImageIO.read(new ByteArrayInputStream(img.getSavedImageData(),
				0, img.getSavedImageLength()));
	}

	/** Mean squared error against the JPEG's pixels of a stream's first len bytes */
	private static double mse(byte[] d, int len) throws Exception {
		// The reference is ImageIO's decoding of the same JPEG, not SRC, so the JPEG's own loss
		// does not count toward the error.
		BufferedImage got = pixels(d, len), ref = ImageIO.read(
				new ByteArrayInputStream(jpeg()));
		assertEquals(96, got.getWidth());
		assertEquals(72, got.getHeight());
		double s = 0;
		for (int y = 0; y < 72; y++)
			for (int x = 0; x < 96; x++)
				for (int k = 0; k < 24; k += 8) {
					int e = (ref.getRGB(x, y) >> k & 255) - (got.getRGB(x, y) >> k & 255);
					s += e * e;
				}
		// Divides by the pixel count times three channels, 96 * 72 * 3 = 20736.
		return s / (96 * 72 * 3);
	}

	private static WaveletImage read(WaveletImage.Version v) throws Exception {
		WaveletImage w = new WaveletImage(v);
		byte[] j = jpeg();
		// The id bytes go into the stream, where the segment test finds them at byte 22.
		assertEquals(NO_ERROR, w.read(ImageFormat.JPEG, j, 0, j.length,
				"id".getBytes()));
		return w;
	}

	private static byte[] save(WaveletImage w) {
		assertEquals(NO_ERROR, w.save(RIM_WAVELET_IMAGE));
		return w.getSavedImageData();
	}

	@Test
	public void convertsJpegToRwiInEachVersion() throws Exception {
		File src = TestImages.write(tmp.getRoot(), "src.jpg", jpeg());
		// null runs without -r, which must give the same stream as v1 and the v1 file name.
		String[] r = { "v1", "v2q", "v2r", null };
		double[] e = new double[4];
		for (int k = 0; k < 4; k++) {
			String prefix = new File(tmp.getRoot(), "o" + k).getPath();
			String out = r[k] == null
					? TestImages.convert("-s", src.getPath(), "-d", prefix, "-f", "rwi", "-q", "20")
					: TestImages.convert("-s", src.getPath(), "-d", prefix, "-f", "rwi", "-q", "20", "-r", r[k]);
			assertFalse(out, out.contains("Error"));
			byte[] d = Files.readAllBytes(new File(prefix + "_q020_"
					+ (r[k] == null ? "v1" : r[k]) + ".rwi").toPath());
			// Byte 4 holds the version: 1, 2 and 3 for v1, v2q and v2r, and 1 for the default.
			assertEquals(k % 3 + 1, d[4]);
			e[k] = mse(d, d.length);
			assertTrue(e[k] < 250);
			assertEquals(e[0], e[k], 0); // the same coefficients in any order
		}
		String prefix = new File(tmp.getRoot(), "small").getPath();
		String out = TestImages.convert("-s", src.getPath(), "-d", prefix,
				"-f", "rwi", "-q", "20", "-r", "v2r", "-w", "48", "-h", "48");
		assertFalse(out, out.contains("Error"));
		byte[] d = Files.readAllBytes(new File(prefix + "_s048x036_q020_v2r.rwi").toPath());
		BufferedImage got = pixels(d, d.length);
		assertEquals(48, got.getWidth());
		assertEquals(36, got.getHeight());
	}

	@Test
	public void reduceQualityRequantisesOnlyDownwards() throws Exception {
		WaveletImage w = new WaveletImage();
		// Nothing has been read, so quality cannot be reduced and nothing can be saved. GIF input
		// is not accepted at all.
		assertEquals(UNSUPPORTED_OPERATION, w.reduceQuality(ImageQuality.MEDIUM));
		assertEquals(UNSUPPORTED_OPERATION, w.save(RIM_WAVELET_IMAGE));
		byte[] j = jpeg();
		assertEquals(UNSUPPORTED_IMAGE_TYPE, w.read(ImageFormat.GIF, j, 0, j.length));
		w = read(WaveletImage.VERSION_1);
		byte[] full = save(w);
		assertEquals(NO_ERROR, w.reduceQuality(ImageQuality.MEDIUM));
		byte[] med = save(w);
		assertTrue(med.length < full.length);
		assertTrue(mse(med, med.length) > mse(full, full.length));
		// Asking for higher quality than MEDIUM after reducing fails and leaves the stream as it
		// was. Asking for MEDIUM again succeeds without change.
		assertEquals(JPEG_QUALITY_TOO_HIGH, w.reduceQuality(ImageQuality.HIGH));
		assertArrayEquals(med, save(w));
		assertEquals(NO_ERROR, w.reduceQuality(ImageQuality.MEDIUM));
		assertArrayEquals(med, save(w));
		assertEquals(NO_ERROR, w.reduceQuality(ImageQuality.LOW));
		byte[] low = save(w);
		assertTrue(mse(low, low.length) > mse(med, med.length));
		// a stream read back keeps its quality and its id
		WaveletImage back = new WaveletImage();
		assertEquals(NO_ERROR, back.read(RIM_WAVELET_IMAGE, med, 0, med.length));
		assertEquals(JPEG_QUALITY_TOO_HIGH, back.reduceQuality(ImageQuality.HIGH));
		assertArrayEquals(med, save(back));
		// pixels coded at a quality give what reducing the full precision gives
		RGBImage rgb = new RGBImage();
		assertEquals(NO_ERROR, rgb.read(ImageFormat.JPEG, j, 0, j.length));
		WaveletImage coded = new WaveletImage();
		// Coding RGB pixels at MEDIUM directly must give the same bytes as reading the JPEG with
		// the id and then reducing to MEDIUM.
		assertEquals(NO_ERROR, coded.read(rgb, ImageQuality.MEDIUM, "id".getBytes()));
		assertArrayEquals(med, save(coded));
	}

	@Test
	public void segmentRangesCoverTheStreamAndCutStreamsDecode() throws Exception {
		WaveletImage.Version[] vs = { WaveletImage.VERSION_1,
				WaveletImage.VERSION_2_QUALITY, WaveletImage.VERSION_2_RESOLUTION };
		for (WaveletImage.Version v : vs) {
			WaveletImage w = read(v);
			byte[] whole = save(w);
			int len = whole.length, n = w.getNumBitPlanes();
			// The resolution-ordered version has one segment per resolution, 4 here, while the
			// other two versions have more than 6.
			assertTrue(v == WaveletImage.VERSION_2_RESOLUTION ? n == 4 : n > 6);
			byte[] d = new byte[len + 5];
			// The stream is copied to offset 3 with spare bytes after it, so the offsets returned
			// must be absolute positions in d.
			System.arraycopy(whole, 0, d, 3, len);
			assertEquals(n, WaveletImage.getNumBitPlanes(d, 3, len));
			int[] off = new int[n], lens = new int[n];
			assertEquals(NO_ERROR, WaveletImage.getBitPlaneOffsets(d, 3, len, off, lens));
			assertEquals(3, off[0]);
			double[] e = new double[n + 1];
			for (int k = 1; k <= n; k++) {
				int end = off[k - 1] + lens[k - 1];
				if (k < n)
					assertEquals(end, off[k]);
				byte[] cut = Arrays.copyOfRange(d, 3, end);
				// Each cut that ends on a segment boundary reads as a stream of k segments and
				// must decode.
				assertEquals(k, WaveletImage.getNumBitPlanes(cut, 0, cut.length));
				e[k] = mse(cut, cut.length);
			}
			assertEquals(3 + len, off[n - 1] + lens[n - 1]);
			// Keeping only the first segment must cost more than four times the error of the whole
			// stream, plus 10.
			assertTrue(e[1] > 4 * e[n] + 10);
			assertEquals("id", new String(whole, 22, 2));
			// runs of segments saved on their own
			assertEquals(NO_ERROR, w.save(RIM_WAVELET_IMAGE, 0, 2));
			byte[] run = w.getSavedImageData();
			assertEquals(2, WaveletImage.getNumBitPlanes(run, 0, run.length));
			assertEquals(e[2], mse(run, run.length), 1e-9);
			// The last segment alone, without the ones before it, decodes worse than the whole
			// stream.
			assertEquals(NO_ERROR, w.save(RIM_WAVELET_IMAGE, n - 1, 1));
			run = w.getSavedImageData();
			assertTrue(mse(run, run.length) > e[n]);
			// A start of n is past the last segment and is refused.
			assertEquals(UNSUPPORTED_OPERATION, w.save(RIM_WAVELET_IMAGE, n, 1));
			assertEquals(UNSUPPORTED_OPERATION, w.save(ImageFormat.JPEG));
		}
		byte[] j = jpeg();
		// A JPEG has no segments to find.
		assertTrue(WaveletImage.getNumBitPlanes(j, 0, j.length) <= 0);
		assertEquals(ERROR_IN_IMAGE_DATA, WaveletImage.getBitPlaneOffsets(j, 0,
				j.length, new int[9], new int[9]));
	}
}
