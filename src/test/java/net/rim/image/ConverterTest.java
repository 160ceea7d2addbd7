/*
 * Runs ImageConverter end to end on a 200x150 source built in a temporary folder, then checks
 * which files appear, what they decode to and what gets printed. Most runs go through
 * TestImages.convert, which returns the printed text. batch instead calls ImageConverter.main with
 * System.out captured and gathers the written files by name, so threaded runs can be compared byte
 * for byte with an inline run. checkOutputs reopens each output with ImageSniffer and RGBImage.
 * The error tests check the printed usage and that the folder still holds only the source.
 */
package net.rim.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The converter's many-output modes, -l and argument errors, end to end. */
public class ConverterTest {
	/**
	 * Each test gets a fresh folder, so the counts of 1 in the error tests mean only the source
	 * file is there.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the size tag in an output name, e.g. "jpg_q020_s160x120dct.jpg" gives groups 160 and
	 * 120.
	 */
	private static final Pattern SIZE = Pattern.compile("_s(\\d+)x(\\d+)");

	private File source(String format) throws Exception {
		// Red ramps across x and reaches 255 at x=199, green ramps down y and reaches 255 at
		// y=149, and blue is a checkerboard of 25-pixel squares: at (30,10), 30/25+10/25 = 1 is
		// odd, so blue is 200.
		BufferedImage img = TestImages.image(200, 150,
				BufferedImage.TYPE_INT_RGB, (x, y) -> (x * 255 / 199) << 16
						| (y * 255 / 149) << 8 | ((x / 25 + y / 25) % 2) * 200);
		// Naming the source "src.<format>" lets checkOutputs tell it apart from converter output.
		return TestImages.write(tmp.getRoot(), "src." + format,
				TestImages.encode(img, format));
	}

	/** Every output opens as its suffix says, at the size its name says. */
	private void checkOutputs(File dir) throws Exception {
		for (File f : dir.listFiles()) {
			String name = f.getName();
			// Sources and bit-plane files (names with "_bp") are left out of the sniff and decode
			// checks.
			if (name.startsWith("src.") || name.contains("_bp"))
				continue;
			Matcher m = SIZE.matcher(name);
			// A name without a size tag is expected at the source's full 200x150.
			int w = m.find() ? Integer.parseInt(m.group(1)) : 200;
			// find(0) resets the matcher and scans from the start, so the height comes from the
			// same first tag; a second plain find() would look past it and fall back to 150.
			int h = m.find(0) ? Integer.parseInt(m.group(2)) : 150;
			ImageSniffer sniffer = new ImageSniffer();
			byte[] data = Files.readAllBytes(f.toPath());
			assertEquals(name, ImageResult.NO_ERROR,
					sniffer.sniff(data, 0, data.length));
			// The suffix taken from the name keeps its dot, e.g. ".rwi", so getFileSuffix must
			// return it in that form to match.
			assertTrue(name + " is " + sniffer.getFormat(), sniffer.getFormat()
					.getFileSuffix().equals(name.substring(name.lastIndexOf('.'))));
			assertEquals(name, w, sniffer.getWidth());
			assertEquals(name, h, sniffer.getHeight());
			RGBImage rgb = new RGBImage();
			// A full RGB decode checks more than the format and size the sniffer reported.
			assertEquals(name, ImageResult.NO_ERROR,
					rgb.read(sniffer.getFormat(), data, 0, data.length));
			// A new sniffer and image are made for each file, so their native resources are freed
			// inside the loop.
			rgb.freeNativeResources();
			sniffer.freeNativeResources();
		}
	}

	private static void assertNoErrors(String out) {
		// Failures are detected from the printed text alone, and the whole output becomes the
		// failure message.
		assertFalse(out, out.contains("Error") || out.contains("Exception"));
	}

	@Test
	public void allFormatsWritesEveryOutput() throws Exception {
		// The JPEG source is expected to yield quality-20 and DCT outputs, and the GIF source
		// 16-colour paletted outputs.
		for (String format : new String[] { "jpg", "gif" }) {
			File src = source(format);
			// The format name in the prefix keeps the two runs' outputs apart in one folder.
			String prefix = tmp.getRoot() + "/" + format;
			// With -w 160 -h 160 the 200x150 source becomes 160x120: the width bound scales it by
			// 160/200, giving a height of 120, which is inside the 160 bound.
			String out = TestImages.convert("-s", src.getPath(), "-d", prefix,
					"-w", "160", "-h", "160", "-c", "16", "-q", "20");
			assertNoErrors(out);
			String[] expected = format.equals("jpg") ? new String[] {
					"_q020.jpg", "_q020.rdi", "_q020_s160x120dct.jpg",
					"_q020_s160x120dct.rdi", ".rwi", "_appmode_bp0.rwi",
					"_nonappmode_bp0.rwi", "_s160x120rgb_bp0.rwi",
					"_s160x120rgb_gray8.png", "_s160x120rgb_gray1.png" }
					: new String[] { "_c016.gif", "_c016.png", "_c016.rpi",
							"_c016.rgi", "_c016.rgi_appmode_bp0.rgi",
							"_c016.rgi_nonappmode_bp0.rgi" };
			for (String suffix : expected)
				assertTrue(format + suffix, new File(prefix + suffix).exists());
			// Outputs made from the resized RGB image ("_s160x120rgb") are expected for both
			// sources.
			for (String suffix : new String[] { "_s160x120rgb_RGB.png",
					"_s160x120rgb_q020.jpg", "_s160x120rgb_q020.rdi",
					"_s160x120rgb.rwi", "_s160x120rgb_c016.gif",
					"_s160x120rgb_c016.png", "_s160x120rgb_c016.rpi",
					"_s160x120rgb_c016.rgi" })
				assertTrue(format + suffix, new File(prefix + suffix).exists());
		}
		checkOutputs(tmp.getRoot());
	}

	/** Runs batch mode into a folder of its own and returns its files. */
	private TreeMap<String, byte[]> batch(File src, String level)
			throws Exception {
		// A folder per level, e.g. "m0", keeps runs at different -m values from overwriting each
		// other.
		File dir = tmp.newFolder("m" + level);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// ImageConverter.main prints straight to System.out; the finally block puts the original
		// back even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			// "-b true" asks for batch mode, and the tests treat "-m 0" as inline and "-m 1" and
			// "-m 3" as threaded.
			ImageConverter.main(new String[] { "-s", src.getPath(), "-d",
					dir + "/b", "-b", "true", "-m", level });
		} finally {
			System.setOut(out);
		}
		assertNoErrors(buf.toString());
		TreeMap<String, byte[]> files = new TreeMap<>();
		for (File f : dir.listFiles())
			files.put(f.getName(), Files.readAllBytes(f.toPath()));
		return files;
	}

	@Test
	public void batchInlineWritesEverySizeColourAndQuality() throws Exception {
		// No -w, -c or -q is given, yet every size, every entry of ImageConverter.COLOURS and
		// every entry of QUALITIES is expected.
		TreeMap<String, byte[]> files = batch(source("jpg"), "0");
		for (String size : new String[] { "_s160x120", "_s200x150" }) {
			for (int c : ImageConverter.COLOURS)
				for (String suffix : new String[] { ".gif", ".png", ".rpi" })
					assertTrue(files.containsKey("b" + size + "rgb_c"
							+ ImageConverter.formatInt(c) + suffix));
			for (int q : ImageConverter.QUALITIES) {
				String quality = "_q" + ImageConverter.formatInt(q);
				assertTrue(files.containsKey("b" + size + "rgb" + quality + ".jpg"));
				// DCT names put the quality before the size ("b_q…_s160x120dct.rdi"), while JPEG
				// names put it after ("b_s160x120rgb_q….jpg").
				assertTrue(files.containsKey("b" + quality + size + "dct.rdi"));
			}
			for (String suffix : new String[] { "rgb_RGB.png", "rgb_gray8.png",
					"rgb_gray1.png", "rgb.rwi", "rgb.rgi" })
				assertTrue(size + suffix, files.containsKey("b" + size + suffix));
		}
		// No 320x240 RGB PNG may appear for this 200x150 source.
		assertFalse(files.containsKey("b_s320x240rgb_RGB.png"));
		assertTrue(files.containsKey("b.rwi"));
		assertTrue(files.containsKey("b_appmode_bp0.rwi"));
		checkOutputs(new File(tmp.getRoot(), "m0"));
	}

	@Test
	public void threadedBatchWritesWhatInlineWrites() throws Exception {
		File src = source("gif");
		TreeMap<String, byte[]> inline = batch(src, "0");
		for (String level : new String[] { "1", "3" }) {
			TreeMap<String, byte[]> threaded = batch(src, level);
			assertEquals(inline.keySet(), threaded.keySet());
			for (String name : inline.keySet())
				assertArrayEquals(name, inline.get(name), threaded.get(name));
		}
	}

	@Test
	public void logFileTakesAllOutput() throws Exception {
		File src = source("gif");
		String printed;
		// a bare name lies in the current directory
		for (String name : new String[] { tmp.getRoot() + "/run.log", "run.log" }) {
			File log = new File(name);
			PrintStream err = System.err;
			try {
				// With -l, nothing may reach the captured output; it all goes to the log.
				printed = TestImages.convert("-l", name, "-s", src.getPath());
			} finally {
				// Closing the current System.err before restoring the saved one flushes and closes
				// whatever stream -l left there, so the log is complete when read.
				System.err.close();
				System.setErr(err);
			}
			String logged = new String(Files.readAllBytes(log.toPath()));
			// Deleting the log keeps the bare-name run from leaving a file in the working
			// directory.
			log.delete();
			assertEquals("", printed);
			assertTrue(logged, logged.contains("Format:           GIF"));
		}
		// A log in a folder that does not exist, and a path naming a folder, must both fail with
		// the redirect message and the usage.
		for (String bad : new String[] { tmp.getRoot() + "/none/run.log",
				tmp.getRoot() + "/" }) {
			printed = TestImages.convert("-l", bad, "-s", src.getPath());
			assertTrue(printed, printed.contains("Unable to redirect output")
					&& printed.contains("ImageConverter [-options]"));
		}
	}

	@Test
	public void rgbSourceTakesOnlyPaletteTargets() throws Exception {
		// A PNG source cannot be written as JPEG; the run must report incompatible formats and
		// write nothing.
		String out = TestImages.convert("-s", source("png").getPath(), "-d",
				tmp.getRoot() + "/p", "-f", "jpg", "-q", "20");
		assertTrue(out, out.contains("formats not compatible"));
		assertEquals(1, tmp.getRoot().list().length);
	}

	@Test
	public void argumentErrorsPrintTheUsage() throws Exception {
		String src = source("jpg").getPath(), prefix = tmp.getRoot() + "/e";
		// Each run has something the converter rejects: -d with no value, a bmp target, -r v3, no
		// -s, png with no -c, a -c run without the -q 20 that allFormatsWritesEveryOutput passes,
		// and quality 25.
		String[][] runs = { { "-s", src, "-d" },
				{ "-s", src, "-d", prefix, "-f", "bmp", "-q", "20" },
				{ "-s", src, "-d", prefix, "-f", "rwi", "-q", "20", "-r", "v3" },
				{ "-d", prefix, "-f", "jpg", "-q", "20" },
				{ "-s", src, "-d", prefix, "-f", "png" },
				{ "-s", src, "-d", prefix, "-w", "160", "-h", "160", "-c", "16" },
				{ "-s", src, "-d", prefix, "-f", "jpg", "-q", "25" } };
		for (String[] args : runs) {
			String out = TestImages.convert(args);
			assertTrue(String.join(" ", args),
					out.contains("ImageConverter [-options]"));
		}
		assertEquals(1, tmp.getRoot().list().length);
	}
}
