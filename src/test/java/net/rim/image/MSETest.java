/*
 * Tests the MSE tool through its command-line entry point and through its static calcMSE and
 * JpegMSE methods. For command-line runs, the printed row is captured and compared with the
 * expected CSV text. That row holds a label, two columns that can read resized and alpha, and the
 * error to two decimals. The JPEG checks build reduced-quality streams with the DCTImage helpers
 * and confirm that the error grows as quality drops.
 */
package net.rim.image;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MSETest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Swaps System.out for an autoflushing buffer while MSE.main runs. The finally block restores
	 * the real stream, so a run that throws does not leave later tests printing into the buffer.
	 * Trimming drops the trailing newline, so rows compare exactly.
	 */
	static String mse(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			MSE.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString().trim();
	}

	/**
	 * Encodes a w x h PNG in which every pixel has the one colour argb, so two such files differ
	 * by the same amount at every pixel.
	 */
	static byte[] png(int w, int h, int type, int argb) throws Exception {
		return TestImages.encode(TestImages.image(w, h, type, (x, y) -> argb), "png");
	}

	/**
	 * Decodes the JPEG into a DCTImage, requantises it to quality q and returns it saved as f. A
	 * failed reduceQuality stops the test here instead of passing an unreduced stream on.
	 */
	static byte[] reduced(byte[] jpg, ImageQuality q, ImageFormat f) {
		DCTImage i = DCTImageTest.dct(ImageFormat.JPEG, jpg);
		assertEquals(ImageResult.NO_ERROR, i.reduceQuality(q));
		return DCTImageTest.saved(i, f);
	}

	@Test
	public void main() throws Exception {
		String a = TestImages.write(tmp.getRoot(), "a.jpg", DCTImageTest.jpeg(70)).getPath();
		// An image compared with itself gives 0.00, and a path that cannot be read gives -1 in the
		// last column.
		assertEquals("run,,,0.00", mse("run", a, a));
		assertEquals("run,,,-1", mse("run", a, "missing.jpg"));
		File log = new File(tmp.getRoot(), "log.csv");
		// A fourth argument sends each run's row to that file. The two rows, in order, show that a
		// second run appends rather than overwrites.
		mse("x", a, a, log.getPath());
		mse("y", a, a, log.getPath());
		assertEquals("x,,,0.00\ny,,,0.00\n", Files.readString(log.toPath()));
	}

	@Test
	public void jpegRoutes() throws Exception {
		byte[] q70 = DCTImageTest.jpeg(70);
		byte[] q50 = reduced(q70, ImageQuality.VERY_HIGH, ImageFormat.JPEG);
		byte[] q10 = reduced(q70, ImageQuality.LOW, ImageFormat.JPEG);
		// Requantising to VERY_HIGH must lose something, and less than requantising to LOW.
		double m50 = MSE.calcMSE(q70, q50), m10 = MSE.calcMSE(q70, q10);
		assertTrue(0 < m50 && m50 < m10);
		// rounded requantisation costs little more than coding at 10 directly
		assertTrue(m10 < 1.2 * MSE.calcMSE(q70, DCTImageTest.jpeg(10)));
		// Saving the LOW reduction as RIM_DCT_IMAGE instead of JPEG must give exactly the same
		// error. An EXTREMELY_HIGH reduction leaves the q70 pixels unchanged.
		assertEquals(m10, MSE.calcMSE(q70,
				reduced(q70, ImageQuality.LOW, ImageFormat.RIM_DCT_IMAGE)), 0);
		assertEquals(0, MSE.calcMSE(q70,
				reduced(q70, ImageQuality.EXTREMELY_HIGH, ImageFormat.RIM_DCT_IMAGE)), 0);
		// Half a JPEG stream cannot be decoded, so JpegMSE reports -1.
		byte[] cut = java.util.Arrays.copyOf(q10, q10.length / 2);
		assertEquals(-1, MSE.JpegMSE(q70, q70.length, cut, cut.length), 0);
	}

	@Test
	public void rgbRoute() throws Exception {
		int rgb = BufferedImage.TYPE_INT_RGB;
		File a = TestImages.write(tmp.getRoot(), "a.png", png(40, 30, rgb, 0x0a141e));
		// b is half the size of a, so the tool flags resized. Its colour differs by +3, 0 and -4
		// in red, green and blue.
		File b = TestImages.write(tmp.getRoot(), "b.png", png(20, 15, rgb, 0x0d141a));
		File c = TestImages.write(tmp.getRoot(), "c.png",
				png(40, 30, BufferedImage.TYPE_INT_ARGB, 0x800a141e));
		// (3 * 3 + 0 + 4 * 4) / 3 over every pixel
		assertEquals("run,resized,,8.33", mse("run", a.getPath(), b.getPath()));
		// c is a at half alpha: the third column flags alpha, and the 0.00 shows that the alpha
		// difference adds nothing to the error.
		assertEquals("run,,alpha,0.00", mse("run", c.getPath(), a.getPath()));
	}
}
