/*
 * Tests DCTImage on JPEGs that ImageIO writes at a chosen quality: reading, saving as JPEG and
 * RDI, resizing, quality reduction, and the converter's jpg and rdi jobs. dct and saved assert
 * NO_ERROR on each read and save so calls can be chained, and saved returns getSavedImageData
 * right after the save it made. The error cases check that an empty DCTImage refuses save and
 * reduceQuality, and that truncated or mismatched data reports ERROR_IN_IMAGE_DATA.
 */
package net.rim.image;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DCTImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A 320x240 JPEG written by ImageIO at libjpeg quality q. */
	static byte[] jpeg(int q) throws Exception {
		BufferedImage img = TestImages.image(320, 240,
				BufferedImage.TYPE_INT_RGB, (x, y) -> x * 255 / 320 << 16
						| y * 255 / 240 << 8 | (x * y >> 3 & 255));
		ImageWriter w = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam p = w.getDefaultWriteParam();
		// ImageIO applies setCompressionQuality only in explicit mode and throws otherwise;
		// jpeg(50) passes 0.5.
		p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		p.setCompressionQuality(q / 100f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		w.setOutput(new MemoryCacheImageOutputStream(out));
		w.write(null, new IIOImage(img, null, null), p);
		return out.toByteArray();
	}

	static DCTImage dct(ImageFormat f, byte[] d) {
		DCTImage i = new DCTImage();
		assertEquals(ImageResult.NO_ERROR, i.read(f, d, 0, d.length));
		return i;
	}

	static byte[] saved(DCTImage i, ImageFormat f) {
		assertEquals(ImageResult.NO_ERROR, i.save(f));
		return i.getSavedImageData();
	}

	File out(String name) {
		return new File(tmp.getRoot(), name);
	}

	@Test
	public void convertJpg() throws Exception {
		File src = TestImages.write(tmp.getRoot(), "a.jpg", jpeg(50));
		String p = out("a").getPath();
		TestImages.convert("-s", src.getPath(), "-d", p, "-f", "jpg", "-q", "20");
		// At quality 20 the output is smaller than the quality-50 source, and without -w or -h it
		// keeps the height of 240.
		assertTrue(out("a_q020.jpg").length() < src.length());
		assertEquals(240, TestImages.decode(out("a_q020.jpg")).getHeight());
		// With -w 160 -h 160, the 320x240 source becomes 160x120, and the name gains "_s160x120"
		// before the quality.
		TestImages.convert("-s", src.getPath(), "-d", p, "-f", "jpg", "-q", "20",
				"-w", "160", "-h", "160");
		assertEquals(120, TestImages.decode(out("a_s160x120_q020.jpg")).getHeight());
		DCTImage s = dct(ImageFormat.JPEG,
				Files.readAllBytes(out("a_s160x120_q020.jpg").toPath()));
		// The file was written at quality 20, so asking for the higher HIGH level reports
		// JPEG_QUALITY_TOO_HIGH.
		assertEquals(ImageResult.JPEG_QUALITY_TOO_HIGH, s.reduceQuality(ImageQuality.HIGH));
	}

	@Test
	public void convertRdi() throws Exception {
		File src = TestImages.write(tmp.getRoot(), "a.jpg", jpeg(50));
		TestImages.convert("-s", src.getPath(), "-d", out("a").getPath(), "-f",
				"rdi", "-q", "20");
		byte[] rdi = Files.readAllBytes(out("a_q020.rdi").toPath());
		ImageSniffer s = new ImageSniffer();
		assertEquals(ImageResult.NO_ERROR, s.sniff(rdi, 0, rdi.length));
		assertEquals(ImageFormat.RIM_DCT_IMAGE, s.getFormat());
		assertEquals(320, s.getWidth());
		assertEquals(24, s.getBitDepth());
		// Ten bytes of a valid RDI are too few to read.
		assertEquals(ImageResult.ERROR_IN_IMAGE_DATA,
				new DCTImage().read(ImageFormat.RIM_DCT_IMAGE, rdi, 0, 10));
		TestImages.convert("-s", out("a_q020.rdi").getPath(), "-d",
				out("b").getPath(), "-f", "jpg", "-q", "20");
		// Converting the RDI back to JPEG must give exactly what DCTImage saves as JPEG from the
		// same RDI.
		assertArrayEquals(saved(dct(ImageFormat.RIM_DCT_IMAGE, rdi),
				ImageFormat.JPEG), Files.readAllBytes(out("b_q020.jpg").toPath()));
	}

	@Test
	public void reduceQuality() throws Exception {
		byte[] q50 = jpeg(50);
		DCTImage i = dct(ImageFormat.JPEG, q50);
		byte[] before = saved(i, ImageFormat.JPEG);
		// EXTREMELY_HIGH is above the quality-50 source, so it is refused and the saved bytes stay
		// the same.
		assertEquals(ImageResult.JPEG_QUALITY_TOO_HIGH,
				i.reduceQuality(ImageQuality.EXTREMELY_HIGH));
		assertArrayEquals(before, saved(i, ImageFormat.JPEG));
		// VERY_HIGH is accepted yet changes no byte of the saved JPEG.
		assertEquals(ImageResult.NO_ERROR, i.reduceQuality(ImageQuality.VERY_HIGH));
		assertArrayEquals(before, saved(i, ImageFormat.JPEG));
		// MEDIUM cuts the size below two thirds, and from then on HIGH counts as a raise and is
		// refused.
		assertEquals(ImageResult.NO_ERROR, i.reduceQuality(ImageQuality.MEDIUM));
		assertTrue(saved(i, ImageFormat.JPEG).length < before.length * 2 / 3);
		assertEquals(ImageResult.JPEG_QUALITY_TOO_HIGH,
				i.reduceQuality(ImageQuality.HIGH));

		File src = TestImages.write(tmp.getRoot(), "a.jpg", q50);
		// Asking for quality 70 on the quality-50 source yields "a_q070NC.jpg", whose pixels match
		// the source's exactly.
		TestImages.convert("-s", src.getPath(), "-d", out("a").getPath(), "-f",
				"jpg", "-q", "70");
		BufferedImage a = TestImages.decode(src);
		BufferedImage b = TestImages.decode(out("a_q070NC.jpg"));
		assertArrayEquals(a.getRGB(0, 0, 320, 240, null, 0, 320),
				b.getRGB(0, 0, 320, 240, null, 0, 320));
	}

	@Test
	public void resizeKeepsTables() throws Exception {
		DCTImage i = dct(ImageFormat.JPEG, jpeg(50));
		// 100x37 is not the source's 4:3 shape, and 37 is not a multiple of 8.
		assertEquals(ImageResult.NO_ERROR, i.resize(100, 37));
		byte[] small = saved(i, ImageFormat.JPEG);
		BufferedImage b = ImageIO.read(new ByteArrayInputStream(small));
		assertEquals(100, b.getWidth());
		assertEquals(37, b.getHeight());
		DCTImage j = dct(ImageFormat.JPEG, small);
		// The resized JPEG answers reduceQuality as the quality-50 source does: EXTREMELY_HIGH
		// refused and VERY_HIGH accepted.
		assertEquals(ImageResult.JPEG_QUALITY_TOO_HIGH,
				j.reduceQuality(ImageQuality.EXTREMELY_HIGH));
		assertEquals(ImageResult.NO_ERROR, j.reduceQuality(ImageQuality.VERY_HIGH));
	}

	@Test
	public void rdiRoundTripAndErrors() throws Exception {
		byte[] q50 = jpeg(50);
		DCTImage i = dct(ImageFormat.JPEG, q50);
		byte[] jpg = saved(i, ImageFormat.JPEG);
		byte[] rdi = saved(i, ImageFormat.RIM_DCT_IMAGE);
		// Byte 13 of the RDI equals 50, the quality jpeg(50) was written at.
		assertEquals(50, rdi[13]);
		assertArrayEquals(jpg, saved(dct(ImageFormat.RIM_DCT_IMAGE, rdi),
				ImageFormat.JPEG));
		assertEquals(ImageResult.UNSUPPORTED_OPERATION, i.save(ImageFormat.GIF));

		DCTImage e = new DCTImage();
		// A DCTImage with nothing read refuses save and reduceQuality, and the failed reads below
		// leave it in that state.
		assertEquals(ImageResult.UNSUPPORTED_OPERATION, e.save(ImageFormat.JPEG));
		assertEquals(ImageResult.UNSUPPORTED_IMAGE_TYPE,
				e.read(ImageFormat.PNG_RGB, q50, 0, q50.length));
		assertEquals(ImageResult.ERROR_IN_IMAGE_DATA,
				e.read(ImageFormat.JPEG, q50, 0, q50.length / 2));
		assertEquals(ImageResult.ERROR_IN_IMAGE_DATA,
				e.read(ImageFormat.JPEG, rdi, 0, rdi.length));
		assertEquals(ImageResult.UNSUPPORTED_OPERATION,
				e.reduceQuality(ImageQuality.LOW));
	}
}
