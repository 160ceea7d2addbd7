/*
 * Command-line image converter built on a native imaging library. It reads a source file into
 * memory and sniffs its format and size with ImageSniffer. It then prints the sniff report,
 * converts to one requested format, or runs a batch that writes many variants. Single conversions
 * go through transformImage, which picks transformPalettedImages, transformNonPalettedImages or,
 * with no -f format, transformImageFormat; batch mode loops over SIZES and fans out over COLOURS
 * and QUALITIES, on threads when the multithread level is positive. Native-backed objects are
 * released in finally blocks, and getSavedImageData is read after a save and before the next save
 * on the same object.
 */
package net.rim.image;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Formatter;

import net.rim.image.WaveletImage.Version;

/**
 * All members are static, and the nested Runnable classes call the private static transform
 * methods directly, so the toggles and tables below are shared by every worker thread.
 */
public class ImageConverter {

  /**
   * Read only by transformImageFormat: when false and no -f format is given, no same-format,
   * DCT-copy, wavelet or progressive source objects are built, so only the RGB or gray derived
   * outputs are written.
   */
  public static boolean doSameFormat = true;
  /**
   * Gates the GIF save of the RGB-derived paletted image in transformImageFormat and in
   * transformImageBatchRGBtoPalettedColours, and all of transformImageBatchRGBtoProgressive;
   * RIM_PALETTED_IMAGE and PNG_PALETTE files are written either way.
   */
  public static boolean doGif = true;
  /**
   * Gates DCT conversion from the RGB image in transformImageFormat, the batch DCT fan-outs and
   * transformImageBatchRGBtoDCTQuality, and also the batch RGB-to-wavelet output in
   * transformImageBatchRGBtoWavelet.
   */
  public static boolean doJpeg = true;

  /**
   * Target boxes for batch mode, each {width, height}. Dimensions.calc fits the source inside each
   * box without enlarging it, so a 640x480 source gives 160x120, 240x180, 320x240 and 640x480.
   */
  public static int[][] SIZES = {{160,160}, {240,240}, {320,320}, {640,640}};
  /**
   * Palette sizes for batch paletted output; transformImageBatchRGBtoPaletted writes one set of
   * files per entry, tagged _c002 through _c256 by formatInt.
   */
  public static int[] COLOURS = {2, 4, 8, 16, 32, 64, 128, 256};
  /**
   * Quality levels for batch DCT output. Each value goes through ImageQuality.getQuality, and an
   * entry it maps to null stops that DCT fan-out with an exception.
   */
  public static int[] QUALITIES = {5, 10, 20, 30, 50, 70};

  /**
   * Wavelet version used by transformNonPalettedImages when -r was not given, so version arrives
   * as null.
   */
  public static Version DEFAULT_RWI_VERSION = WaveletImage.VERSION_1;
  
  /**
   * Byte form of the string, passed to the WaveletImage read calls that take an identifier
   * argument; getBytes() encodes it with the platform default charset.
   */
  private static byte[] waveletImageID = "ImageConverter".getBytes();
  
  // Default progressive palette size
  private static int MAX_PROGRESSIVE_PALETTE_SIZE = 128;
  /**
   * Colour count that batch progressive outputs are cut to after reading: applied to a source read
   * directly in transformImageBatchProgressive, and to an image built with
   * MAX_PROGRESSIVE_PALETTE_SIZE colours in transformImageBatchRGBtoProgressive.
   */
  private static int CURRENT_HIGH_SETTING_FOR_PALETTE_IMAGES = 64;
  
  static
  {
    // Runs when the class initialises, before main or any worker thread; if the library cannot be
    // loaded the error stops class initialisation and no conversion can run.
    System.loadLibrary("image");
  }

  /**
   * Callers print this report before they check the sniff result, so the fields appear on the
   * console even when sniffing failed.
   */
  private static void printSniffer(ImageSniffer sniffer)
  {
    System.out.println("Format:           " + sniffer.getFormat());
    System.out.println("Width:            " + sniffer.getWidth());
    System.out.println("Height:           " + sniffer.getHeight());
    System.out.println("Bit Depth:        " + sniffer.getBitDepth());
    System.out.println("Palette Size:     " + sniffer.getPaletteSize());
    System.out.println("Has Transparency: " + sniffer.hasTransparency());
    System.out.println("Is Animated:      " + sniffer.isAnimated());
    System.out.println("FrameCount:       " + sniffer.getFrameCount());
  }

  /**
   * Sniff-only mode, used when -s is given without -d. It reads the file, sniffs the whole buffer
   * and prints the report, then turns a sniff error or an UNKNOWN format into an exception whose
   * message main prints.
   */
  private static void sniffImage(String srcPath) throws Exception
  {
    byte[] srcData = null;
    ImageResult result = ImageResult.NO_ERROR;

    try
    {
      srcData = readBytesFromFile(srcPath);
    }
    catch (Exception exception)
    {
      // Any read failure, such as a missing file, is rewrapped so main prints a single line naming
      // the cause.
      throw new Exception("Error reading source file: " + exception.getMessage());
    }
        
    ImageSniffer sniffer = new ImageSniffer();

    result = sniffer.sniff(srcData, 0, srcData.length);
  
    printSniffer(sniffer);

    if (result != ImageResult.NO_ERROR)
      throw new Exception("Error in Image Sniffer: " + result);

    // A sniff that succeeds but cannot name the format is still reported as a failure.
    if (sniffer.getFormat() == ImageFormat.UNKNOWN)
      throw new Exception("Cannot handle unknown image format");
  }
	
  /**
  *  Given a file name reads in the file and returns the byte[].
  */
  private static byte[] readBytesFromFile(String filename) throws Exception
  {
    File file = new File(filename);
    // The buffer size comes from the file length cast to int; for a missing file File.length gives
    // 0, but the FileInputStream constructor on the next line throws FileNotFoundException first.
    int size = (int) file.length();
    FileInputStream input = new FileInputStream(file);
    byte[] bytes = new byte[size];
    try
    {
      input.read(bytes);
    }
    finally
    {
      // Closed in finally so a read error does not leave the stream open.
      input.close();
    }

    // This size line is printed for every read, including each batch and single conversion, before
    // any sniffing.
    System.out.println("Read Input:       " + size + " bytes");

    return bytes;
  }

  /**
  * Writes bytes to file.
  */
  private static void saveBytesToFile(byte[] bytes, String filename) throws Exception
  {
    // Null or empty output is reported and skipped without creating a file, so a failed encode
    // leaves no zero-length file behind.
    if (bytes == null || bytes.length == 0)
    {
      System.out.println("Error: no output bytes for " + filename);
      return;
    }

    // FileOutputStream creates the file or truncates an existing one of the same name, so reruns
    // with the same prefix overwrite earlier outputs.
    FileOutputStream output = new FileOutputStream(new File(filename));

    try
    {
      output.write(bytes);
      output.flush();
      System.out.println("Wrote " + filename + ": " + bytes.length + " bytes");
    }
    finally
    {
      output.close();
    }
  }

  /**
  * Writes bytes to file.
  */
  private static void saveBytesToFile(byte[] bytes, int off, int len, String filename) throws Exception
  {
    // Writes the slice bytes[off, off+len), used for cutting bit-planes out of one saved buffer. A
    // range past the end is rejected: with 100 bytes, off 90 and len 20 give 110 > 100, so nothing
    // is written.
    if ((bytes == null) || (bytes.length == 0) || (bytes.length < off + len))
    {
      System.out.println("Error: no output bytes for " + filename);
      return;
    }

    FileOutputStream output = new FileOutputStream(new File(filename));

    try
    {
      output.write(bytes, off, len);
      output.flush();
      System.out.println("Wrote " + filename + ": " + len + " bytes");
    }
    finally
    {
      output.close();
    }
  }
  
  /**
   * Zero-pads to at least three digits for file-name tags: 5 gives "005", 64 gives "064", and 1000
   * stays "1000", so tags below 1000 sort in numeric order.
   */
  public static String formatInt(int i)
  {
    StringBuilder buff = new StringBuilder();
    Formatter fmt = new Formatter(buff);
    fmt.format("%03d",i);
    return buff.toString();
  }

  
  /**
   * Width and height pair; the two-argument constructor fits a source size into a target box
   * through calc.
   */
  public static class Dimensions
  {
    int width;
    int height;

    public Dimensions(int w, int h)
    {
      width  = w;
      height = h;
    }

    /**
     * Sets this object to the size src takes when fitted into dest; transformImageBatch and the
     * transform methods build their resize targets this way.
     */
    public Dimensions(Dimensions dest, Dimensions src)
    {
      calc(dest, src);
    }

    /**
     * An overload taking Dimensions, not an override of Object.equals; transformImageBatch passes
     * a Dimensions, so this version is the one called there.
     */
    public boolean equals(Dimensions dim)
    {
      return width == dim.width && height == dim.height;
    }
    
    /**
     * Fits src inside dest keeping the aspect ratio without enlarging: width is capped at the
     * smaller width and height scaled to match; if that height overflows the box, height is capped
     * instead and width rescaled. Dest 160x160 with src 640x480 gives width 160, height
     * 480*160/640 = 120. Src 480x640 first gives height 213 > 160, so height becomes 160 and width
     * 480*160/640 = 120. Src 100x50 stays 100x50.
     */
    public void calc(Dimensions dest, Dimensions src)
    {
      width  = Math.min(dest.width, src.width);
      // Integer division truncates, so a very wide source can scale to zero rows: 1000x2 into a
      // 160-wide box gives 2*160/1000 = 0, which is raised to 1 below.
      height = (src.height * width) / src.width;
      if (height == 0)
      {
        height = 1;
      }
      
      // The fit is redone with height as the limit only when the width-first fit overflows the box
      // height.
      if (height > dest.height)
      {
        height = Math.min(dest.height, src.height);
        width  = (src.width * height) / src.height;
        if (width == 0)
        {
          width = 1;
        }
      }
    }
  }
    

    
  /**
   * Single conversion to a palette-style format (png, gif, rpi or rgi). It picks one working
   * object: an RGBImage for truecolour or grayscale PNG and TIFF sources and for any resize,
   * otherwise a PalettedImage or ProgressiveImage that reads the source directly and only reduces
   * colours. The RGB path optionally resizes, then quantises into a new palette object with
   * maxColours colours, and the result is saved once in primaryFormat.
   */
  private static ImageResult transformPalettedImages(ImageSniffer sniffer, byte[] imageData, String destPrefix, ImageFormat primaryFormat, int destWidth, int destHeight, int maxColours, boolean resize) throws Exception
  {
    ImageFormat sourceFormat = sniffer.getFormat();
    Image image = null;
    RGBImage rgbImage = null;
    ImageResult result = ImageResult.NO_ERROR;
  
    try
    {
      // rgbName gathers the resize tag; palettedName starts as the bare prefix and, on the RGB
      // path, is rebuilt from rgbName so the file name keeps both tags.
      StringBuilder rgbName         = new StringBuilder(destPrefix);
      StringBuilder palettedName    = new StringBuilder(destPrefix);
      
      if (primaryFormat == null)
      {
        // Setting result before each throw lets the catch keep this status rather than replace it
        // with ERROR_IN_IMAGE_DATA.
        result = ImageResult.UNSUPPORTED_OPERATION;
        throw new Exception("Destination format not specified.");
      }
      else if ((sourceFormat == ImageFormat.PNG_RGB) || (sourceFormat == ImageFormat.PNG_RGBA) ||
               (sourceFormat == ImageFormat.PNG_GRAY) || (sourceFormat == ImageFormat.PNG_GRAY_ALPHA) ||
               (sourceFormat == ImageFormat.TIFF_RGB) || (sourceFormat == ImageFormat.TIFF_RGBA) ||
               (sourceFormat == ImageFormat.TIFF_GRAY) || (sourceFormat == ImageFormat.TIFF_GRAY_ALPHA))
      {
        // Truecolour and grayscale PNG and TIFF sources always go through RGB, whatever
        // primaryFormat is; a non-palette target is rejected later, at the conversion step.
        rgbImage = new RGBImage();
      }
      else if (primaryFormat == ImageFormat.PNG_PALETTE || primaryFormat == ImageFormat.GIF)
      {
        // GIF and PNG_PALETTE targets accept any palette-style source, including
        // RIM_PALETTED_IMAGE and RIM_PROGRESSIVE_IMAGE; the rpi and rgi targets below accept only
        // PNG_PALETTE, GIF and TIFF_PALETTE sources.
        if ((sourceFormat != ImageFormat.PNG_PALETTE) && (sourceFormat != ImageFormat.GIF) && (sourceFormat != ImageFormat.RIM_PALETTED_IMAGE) &&
            (sourceFormat != ImageFormat.RIM_PROGRESSIVE_IMAGE) && (sourceFormat != ImageFormat.TIFF_PALETTE))
        {
          result = ImageResult.UNSUPPORTED_OPERATION;
          throw new Exception("Source and destination formats not compatible (src, dest): " + sourceFormat + ", " + primaryFormat);
        }
        // A resize routes even a palette source through RGBImage, which is re-quantised to
        // maxColours after resizing; without a resize the palette object reads the source as it
        // is.
        if (resize)
        {
          rgbImage = new RGBImage();
        }
        else
        {
          image = new PalettedImage();
        }
      }
      else if (primaryFormat == ImageFormat.RIM_PALETTED_IMAGE)
      {
        if ((sourceFormat != ImageFormat.PNG_PALETTE) && (sourceFormat != ImageFormat.GIF) &&
            (sourceFormat != ImageFormat.TIFF_PALETTE))
        {
          result = ImageResult.UNSUPPORTED_OPERATION;
          throw new Exception("Source and destination formats not compatible (src, dest): " + sourceFormat + ", " + primaryFormat);
        }
        if (resize)
        {
          rgbImage = new RGBImage();
        }
        else
        {
          image = new PalettedImage();
        }
      }
      else if (primaryFormat == ImageFormat.RIM_PROGRESSIVE_IMAGE)
      {
        if ((sourceFormat != ImageFormat.PNG_PALETTE) && (sourceFormat != ImageFormat.GIF) &&
            (sourceFormat != ImageFormat.TIFF_PALETTE))
        {
          result = ImageResult.UNSUPPORTED_OPERATION;
          throw new Exception("Source and destination formats not compatible (src, dest): " + sourceFormat + ", " + primaryFormat);
        }
        if (resize)
        {
          rgbImage = new RGBImage();
        }
        else
        {
          // Without a resize an rgi target reads the source straight into a ProgressiveImage and
          // only caps its colours.
          image = new ProgressiveImage();
        }
      }
      else
      {
        // Any other target, such as JPEG for a palette source, is rejected here.
        result = ImageResult.UNSUPPORTED_OPERATION;
        throw new Exception("Conversion from src to dest not supported for the following format: " + sourceFormat);
      }

      // Direct path: the source is read into the chosen palette object, its colours are cut to
      // maxColours and the name is tagged, so prefix "out" with 16 colours gives "out_c016".
      if (image != null)
      {
        System.out.println("Reading same-format image");
        result = image.read(sourceFormat, imageData, 0, imageData.length);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error reading image: " + result);
    
        if (image instanceof PalettedImage)
        {
          System.out.println("Reducing colours of same-format image");
          result = ((PalettedImage)image).reduceColours(maxColours);
          if (result != ImageResult.NO_ERROR)
            throw new Exception("Error reducing colours of image: " + result);
          palettedName.append("_c").append(formatInt(maxColours));
        }
        else if (image instanceof ProgressiveImage)
        {
          System.out.println("Setting the max colours of same-format Progressive Image.");
          result = ((ProgressiveImage)image).reduceColours(maxColours);
          if (result != ImageResult.NO_ERROR)
            throw new Exception("Setting the max colours of dest Progressive Image: " + result);
          palettedName.append("_c").append(formatInt(maxColours));
        }
      }
      else if (rgbImage != null)
      {
        System.out.println("Reading RGB image");
        // The RGB object reads the original source bytes; it is resized only if resize is still
        // true after transformImage's fit check.
        result = rgbImage.read(sourceFormat, imageData, 0, imageData.length);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error reading image to resize: " + result);
    
        if (resize)
        {
          // The target size comes from fitting the sniffed source size into the requested box;
          // transformImage has already cleared resize when the source fits, so this step only
          // shrinks.
          Dimensions srcDim = new Dimensions(sniffer.getWidth(), sniffer.getHeight());
          Dimensions resizedDim = new Dimensions(new Dimensions(destWidth, destHeight), srcDim);
          System.out.println("Resizing RGB image");
          // Sources with transparency, and PNG_RGBA, use nearest neighbour, which copies source
          // pixels without mixing neighbours; the others use the triangle filter.
          if (!sniffer.hasTransparency() && (sourceFormat != ImageFormat.PNG_RGBA))
          {
            result = rgbImage.resize(resizedDim.width,  resizedDim.height, ResizeFilter.TRIANGLE);
          }
          else
          {
            result = rgbImage.resize(resizedDim.width,  resizedDim.height, ResizeFilter.NEAREST_NEIGHBOUR);
          }
          if(result != ImageResult.NO_ERROR)
            throw new Exception("Error resizing of RGB image: " + result);
          // A 640x480 source resized into 160x160 with prefix "out" gives "out_s160x120rgb".
          rgbName.append("_s").append(formatInt(resizedDim.width)).append("x").append(formatInt(resizedDim.height)).append("rgb");
        }
    
        // Quantises the possibly resized RGB pixels to maxColours. palettedName restarts from
        // rgbName so the resize tag is kept, giving "out_s160x120rgb_c016".
        if ((primaryFormat == ImageFormat.GIF) || (primaryFormat == ImageFormat.PNG_PALETTE) || (primaryFormat == ImageFormat.RIM_PALETTED_IMAGE))
        {
          palettedName = new StringBuilder(rgbName);
          System.out.println("Converting RGB image to paletted image, reducing colours");
          image = new PalettedImage();
          result = ((PalettedImage)image).read(rgbImage, maxColours);
          if (result != ImageResult.NO_ERROR)
            throw new Exception("Error converting to Paletted Image: " + result);
          palettedName.append("_c").append(formatInt(maxColours));
        }
        else if (primaryFormat == ImageFormat.RIM_PROGRESSIVE_IMAGE)
        {
          palettedName = new StringBuilder(rgbName);
          System.out.println("Converting RGB image to ProgressiveImage");
          image = new ProgressiveImage();
          result = ((ProgressiveImage)image).read(rgbImage, maxColours);
          if (result != ImageResult.NO_ERROR)
            throw new Exception("Error converting to ProgressiveImage: " + result);
          palettedName.append("_c").append(formatInt(maxColours));
        }
        else
        {
          // Reached for a truecolour source with a non-palette target, for example PNG_RGB with -f
          // jpg.
          result = ImageResult.UNSUPPORTED_OPERATION;
          throw new Exception("Source and destination formats not compatible (src, dest): " + sourceFormat + ", " + primaryFormat);
        }
      }

      System.out.println("Saving source image as " + primaryFormat);
      // image is set on every path that reaches here: either the palette object that read the
      // source, or the one built from rgbImage.
      result = image.save(primaryFormat);
      if(result != ImageResult.NO_ERROR)
      {
        // A save failure is only printed, but result now holds the save status, and that status is
        // what the method returns.
        System.out.println("Error saving image: " + result);
      }
      else
      {
        StringBuilder fileName = new StringBuilder(palettedName);
        fileName.append(primaryFormat.getFileSuffix());
        // The file name is palettedName plus the target's file suffix; a null or empty saved
        // buffer is reported by saveBytesToFile and no file is created.
        saveBytesToFile(image.getSavedImageData(), fileName.toString());
      }
    }
    catch (Throwable t)
    {
      // A throw with no status of its own, such as a failed file write, still fails the conversion
      System.out.println("Error: " + t.getMessage());
      if (result == ImageResult.NO_ERROR)
        result = ImageResult.ERROR_IN_IMAGE_DATA;
    }
    finally
    {
      // On the RGB path both objects exist, the RGB source and the palette result built from it,
      // so both are freed here.
      if (image != null)
      {
        image.freeNativeResources();
      }
  
      if (rgbImage != null)
      {
        rgbImage.freeNativeResources();
      }
    }

    // The catch prints the exception and does not rethrow it. The returned value is therefore the
    // caller's only sign of failure: UNSUPPORTED_OPERATION for a rejected pair, the failing call's
    // own status, or ERROR_IN_IMAGE_DATA for a throw that set none.
    return result;
  }

  
  /**
   * Single conversion among JPEG, RIM_DCT_IMAGE and RIM_WAVELET_IMAGE. JPEG sources may go to any
   * of the three, RIM_DCT_IMAGE and RIM_WAVELET_IMAGE sources only to JPEG. Same-family
   * conversions without a resize read straight into a DCTImage or WaveletImage and reduce quality
   * there; a resize, or a wavelet source, reads into an RGBImage, resizes with the bilinear filter
   * and is then encoded into a new DCTImage or WaveletImage at the requested quality. The name
   * gathers _s, _q, an optional NC and a wavelet version tag.
   */
  private static ImageResult transformNonPalettedImages(ImageSniffer sniffer, byte[] imageData, String destPrefix, ImageFormat primaryFormat, int destWidth, int destHeight, ImageQuality quality, Version version, boolean resize) throws Exception
  {
    ImageFormat sourceFormat = sniffer.getFormat();
    Image image = null;
    ImageResult result = ImageResult.NO_ERROR;

    try
    {
      StringBuilder rgbName         = new StringBuilder(destPrefix);
      
      if (primaryFormat == null)
      {
        result = ImageResult.UNSUPPORTED_OPERATION;
        throw new Exception("Destination format not specified.");
      }
      else if (primaryFormat == ImageFormat.JPEG)
      {
        if ((sourceFormat != ImageFormat.JPEG) && (sourceFormat != ImageFormat.RIM_DCT_IMAGE))
        {
          // A wavelet source going to JPEG always reads into an RGBImage, with or without a
          // resize, and is encoded to DCT further down.
          if (sourceFormat == ImageFormat.RIM_WAVELET_IMAGE)
          {
            image = new RGBImage();
          }
          else
          {
            result = ImageResult.UNSUPPORTED_OPERATION;
            throw new Exception("Source and destination formats not compatible (src, dest): " + sourceFormat + ", " + primaryFormat);
          }
        }
        else
        {
          if (resize)
          {
            image = new RGBImage();
          }
          else
          {
            image = new DCTImage();
          }
        }
      }
      else if (primaryFormat == ImageFormat.RIM_DCT_IMAGE)
      {
        // RIM_DCT_IMAGE output is accepted only from a JPEG source; RIM_DCT_IMAGE to RIM_DCT_IMAGE
        // is rejected here.
        if (sourceFormat != ImageFormat.JPEG)
        {
          result = ImageResult.UNSUPPORTED_OPERATION;
          throw new Exception("Source and destination formats not compatible (src, dest): " + sourceFormat + ", " + primaryFormat);
        }
        if (resize)
        {
          image = new RGBImage();
        }
        else
        {
          image = new DCTImage();
        }
      }
      else if (primaryFormat == ImageFormat.RIM_WAVELET_IMAGE)
      {
        if (sourceFormat != ImageFormat.JPEG)
        {
          result = ImageResult.UNSUPPORTED_OPERATION;
          throw new Exception("Source and destination formats not compatible (src, dest): " + sourceFormat + ", " + primaryFormat);
        }
        if (resize)
        {
          image = new RGBImage();
        }
        else
        {
          // Without a resize a JPEG source is read straight into a WaveletImage of the chosen
          // version, or of DEFAULT_RWI_VERSION when -r was omitted.
          image = new WaveletImage(version == null? DEFAULT_RWI_VERSION : version);
        }
      }
      else
      {
        result = ImageResult.UNSUPPORTED_OPERATION;
        throw new Exception("Conversion from src to dest not supported for the following format: " + sourceFormat);
      }

      if (image != null)
      {
        System.out.println("Reading source image");
        // One read call serves every object type chosen above; the source format tells the object
        // how to decode the bytes.
        result = image.read(sourceFormat, imageData, 0, imageData.length);
        if (result != ImageResult.NO_ERROR)
        {
          throw new Exception("Error reading image: " + result);
        }
    
        if (resize)
        {
          Dimensions srcDim = new Dimensions(sniffer.getWidth(), sniffer.getHeight());
          Dimensions resizedDim = new Dimensions(new Dimensions(destWidth, destHeight), srcDim);
          System.out.println("Resizing RGB image");
          // Only RGBImage objects are created when resize is true, so this cast holds on this
          // path.
          result = ((RGBImage)image).resize(resizedDim.width,  resizedDim.height, ResizeFilter.BILINEAR);
          if(result != ImageResult.NO_ERROR)
            throw new Exception("Error resizing " + sourceFormat + " image: " + result);
          // Unlike the paletted path, this name has no "rgb" suffix: a 640x480 source in a 160 box
          // gives "out_s160x120".
          rgbName.append("_s").append(formatInt(resizedDim.width)).append("x").append(formatInt(resizedDim.height));
        }

        System.out.println("Reducing quality of image " + sourceFormat);
        // The quality tag is added before the reduction is tried; it is "_q" plus the zero-padded
        // quality type, so type 20 gives "_q020".
        rgbName.append("_q").append(formatInt(quality.getType()));
        if(image instanceof DCTImage)
        {
          result = ((DCTImage)image).reduceQuality(quality);
        }
        else if (image instanceof WaveletImage)
        {
          result = ((WaveletImage)image).reduceQuality(quality);
        }
        else if (image instanceof RGBImage)
        {
          if (primaryFormat == ImageFormat.RIM_WAVELET_IMAGE)
          {
            // The RGB pixels are encoded into a new wavelet image at the given quality, then
            // reduceQuality is applied with the same value. The RGB object is freed and replaced
            // so that the finally releases the wavelet object instead.
            WaveletImage wImage = new WaveletImage(version == null? DEFAULT_RWI_VERSION : version);
            result = wImage.read((RGBImage)image, quality);
            if (result != ImageResult.NO_ERROR)
            {
              // wImage is freed here because it is not yet held in image, which is the only object
              // the finally releases.
              wImage.freeNativeResources();
              throw new Exception("Error converting to WaveletImage: " + result);
            }
            if(image instanceof RGBImage)
            {
              result = wImage.reduceQuality(quality);
              image.freeNativeResources();
              image  = wImage;
            }
          }
          else if ((primaryFormat == ImageFormat.RIM_DCT_IMAGE) || (primaryFormat == ImageFormat.JPEG))
          {
            // JPEG and RIM_DCT_IMAGE targets both encode the RGB pixels into a DCTImage at the
            // requested quality; no separate reduceQuality call follows.
            DCTImage dctImage = new DCTImage();
            result = dctImage.read((RGBImage)image, quality);
            if (result != ImageResult.NO_ERROR)
            {
              dctImage.freeNativeResources();
              throw new Exception("Error converting to DCTImage: " + result);
            }
            if(image instanceof RGBImage)
            {
              image.freeNativeResources();
              image = dctImage;
            }
          }
        }
        // JPEG_QUALITY_TOO_HIGH is not fatal: the image is still saved and "NC" is appended after
        // the quality tag, as in "out_q020NC". Any other failing status aborts the conversion.
        if(result != ImageResult.NO_ERROR)
        {
          if (result == ImageResult.JPEG_QUALITY_TOO_HIGH)
          {
            rgbName.append("NC");
            System.out.println("The output JPEG quality is too high.");
          }
          else
          {
            throw new Exception("Error reducing quality of image: " + result);
          }
        }
        // Wavelet outputs carry a version tag, _v1, _v2q or _v2r, resolved with the same null
        // default as when the object was created.
        if (primaryFormat == ImageFormat.RIM_WAVELET_IMAGE)
        {
          Version v = (version == null? DEFAULT_RWI_VERSION : version);
          if (v == WaveletImage.VERSION_1)
          {
            rgbName.append("_v1");
          }
          else if (v == WaveletImage.VERSION_2_QUALITY)
          {
            rgbName.append("_v2q");
          }
          else if (v == WaveletImage.VERSION_2_RESOLUTION)
          {
            rgbName.append("_v2r");
          }
        }
      }
      
      System.out.println("Saving source image as " + primaryFormat);
      // image holds the final encoder object: the DCT or wavelet object that read the source, or
      // the one that replaced the RGB object.
      result = image.save(primaryFormat);
      if(result != ImageResult.NO_ERROR)
      {
        System.out.println("Error saving image: " + result);
      }
      else
      {
        StringBuilder fileName = new StringBuilder(rgbName);
        fileName.append(primaryFormat.getFileSuffix());
        saveBytesToFile(image.getSavedImageData(), fileName.toString());
      }
    }
    catch (Throwable t)
    {
      System.out.println("Error: " + t.getMessage());
      if (result == ImageResult.NO_ERROR)
        result = ImageResult.ERROR_IN_IMAGE_DATA;
    }
    finally
    {
      // Only one object is held at this point, since the RGB object was freed when it was
      // replaced.
      if (image != null)
      {
        image.freeNativeResources();
      }
    }
    
    // Same contract as transformPalettedImages: failures come back only through result, because
    // the catch above does not rethrow.
    return result;
  }

  
  /**
   * Writes every variant it can derive from one source when no -f format is given. A same-format
   * object is re-encoded with reduced quality or colours and saved in the source format and
   * related formats; a JPEG source also gets a resized DCT copy and a full-size wavelet image, and
   * a palette source a progressive image. The source is also read into an RGBImage, or a GrayImage
   * for PNG_GRAY, resized and converted to DCT, wavelet, paletted, progressive and grayscale
   * outputs. All reads come first, then transforms, then saves.
   */
  private static void transformImageFormat(ImageSniffer sniffer, byte[] imageData, String destPrefix, ImageFormat primaryFormat, int destWidth, int destHeight, int maxColours, ImageQuality quality) throws Exception
  {
    ImageFormat sourceFormat = sniffer.getFormat();
    Image sameFormatImage = null;
    RGBImage rgbImage = null;
    GrayImage grayImage = null;
    DCTImage rgbDctImage = null;
    DCTImage dctImage = null;
    PalettedImage palettedImage = null;
    WaveletImage waveletImageSF = null;
    WaveletImage rgbWaveletImage = null;
    ProgressiveImage progImageSF  = null;
    ProgressiveImage progImageRGB = null;

    try
    {
      ImageFormat secondaryFormat = null;
      ImageFormat targetFormat = null;
      
      StringBuilder sameSizePrefix  = new StringBuilder(destPrefix);
      StringBuilder rgbName         = new StringBuilder(destPrefix);
      StringBuilder graybinName     = null;
      StringBuilder grayName        = new StringBuilder(destPrefix);
      StringBuilder rgbDctName = null;
      StringBuilder dctResizedName  = new StringBuilder(destPrefix);
      StringBuilder palettedName    = null;
      StringBuilder sameSizeName    = new StringBuilder(destPrefix);
      StringBuilder rgbWaveletName  = null;
      StringBuilder sameProgName    = new StringBuilder(destPrefix);
      StringBuilder rgbProgName     = null;

      // With no target format the source format decides the same-format work. A GIF source, for
      // example, reads into a PalettedImage and a ProgressiveImage, and the paletted one is later
      // saved as GIF (source), PNG_PALETTE (secondary) and RIM_PALETTED_IMAGE (target).
      if (doSameFormat && (primaryFormat == null))
      {
        if (sourceFormat == ImageFormat.JPEG)
        {
          // A JPEG source gets three objects: one re-encoded at full size, dctImage, which is
          // later quality-reduced and resized, and a wavelet image saved at full size with its
          // bit-plane splits.
          sameFormatImage  = new DCTImage();
          dctImage         = new DCTImage();
          waveletImageSF   = new WaveletImage();
          targetFormat     = ImageFormat.RIM_DCT_IMAGE;
        }
        else if (sourceFormat == ImageFormat.RIM_DCT_IMAGE)
        {
          sameFormatImage = new DCTImage();
          targetFormat    = ImageFormat.JPEG;
        }
        else if (sourceFormat == ImageFormat.GIF || sourceFormat == ImageFormat.PNG_PALETTE)
        {
          sameFormatImage = new PalettedImage();
          progImageSF     = new ProgressiveImage();
          if(sourceFormat == ImageFormat.GIF)
          {
            secondaryFormat = ImageFormat.PNG_PALETTE;
          }
          else if(sourceFormat == ImageFormat.PNG_PALETTE)
          {
            secondaryFormat = ImageFormat.GIF;
          }
          targetFormat    = ImageFormat.RIM_PALETTED_IMAGE;
        }
        else if (sourceFormat == ImageFormat.RIM_PALETTED_IMAGE)
        {
          sameFormatImage = new PalettedImage();
          targetFormat    = ImageFormat.PNG_PALETTE;
          secondaryFormat = ImageFormat.GIF;
        }
        else if (sourceFormat == ImageFormat.RIM_PROGRESSIVE_IMAGE)
        {
          // A progressive source is read twice, as a PalettedImage saved in its own format and as
          // PNG_PALETTE and GIF, and as a ProgressiveImage with its own outputs.
          sameFormatImage  = new PalettedImage();
          progImageSF      = new ProgressiveImage();
          targetFormat     = ImageFormat.PNG_PALETTE;
          secondaryFormat = ImageFormat.GIF;
        }
        else if ((sourceFormat == ImageFormat.PNG_RGB)      || (sourceFormat == ImageFormat.PNG_RGBA) ||
                 (sourceFormat == ImageFormat.PNG_GRAY)     || (sourceFormat == ImageFormat.PNG_GRAY_ALPHA))
        {
          // Truecolour and grayscale PNG sources have no same-format object; all their outputs
          // come from the RGB or gray image below.
          sameFormatImage = null;
        }
        else
        {
          // Other formats, such as TIFF or RIM_WAVELET_IMAGE, stop the whole conversion here,
          // before anything is read.
          throw new Exception("Unrecognised format: " + sourceFormat);
        }
      }
      else if (primaryFormat != null)
      {
        targetFormat = primaryFormat;
        if (primaryFormat == ImageFormat.JPEG || primaryFormat == ImageFormat.RIM_DCT_IMAGE)
        {
          if ((sourceFormat != ImageFormat.RIM_DCT_IMAGE) && (sourceFormat != ImageFormat.JPEG))
          {
            throw new Exception("Source and destination formats not compatible (src, dest): " + sourceFormat + ", " + primaryFormat);
          }
          sameFormatImage = new DCTImage();
        }
        else if (primaryFormat == ImageFormat.PNG_PALETTE || primaryFormat == ImageFormat.GIF || primaryFormat == ImageFormat.RIM_PALETTED_IMAGE)
        {
          if ((sourceFormat != ImageFormat.RIM_PALETTED_IMAGE) && (sourceFormat != ImageFormat.PNG_PALETTE) &&
              (sourceFormat != ImageFormat.GIF) && (sourceFormat != ImageFormat.RIM_PROGRESSIVE_IMAGE))
          {
            throw new Exception("Source and destination formats not compatible (src, dest): " + sourceFormat + ", " + primaryFormat);
          }
          sameFormatImage = new PalettedImage();
        }
        else if (primaryFormat == ImageFormat.RIM_PROGRESSIVE_IMAGE)
        {
          if ((sourceFormat != ImageFormat.RIM_PALETTED_IMAGE) && (sourceFormat != ImageFormat.PNG_PALETTE) &&
              (sourceFormat != ImageFormat.GIF) && (sourceFormat != ImageFormat.RIM_PROGRESSIVE_IMAGE))
          {
            throw new Exception("Source and destination formats not compatible (src, dest): " + sourceFormat + ", " + primaryFormat);
          }
          sameFormatImage = new ProgressiveImage();
        }
        else if ((sourceFormat == ImageFormat.PNG_RGB) || (sourceFormat == ImageFormat.PNG_RGBA) ||
                 (sourceFormat == ImageFormat.PNG_GRAY)|| (sourceFormat == ImageFormat.PNG_GRAY_ALPHA))
        {
          sameFormatImage = null;
        }
        else
        {
          throw new Exception("Conversion from src to dest not supported for the following format: " + sourceFormat);
        }
      }
      // Every source other than PNG_GRAY gets an RGBImage; PNG_GRAY gets a GrayImage instead and
      // therefore produces no colour-derived outputs.
      if (primaryFormat == null)
      {
        if (sourceFormat == ImageFormat.PNG_GRAY)    
        {
          grayImage = new GrayImage();
        }
        else
        {
          rgbImage = new RGBImage();
        }
      }

      // All reads happen before any transform or save, so a read failure aborts the method before
      // any file is written.
      if (sameFormatImage != null)
      {
        System.out.println("Reading same-format image");
        ImageResult result = sameFormatImage.read(sourceFormat, imageData, 0, imageData.length);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error reading image: " + result);
      }
      
      if (progImageSF != null)
      {
        System.out.println("Reading Progressive image");
        ImageResult result = progImageSF.read(sourceFormat, imageData, 0, imageData.length);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error reading progressive image: " + result);
  
        System.out.println("Reducing colours of progressive image");
        // The progressive copy gets its colour cap straight after its read, and its tag goes on
        // sameProgName, which names its files later.
        result = progImageSF.reduceColours(maxColours);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error reducing colours of progressive image: " + result);
        sameProgName.append("_c").append(formatInt(maxColours));
      }
      
      if (dctImage != null)
      {
        System.out.println("Reading DCT image");
        ImageResult result = dctImage.read(sourceFormat, imageData, 0, imageData.length);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error reading DCT image to resize: " + result);
      }

      if (waveletImageSF != null)
      {
        System.out.println("Reading Wavelet image");
        // The wavelet object uses the read variant that takes the identifier bytes, as the
        // RGB-to-wavelet conversion below does.
        ImageResult result = waveletImageSF.read(sourceFormat, imageData, 0, imageData.length, waveletImageID);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error reading Wavelet image: " + result);
    
      }

      if (rgbImage != null)
      {
        System.out.println("Reading RGB image");
        ImageResult result = rgbImage.read(sourceFormat, imageData, 0, imageData.length);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error reading image to resize: " + result);
      }
      
      if (grayImage != null)
      {
        System.out.println("Reading grayscale image");
        ImageResult result = grayImage.read(sourceFormat, imageData, 0, imageData.length);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error reading image to resize: " + result);
      }
      
      // Same-format reduction: a DCT image drops to the requested quality, with
      // JPEG_QUALITY_TOO_HIGH tolerated and tagged NC; palette and progressive images drop to
      // maxColours. The tags go on sameSizePrefix, which names every same-format save.
      if (sameFormatImage != null)
      {
        if(sameFormatImage instanceof DCTImage)
        {
          System.out.println("Reducing quality of same-format image");
          sameSizePrefix.append("_q").append(formatInt(quality.getType()));
          ImageResult result = ((DCTImage)sameFormatImage).reduceQuality(quality);
          if(result != ImageResult.NO_ERROR)
          {
            if (result == ImageResult.JPEG_QUALITY_TOO_HIGH)
            {
              sameSizePrefix.append("NC");
            }
            else
            {
              throw new Exception("Error reducing quality of image: " + result);
            }
          }
        }
        else if(sameFormatImage instanceof PalettedImage)
        {
          System.out.println("Reducing colours of same-format image");
          ImageResult result = ((PalettedImage)sameFormatImage).reduceColours(maxColours);
          if (result != ImageResult.NO_ERROR)
            throw new Exception("Error reducing colours of image: " + result);
          sameSizePrefix.append("_c").append(formatInt(maxColours));
        }
        else if(sameFormatImage instanceof ProgressiveImage)
        {
          System.out.println("Setting the max colours of same-format Progressive Image.");
          ImageResult result = ((ProgressiveImage)sameFormatImage).reduceColours(maxColours);
          if (result != ImageResult.NO_ERROR)
            throw new Exception("Setting the max colours of same-format Progressive Image: " + result);
          sameSizePrefix.append("_c").append(formatInt(maxColours));
        }
      }

      // One fitted size serves the RGB, DCT and gray resizes; a 1024x768 source in a 320x320 box
      // gives 320x240.
      Dimensions srcDim     = new Dimensions(sniffer.getWidth(), sniffer.getHeight());
      Dimensions resizedDim = new Dimensions(new Dimensions(destWidth, destHeight), srcDim);
          
      if (rgbImage != null)
      {
        System.out.println("Resizing RGB image");
        ImageResult result;
        // Filter choice: nearest neighbour when the source has transparency or is PNG_RGBA,
        // bilinear for JPEG, RIM_DCT_IMAGE and RIM_WAVELET_IMAGE sources, and triangle for the
        // rest.
        if(!sniffer.hasTransparency() && (sourceFormat != ImageFormat.PNG_RGBA))
        {
          if((sourceFormat == ImageFormat.JPEG) || (sourceFormat == ImageFormat.RIM_DCT_IMAGE)
              || (sourceFormat == ImageFormat.RIM_WAVELET_IMAGE))
          {
            result = rgbImage.resize(resizedDim.width,  resizedDim.height, ResizeFilter.BILINEAR);
          }
          else
          {
            result = rgbImage.resize(resizedDim.width,  resizedDim.height, ResizeFilter.TRIANGLE);
          }
        }
        else
        {
          result = rgbImage.resize(resizedDim.width,  resizedDim.height, ResizeFilter.NEAREST_NEIGHBOUR);
        }
        if(result != ImageResult.NO_ERROR)
          throw new Exception("Error resizing of RGB image: " + result);
        // rgbName now names the resized RGB image and is the base of every RGB-derived output, for
        // example "out_s320x240rgb".
        rgbName.append("_s").append(formatInt(resizedDim.width)).append("x").append(formatInt(resizedDim.height)).append("rgb");
      }
      
      if (dctImage != null)
      {
        System.out.println("Reducing quality of resized DCT image");
        // The DCT copy is quality-reduced before it is resized, and its tags follow that order:
        // "out_q020_s320x240dct".
        dctResizedName.append("_q").append(formatInt(quality.getType()));
        ImageResult result = dctImage.reduceQuality(quality);
        if(result != ImageResult.NO_ERROR)
        {
          if (result == ImageResult.JPEG_QUALITY_TOO_HIGH)
          {
            dctResizedName.append("NC");
          }
          else
          {
            throw new Exception("Error reducing quality of image: " + result);
          }
        }
      
        System.out.println("Resizing DCT image");
        // DCTImage.resize takes no filter argument, unlike the RGB and gray resizes.
        result = dctImage.resize(resizedDim.width,  resizedDim.height);
        if(result != ImageResult.NO_ERROR)
          throw new Exception("Error resizing of DCT image: " + result);
        dctResizedName.append("_s").append(formatInt(resizedDim.width)).append("x").append(formatInt(resizedDim.height)).append("dct");
      }

      if (grayImage != null)
      {
        System.out.println("Resizing grayscale image");
        ImageResult result;
        // Same filter rule as the RGB resize, with PNG_GRAY_ALPHA in place of PNG_RGBA.
        if(!sniffer.hasTransparency() && (sourceFormat != ImageFormat.PNG_GRAY_ALPHA))
        {
          if((sourceFormat == ImageFormat.JPEG) || (sourceFormat == ImageFormat.RIM_DCT_IMAGE)
              || (sourceFormat == ImageFormat.RIM_WAVELET_IMAGE))
          {
            result = grayImage.resize(resizedDim.width,  resizedDim.height, ResizeFilter.BILINEAR);
          }
          else
          {
            result = grayImage.resize(resizedDim.width,  resizedDim.height, ResizeFilter.TRIANGLE);
          }
        }
        else
        {
          result = grayImage.resize(resizedDim.width,  resizedDim.height, ResizeFilter.NEAREST_NEIGHBOUR);
        }
        if(result != ImageResult.NO_ERROR)
          throw new Exception("Error resizing of GRAY image: " + result);
        // A PNG_GRAY source gets two names from one base: _gray8 for the grey image and _gray1 for
        // the binarised one saved later.
        grayName.append("_s").append(formatInt(resizedDim.width)).append("x").append(formatInt(resizedDim.height));
        graybinName = new StringBuilder(grayName);
        graybinName.append("_gray1");
        grayName.append("_gray8");
      }
      
      if (rgbImage != null)
      {
        if (doJpeg) {
          // Each derived object is built from the resized rgbImage, and each name starts from a
          // fresh copy of rgbName, so the tags of one output do not leak into another.
          rgbDctName = new StringBuilder(rgbName);
          System.out.println("Converting RGB image to DCT image, reducing quality");
          rgbDctImage = new DCTImage();
          ImageResult result = rgbDctImage.read(rgbImage, quality);
          if (result != ImageResult.NO_ERROR)
            throw new Exception("Error converting to DCT Image: " + result);
          rgbDctName.append("_q").append(formatInt(quality.getType()));
        }
        
        rgbWaveletName = new StringBuilder(rgbName);
        System.out.println("Converting RGB image to WaveletImage");
        rgbWaveletImage = new WaveletImage();
        // The RGB-derived wavelet name gets no quality tag, unlike the DCT name, although the
        // quality is passed to the conversion.
        ImageResult result = rgbWaveletImage.read(rgbImage, quality, waveletImageID);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error converting to WaveletImage: " + result);
    
        palettedName = new StringBuilder(rgbName);
        System.out.println("Converting RGB image to paletted image, reducing colours");
        palettedImage = new PalettedImage();
        result = palettedImage.read(rgbImage, maxColours);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error converting to Paletted Image: " + result);
        palettedName.append("_c").append(formatInt(maxColours));

        rgbProgName = new StringBuilder(rgbName);
        System.out.println("Converting RGB image to ProgressiveImage");
        progImageRGB = new ProgressiveImage();
        result = progImageRGB.read(rgbImage, maxColours);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error converting to ProgressiveImage: " + result);
        rgbProgName.append("_c").append(formatInt(maxColours));
        
        // Grayscale output from colour sources is made only when no gray image exists yet and the
        // source has no transparency and is not PNG_RGBA.
        if ((grayImage == null) && (!sniffer.hasTransparency() && (sourceFormat != ImageFormat.PNG_RGBA)))
        {
          grayName = new StringBuilder(rgbName);
          System.out.println("Converting RGB image to Grayscale image");
          grayImage = new GrayImage();
          result = grayImage.read(rgbImage, false);
          if(result != ImageResult.NO_ERROR)
            throw new Exception("Error converting to Grayscale Image: " + result);
          grayName.append("_gray8");
          graybinName = new StringBuilder(rgbName);
          graybinName.append("_gray1");
        }
        // "_RGB" is appended only after every derived name was copied, so it appears only in the
        // PNG_RGB file name.
        rgbName.append("_RGB");
      }

      if (sameFormatImage != null)
      {
        // The source-format copy is saved only when no target format was given; secondary and
        // target formats follow, all under sameSizePrefix, each save followed by getSavedImageData
        // before the next save.
        if(primaryFormat == null)
        {
          System.out.println("Saving same-format image as " + sourceFormat);
          ImageResult result = sameFormatImage.save(sourceFormat);
          if(result != ImageResult.NO_ERROR)
          {
            System.out.println("Error saving same-format image: " + result);
          }
          else
          {
            StringBuilder fileName = new StringBuilder(sameSizePrefix);
            fileName.append(sourceFormat.getFileSuffix());
            saveBytesToFile(sameFormatImage.getSavedImageData(), fileName.toString());
          }
        }
        if(secondaryFormat != null)
        {
          System.out.println("Saving same-format image as " + secondaryFormat);
          ImageResult result = sameFormatImage.save(secondaryFormat);
          if(result != ImageResult.NO_ERROR)
          {
            System.out.println("Error saving same-format image: " + result);
          }
          else
          {
            StringBuilder fileName = new StringBuilder(sameSizePrefix);
            fileName.append(secondaryFormat.getFileSuffix());
            saveBytesToFile(sameFormatImage.getSavedImageData(), fileName.toString());
          }
        }
        if(targetFormat != null)
        {
          System.out.println("Saving same-format image as " + targetFormat);
          ImageResult result = sameFormatImage.save(targetFormat);
          if(result != ImageResult.NO_ERROR)
          {
            System.out.println("Error saving same-format image: " + result);
          }
          else
          {
            StringBuilder fileName = new StringBuilder(sameSizePrefix);
            fileName.append(targetFormat.getFileSuffix());
            saveBytesToFile(sameFormatImage.getSavedImageData(), fileName.toString());
          }
        }
      }
        
      if(rgbImage != null)
      {
        System.out.println("Saving RGB image as " + ImageFormat.PNG_RGB);
        // The resized RGB image is saved as PNG_RGB whatever the source's colour type.
        ImageResult result = rgbImage.save(ImageFormat.PNG_RGB);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving RGB image: " + result);
        }
        else
        {
          rgbName.append(ImageFormat.PNG_RGB.getFileSuffix());
          saveBytesToFile(rgbImage.getSavedImageData(), rgbName.toString());
        }
      }
      
      if(dctImage != null)
      {
        System.out.println("Saving resized DCT image as " + ImageFormat.JPEG);
        // The resized DCT image is written twice, as JPEG and as RIM_DCT_IMAGE, both under
        // dctResizedName.
        ImageResult result = dctImage.save(ImageFormat.JPEG);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving resized DCT image: " + result);
        }
        else
        {
          StringBuilder fileName = new StringBuilder(dctResizedName);
          fileName.append(ImageFormat.JPEG.getFileSuffix());
          saveBytesToFile(dctImage.getSavedImageData(), fileName.toString());
        }
        System.out.println("Saving resized DCT image as " + ImageFormat.RIM_DCT_IMAGE);
        result = dctImage.save(ImageFormat.RIM_DCT_IMAGE);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving resized DCT image: " + result);
        }
        else
        {
          StringBuilder fileName = new StringBuilder(dctResizedName);
          fileName.append(ImageFormat.RIM_DCT_IMAGE.getFileSuffix());
          saveBytesToFile(dctImage.getSavedImageData(), fileName.toString());
        }
      }
      
      if(waveletImageSF != null)
      {
        System.out.println("Saving WaveletImage as " + ImageFormat.RIM_WAVELET_IMAGE);
        ImageResult result = waveletImageSF.save(ImageFormat.RIM_WAVELET_IMAGE);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving WaveletImage: " + result);
        }
        else
        {
          // sameSizeName is the bare prefix, so the full-size wavelet file is the prefix plus the
          // wavelet suffix.
          StringBuilder fileName = new StringBuilder(sameSizeName);
          fileName.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
          saveBytesToFile(waveletImageSF.getSavedImageData(), fileName.toString());
        }

        // App mode slices the single saved buffer: getNumBitPlanes and getBitPlaneOffsets parse
        // the saved bytes and fill offsets[i] and numBytes[i] for plane i, and the range overload
        // of saveBytesToFile writes each slice. The buffer is taken before the per-plane save
        // calls below run, so the slices come from the full save.
        byte[] savedImageData = waveletImageSF.getSavedImageData();
        int numBitPlanes = WaveletImage.getNumBitPlanes(savedImageData, 0, savedImageData.length);
        // A non-positive plane count skips only the slicing; the per-plane saves below still run.
        if (numBitPlanes <= 0)
        {
          System.out.println("Error retrieving number of bitplanes (app mode)");
        }
        else
        {
          int[] offsets = new int[numBitPlanes];
          int[] numBytes = new int[numBitPlanes];
          result = WaveletImage.getBitPlaneOffsets(savedImageData, 0, savedImageData.length, offsets, numBytes);
          if (result != ImageResult.NO_ERROR)
          {
            System.out.println("Error retrieving bitplane offsets and lengths (app mode)");
          }
          else
          {
            // Save each bit-plane separately
            for(int i = 0; i < numBitPlanes; i++)
            {
              // save to file
              StringBuilder fileName = new StringBuilder(sameSizeName);
              // Names run prefix_appmode_bp0, prefix_appmode_bp1 and so on, each with the wavelet
              // suffix.
              fileName.append("_appmode_bp").append(i);
              fileName.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
              saveBytesToFile(savedImageData, offsets[i], numBytes[i], fileName.toString());
            }
          }
        }

        // Save non-app mode output
        for(int i = 0; i < waveletImageSF.getNumBitPlanes(); i++)
        {
          // save is called with plane index i and a count of 1 for each plane, and each result is
          // read back and written to its own _nonappmode_bp file before the next call.
          result = waveletImageSF.save(ImageFormat.RIM_WAVELET_IMAGE, i, 1);
          if(result != ImageResult.NO_ERROR)
          {
            System.out.println("Error saving bit-plane " + i + " of WaveletImage (non-app mode): " + result);
          }
          else
          {
            // save to file
            StringBuilder fileName = new StringBuilder(sameSizeName);
            fileName.append("_nonappmode_bp").append(i);
            fileName.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
            saveBytesToFile(waveletImageSF.getSavedImageData(), fileName.toString());
          }
        }
      }
      
      if(rgbWaveletImage != null)
      {
        System.out.println("Saving WaveletImage (RGB) as " + ImageFormat.RIM_WAVELET_IMAGE);
        // The RGB-derived wavelet image gets only the whole file and the per-plane saves, named
        // with _bp; no app-mode slicing is done for it.
        ImageResult result = rgbWaveletImage.save(ImageFormat.RIM_WAVELET_IMAGE);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving WaveletImage: " + result);
        }
        else
        {
          StringBuilder fileName = new StringBuilder(rgbWaveletName);
          fileName.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
          saveBytesToFile(rgbWaveletImage.getSavedImageData(), fileName.toString());
        }
            
        // Save each bit-plane separately
        for(int i=0; i < rgbWaveletImage.getNumBitPlanes(); i++)
        {
          result = rgbWaveletImage.save(ImageFormat.RIM_WAVELET_IMAGE, i, 1);
          if(result != ImageResult.NO_ERROR)
          {
            System.out.println("Error saving bit-plane " + i + " of WaveletImage: " + result);
          }
          else
          {
            // save to file
            StringBuilder fileName = new StringBuilder(rgbWaveletName);
            fileName.append("_bp").append(i);
            fileName.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
            saveBytesToFile(rgbWaveletImage.getSavedImageData(), fileName.toString());
          }
        }
      }
      
      if(progImageSF != null)
      {
        System.out.println("Saving ProgressiveImage as " + ImageFormat.RIM_PROGRESSIVE_IMAGE);
        ImageResult result = progImageSF.save(ImageFormat.RIM_PROGRESSIVE_IMAGE);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving ProgressiveImage: " + result);
        }
        else
        {
          StringBuilder fileName = new StringBuilder(sameProgName);
          fileName.append(ImageFormat.RIM_PROGRESSIVE_IMAGE.getFileSuffix());
          saveBytesToFile(progImageSF.getSavedImageData(), fileName.toString());
          // Also writes the app-mode slices and per-plane saves of the progressive image, building
          // their names on fileName.
          writeProgressiveImage(progImageSF, fileName);
        }
      }
      
      if(progImageRGB != null)
      {
        System.out.println("Saving ProgressiveImage (RGB) as " + ImageFormat.RIM_PROGRESSIVE_IMAGE);
        ImageResult result = progImageRGB.save(ImageFormat.RIM_PROGRESSIVE_IMAGE);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving ProgressiveImage: " + result);
        }
        else
        {
          StringBuilder fileName = new StringBuilder(rgbProgName);
          fileName.append(ImageFormat.RIM_PROGRESSIVE_IMAGE.getFileSuffix());
          saveBytesToFile(progImageRGB.getSavedImageData(), fileName.toString());
          writeProgressiveImage(progImageRGB, fileName);
        }
      }
      
      if(grayImage != null)
      {
        System.out.println("Saving grayscale image as " + ImageFormat.PNG_GRAY);
        ImageResult result = grayImage.save(ImageFormat.PNG_GRAY);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving grayscale image: " + result);
        }
        else
        {
          grayName.append(ImageFormat.PNG_GRAY.getFileSuffix());
          saveBytesToFile(grayImage.getSavedImageData(), grayName.toString());
        }

        // binarize runs on the same object after the 8-bit file is written, and the next save of
        // that object goes to the _gray1 name.
        result = grayImage.binarize();
        if(result != ImageResult.NO_ERROR)
          throw new Exception("Error binarizing grayscale image: " + result);

        System.out.println("Saving grayscale image as " + ImageFormat.PNG_GRAY);
        result = grayImage.save(ImageFormat.PNG_GRAY);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving grayscale image: " + result);
        }
        else
        {
          graybinName.append(ImageFormat.PNG_GRAY.getFileSuffix());
          saveBytesToFile(grayImage.getSavedImageData(), graybinName.toString());
        }
      }

      if(rgbDctImage != null)
      {
        System.out.println("Saving DCT image as " + ImageFormat.JPEG);
        // rgbDctImage exists only when doJpeg was true; it is saved as JPEG and as RIM_DCT_IMAGE
        // under rgbDctName.
        ImageResult result = rgbDctImage.save(ImageFormat.JPEG);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving DCT image: " + result);
        }
        else
        {
          StringBuilder fileName = new StringBuilder(rgbDctName);
          fileName.append(ImageFormat.JPEG.getFileSuffix());
          saveBytesToFile(rgbDctImage.getSavedImageData(), fileName.toString());
        }
        System.out.println("Saving DCT image as " + ImageFormat.RIM_DCT_IMAGE);
        result = rgbDctImage.save(ImageFormat.RIM_DCT_IMAGE);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving DCT image: " + result);
        }
        else
        {
          StringBuilder fileName = new StringBuilder(rgbDctName);
          fileName.append(ImageFormat.RIM_DCT_IMAGE.getFileSuffix());
          saveBytesToFile(rgbDctImage.getSavedImageData(), fileName.toString());
        }
      }

      if(palettedImage != null)
      {
        // GIF output depends on doGif; RIM_PALETTED_IMAGE and PNG_PALETTE are written from the
        // same paletted image in every case.
        if(doGif) {
          System.out.println("Saving Paletted image as " + ImageFormat.GIF);
          ImageResult result = palettedImage.save(ImageFormat.GIF);
          if(result != ImageResult.NO_ERROR)
          {
            System.out.println("Error saving paletted image: " + result);
          }
          else
          {
            StringBuilder fileName = new StringBuilder(palettedName);
            fileName.append(ImageFormat.GIF.getFileSuffix());
            saveBytesToFile(palettedImage.getSavedImageData(), fileName.toString());
          }
        }
        
        System.out.println("Saving Paletted image as " + ImageFormat.RIM_PALETTED_IMAGE);
        ImageResult result = palettedImage.save(ImageFormat.RIM_PALETTED_IMAGE);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving paletted image: " + result);
        }
        else
        {
          StringBuilder fileName = new StringBuilder(palettedName);
          fileName.append(ImageFormat.RIM_PALETTED_IMAGE.getFileSuffix());
          saveBytesToFile(palettedImage.getSavedImageData(), fileName.toString());
        }
        System.out.println("Saving Paletted image as " + ImageFormat.PNG_PALETTE);
        result = palettedImage.save(ImageFormat.PNG_PALETTE);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving paletted image: " + result);
        }
        else
        {
          StringBuilder fileName = new StringBuilder(palettedName);
          fileName.append(ImageFormat.PNG_PALETTE.getFileSuffix());
          saveBytesToFile(palettedImage.getSavedImageData(), fileName.toString());
        }
      }
    }
    finally
    {
      // All ten objects this method may create are released whatever step failed; the null checks
      // cover objects never built. Any exception then continues on to transformImage.
      if (sameFormatImage != null)
      {
        sameFormatImage.freeNativeResources();
      }

      if (rgbImage != null)
      {
        rgbImage.freeNativeResources();
      }

      if (grayImage != null)
      {
        grayImage.freeNativeResources();
      }

      if (rgbDctImage != null)
      {
        rgbDctImage.freeNativeResources();
      }

      if (dctImage != null)
      {
        dctImage.freeNativeResources();
      }

      if (palettedImage != null)
      {
        palettedImage.freeNativeResources();
      }

      if (waveletImageSF != null)
      {
        waveletImageSF.freeNativeResources();
      }

      if (rgbWaveletImage != null)
      {
        rgbWaveletImage.freeNativeResources();
      }

      if (progImageSF != null)
      {
        progImageSF.freeNativeResources();
      }

      if (progImageRGB != null)
      {
        progImageRGB.freeNativeResources();
      }
    }
  }

  
  /**
   * Writes the bit-plane files of an already saved progressive image: app-mode slices of its saved
   * buffer, then one per-plane save each. The caller must have saved progImage first, because the
   * first step parses getSavedImageData. Exceptions are caught and printed, so a failure here does
   * not stop the caller's remaining outputs.
   */
  private static void writeProgressiveImage(ProgressiveImage progImage, StringBuilder fileName)
  {
    byte[] imageData = progImage.getSavedImageData();
    // Planes are counted from the saved bytes, before any per-plane save below runs.
    int numBitPlanes = ProgressiveImage.getNumBitPlanes(imageData, 0, imageData.length);

    try
    {
      // Save each bit-plane separately
      if (numBitPlanes <= 0)
      {
        System.out.println("Error retrieving number of bitplanes (app mode)");
      }
      else
      {
        int[] offsets = new int[numBitPlanes];
        int[] numBytes = new int[numBitPlanes];
        ImageResult result = ProgressiveImage.getBitPlaneOffsets(imageData, 0, imageData.length, offsets, numBytes);
        if (result != ImageResult.NO_ERROR)
        {
          System.out.println("Error retrieving bitplane offsets and lengths (app mode)");
        }
        else
        {
          for(int i = 0; i < numBitPlanes; i++)
          {
            // save to file
            StringBuilder fileNameWithAppMode = new StringBuilder(fileName);
            fileNameWithAppMode.append("_appmode_bp").append(i);
            fileNameWithAppMode.append(ImageFormat.RIM_PROGRESSIVE_IMAGE.getFileSuffix());
            // Each slice comes from the one buffer read at the top, using the offset and length
            // reported for that plane.
            saveBytesToFile(imageData, offsets[i], numBytes[i], fileNameWithAppMode.toString());
          }
        }
      }
        
      // Save each bit-plane separately without application mode
      for(int i = 0; i < progImage.getNumBitPlanes(); i++)
      {
        // The per-plane saves run only after slicing, since each call is followed at once by
        // getSavedImageData for its own file.
        ImageResult result = progImage.save(ImageFormat.RIM_PROGRESSIVE_IMAGE, i, 1);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving bit-plane " + i + " of ProgressiveImage (non-app mode): " + result);
        }
        else
        {
          // save to file
          StringBuilder fileNameWithNonAppMode = new StringBuilder(fileName);
          fileNameWithNonAppMode.append("_nonappmode_bp").append(i);
          fileNameWithNonAppMode.append(ImageFormat.RIM_PROGRESSIVE_IMAGE.getFileSuffix());
          saveBytesToFile(progImage.getSavedImageData(), fileNameWithNonAppMode.toString());
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("An exception occured processing progressive image : " + e);
    }
  }


  /**
   * Single-conversion driver: reads and sniffs the source, clears resize when the source already
   * fits the box, then dispatches on the -f format and the source type. Timing and a pass flag are
   * printed in the finally even when the conversion throws.
   */
  private static void transformImage(String srcPath, String destPrefix, ImageFormat primaryFormat, int destWidth, int destHeight, int maxColours, ImageQuality quality, Version version, boolean resize) throws Exception
  {
    byte[] imageData;
    ImageSniffer sniffer = null;
    // Timing starts before the file read, so the printed time includes reading and sniffing.
    long       startTime = System.currentTimeMillis();
    ImageResult result = ImageResult.NO_ERROR;
 
    try
    {
      imageData = readBytesFromFile(srcPath);

      sniffer = new ImageSniffer();

      result = sniffer.sniff(imageData, 0, imageData.length);
  
      printSniffer(sniffer);

      if (result != ImageResult.NO_ERROR)
        throw new Exception("Error in Image Sniffer: " + result);

      if (sniffer.getFormat() == ImageFormat.UNKNOWN)
        throw new Exception("Cannot handle unknown image format");

      // A 120x90 source with -w 160 -h 160 is not resized. With no -w and -h both limits are -1,
      // this test fails for any real image, and resize keeps the false value main passed.
      if (sniffer.getWidth() <= destWidth && sniffer.getHeight() <= destHeight)
        resize = false;
      
      if (primaryFormat != null)
      {
        // JPEG, RIM_DCT_IMAGE and RIM_WAVELET_IMAGE sources take the quality path; every other
        // source, including truecolour PNG and TIFF, takes the palette path, which rejects pairs
        // it cannot handle.
        if (sniffer.getFormat() == ImageFormat.JPEG || sniffer.getFormat() == ImageFormat.RIM_DCT_IMAGE
            || sniffer.getFormat() == ImageFormat.RIM_WAVELET_IMAGE)
        {
          result = transformNonPalettedImages(sniffer, imageData, destPrefix, primaryFormat, destWidth, destHeight, quality, version, resize);
        }
        else
        {
          result = transformPalettedImages(sniffer, imageData, destPrefix, primaryFormat, destWidth, destHeight, maxColours, resize);
        }
      }
      else
      {
        // This path returns nothing: its failures reach main as exceptions, and result keeps the
        // sniff status.
        transformImageFormat(sniffer, imageData, destPrefix, primaryFormat, destWidth, destHeight, maxColours, quality);
      }
    }
    finally
    {
      long endTime = System.currentTimeMillis();
      System.out.println("Time (in ms):          " + (endTime - startTime));
      // UNSUPPORTED_OPERATION prints 1 here, like NO_ERROR; any other status prints 0.
      System.out.println("Result (Failure/Success - 0/1):          " + ((result != ImageResult.NO_ERROR && result != ImageResult.UNSUPPORTED_OPERATION) ? 0 : 1));
      if (sniffer != null)
      {
        // The sniffer is freed only after the conversion returns, since the transforms read its
        // size and transparency flags.
        sniffer.freeNativeResources();
      }
    }
  }

  
  /**
   * Batch output for a PNG_GRAY source at one size: reads the file into a GrayImage, resizes
   * straight to the given size, which the caller has already fitted, saves an 8-bit grey PNG,
   * binarises and saves again. Names are prefix_sWWWxHHH_gray8 and _gray1 plus the PNG suffix.
   */
  private static void transformImageBatchGray(ImageSniffer sniffer, byte[] imageData, String destPrefix, int destWidth, int destHeight, int multithreadLevel) throws Exception
  {
    ImageFormat sourceFormat = sniffer.getFormat();
    GrayImage grayImage = null;
    try
    {
      StringBuilder grayName = new StringBuilder(destPrefix);
      StringBuilder graybinName = null;

      grayImage = new GrayImage();
      ImageResult result = grayImage.read(sourceFormat, imageData, 0, imageData.length);
      if (result != ImageResult.NO_ERROR)
        throw new Exception("Error reading image to resize: " + result);
  
      // Same filter rule as transformImageFormat's gray resize, with PNG_GRAY_ALPHA in place of
      // PNG_RGBA.
      if(!sniffer.hasTransparency() && (sourceFormat != ImageFormat.PNG_GRAY_ALPHA))
      {
        if((sourceFormat == ImageFormat.JPEG) || (sourceFormat == ImageFormat.RIM_DCT_IMAGE)
            || (sourceFormat == ImageFormat.RIM_WAVELET_IMAGE))
        {
          result = grayImage.resize(destWidth,  destHeight, ResizeFilter.BILINEAR);
        }
        else
        {
          result = grayImage.resize(destWidth,  destHeight, ResizeFilter.TRIANGLE);
        }
      }
      else
      {
        result = grayImage.resize(destWidth,  destHeight, ResizeFilter.NEAREST_NEIGHBOUR);
      }
  
      if(result != ImageResult.NO_ERROR)
        throw new Exception("Error resizing of GRAY image: " + result);
      grayName.append("_s").append(formatInt(destWidth)).append("x").append(formatInt(destHeight));
      graybinName = new StringBuilder(grayName);
      graybinName.append("_gray1");
      grayName.append("_gray8");
      result = grayImage.save(ImageFormat.PNG_GRAY);
      if(result != ImageResult.NO_ERROR)
      {
        System.out.println("Error saving grayscale image: " + result);
      }
      else
      {
        grayName.append(ImageFormat.PNG_GRAY.getFileSuffix());
        saveBytesToFile(grayImage.getSavedImageData(), grayName.toString());
      }

      // binarize runs only after the 8-bit file is written; the next save of the same object gives
      // the _gray1 file.
      result = grayImage.binarize();
      if(result != ImageResult.NO_ERROR)
        throw new Exception("Error binarizing grayscale image: " + result);

      result = grayImage.save(ImageFormat.PNG_GRAY);
      if(result != ImageResult.NO_ERROR)
      {
        System.out.println("Error saving grayscale image: " + result);
      }
      else
      {
        graybinName.append(ImageFormat.PNG_GRAY.getFileSuffix());
        saveBytesToFile(grayImage.getSavedImageData(), graybinName.toString());
      }
    }
    finally
    {
      if (grayImage != null)
      {
        grayImage.freeNativeResources();
      }
    }
  }
  

  /**
   * Quantises the shared RGB image to one colour count and writes GIF (when doGif),
   * RIM_PALETTED_IMAGE and PNG_PALETTE under prefix_cNNN. Each call builds and frees its own
   * PalettedImage; RGBtoPaletteImageTransformer runs one call per thread on the same rgbImage.
   */
  private static void transformImageBatchRGBtoPalettedColours(RGBImage rgbImage, String destPrefix, int colours, int multithreadLevel) throws Exception
  {
    PalettedImage palettedImage = null;

    try
    {
      StringBuilder palettedName = new StringBuilder(destPrefix);
      palettedImage = new PalettedImage();

      ImageResult result = palettedImage.read(rgbImage, colours);
      if (result != ImageResult.NO_ERROR)
        throw new Exception("Error converting to Paletted Image: " + result);
      palettedName.append("_c").append(formatInt(colours));
      
      if(doGif)
      {
        result = palettedImage.save(ImageFormat.GIF);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving paletted image: " + result);
        }
        else
        {
          StringBuilder gifName = new StringBuilder(palettedName);
          gifName.append(ImageFormat.GIF.getFileSuffix());
          saveBytesToFile(palettedImage.getSavedImageData(), gifName.toString());
        }
      }
      
      result = palettedImage.save(ImageFormat.RIM_PALETTED_IMAGE);
      StringBuilder fileName = new StringBuilder(palettedName);
      if(result != ImageResult.NO_ERROR)
      {
        System.out.println("Error saving paletted image: " + result);
      }
      else
      {
        fileName.append(ImageFormat.RIM_PALETTED_IMAGE.getFileSuffix());
        saveBytesToFile(palettedImage.getSavedImageData(), fileName.toString());
      }
      
      result = palettedImage.save(ImageFormat.PNG_PALETTE);
      if(result != ImageResult.NO_ERROR)
      {
        System.out.println("Error saving paletted image: " + result);
      }
      else
      {
        fileName = new StringBuilder(palettedName);
        fileName.append(ImageFormat.PNG_PALETTE.getFileSuffix());
        saveBytesToFile(palettedImage.getSavedImageData(), fileName.toString());
      }
    }
    finally
    {
      if (palettedImage != null)
      {
        palettedImage.freeNativeResources();
      }
    }
  }

  
  /**
   * Runs transformImageBatchRGBtoPalettedColours once per COLOURS entry, on new threads when
   * multithreadLevel > 0 and in sequence otherwise. The join loop skips slots left null in
   * sequential mode and waits for every started thread before returning, so the caller can free
   * rgbImage afterwards.
   */
  private static void transformImageBatchRGBtoPaletted(RGBImage rgbImage, String destPrefix, int multithreadLevel) throws Exception
  {
    Thread[] threads = new Thread[COLOURS.length];
    for (int colourIndex = 0; colourIndex < COLOURS.length; colourIndex++)
    {
      int colours = COLOURS[colourIndex];

      System.out.println("Colours:          " + colours);

      if (multithreadLevel > 0)
      {
        // The thread receives the current level, and its run passes the level minus one further
        // down.
        threads[colourIndex] = new Thread(new RGBtoPaletteImageTransformer(rgbImage, destPrefix, colours, multithreadLevel));
        threads[colourIndex].start();
      } else {
        System.out.println("Colours:          " + colours);
        transformImageBatchRGBtoPalettedColours(rgbImage, destPrefix, colours, 0);
      }
    }

    for (int x=0; x<threads.length; x++) {
      if (threads[x] != null) {
        try {
          threads[x].join();
        } catch (InterruptedException e) {
          System.out.println("InterruptedException");
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Encodes the shared RGB image into its own DCTImage at one quality and writes JPEG and
   * RIM_DCT_IMAGE files tagged _qNNN. Any conversion failure throws; no NC case is handled here.
   */
  private static void transformImageBatchRGBtoDCTQuality(RGBImage rgbImage, String destPrefix, ImageQuality quality, int multithreadLevel) throws Exception
  {
    DCTImage dctImage = null;

    try
    {
      if (doJpeg) {

        StringBuilder rgbDctName = new StringBuilder(destPrefix);
        dctImage = new DCTImage();
        ImageResult result = dctImage.read(rgbImage, quality);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error converting to DCT Image: " + result);
        rgbDctName.append("_q").append(formatInt(quality.getType()));

        result = dctImage.save(ImageFormat.JPEG);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving DCT image: " + result);
        }
        else
        {
          StringBuilder fileName = new StringBuilder(rgbDctName);
          fileName.append(ImageFormat.JPEG.getFileSuffix());
          saveBytesToFile(dctImage.getSavedImageData(), fileName.toString());
        }
        result = dctImage.save(ImageFormat.RIM_DCT_IMAGE);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving DCT image: " + result);
        }
        else
        {
          StringBuilder fileName = new StringBuilder(rgbDctName);
          fileName.append(ImageFormat.RIM_DCT_IMAGE.getFileSuffix());
          saveBytesToFile(dctImage.getSavedImageData(), fileName.toString());
        }
      }
    }
    finally
    {
      if (dctImage != null)
      {
        dctImage.freeNativeResources();
      }
    }
  }

  
  /**
   * Encodes the shared RGB image at EXTREMELY_HIGH quality into a wavelet image, then writes the
   * whole file, its app-mode slices and its per-plane saves. It depends on doJpeg, and its names
   * carry no quality tag.
   */
  private static void transformImageBatchRGBtoWavelet(RGBImage rgbImage, String destPrefix, int multithreadLevel) throws Exception
  {
    WaveletImage waveletImage = null;

    try
    {
      if (doJpeg) {
        StringBuilder outputName = new StringBuilder(destPrefix);

        waveletImage = new WaveletImage();
        ImageResult result = waveletImage.read(rgbImage, ImageQuality.EXTREMELY_HIGH, waveletImageID);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error converting to WaveletImage: " + result);
    
        result = waveletImage.save(ImageFormat.RIM_WAVELET_IMAGE);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving WaveletImage: " + result);
        }
        else
        {
          StringBuilder fileName = new StringBuilder(outputName);
          fileName.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
          saveBytesToFile(waveletImage.getSavedImageData(), fileName.toString());
        }

        // The saved buffer is taken before the per-plane saves in the second loop, so the slices
        // come from the full save.
        byte[] imageData = waveletImage.getSavedImageData();
        int numBitPlanes = WaveletImage.getNumBitPlanes(imageData, 0, imageData.length);
        if (numBitPlanes <= 0)
        {
          System.out.println("Error retrieving number of bitplanes (app mode)");
        }
        else
        {
          int[] offsets = new int[numBitPlanes];
          int[] numBytes = new int[numBitPlanes];
          result = WaveletImage.getBitPlaneOffsets(imageData, 0, imageData.length, offsets, numBytes);
          if (result != ImageResult.NO_ERROR)
          {
            System.out.println("Error retrieving bitplane offsets and lengths (app mode)");
          }
          else
          {
            // Save each bit-plane separately
            for(int i = 0; i < numBitPlanes; i++)
            {
              // save to file
              StringBuilder fileName = new StringBuilder(outputName);
              fileName.append("_appmode_bp").append(i);
              fileName.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
              saveBytesToFile(imageData, offsets[i], numBytes[i], fileName.toString());
            }
          }
        }

        // Save non-app mode output
        for(int i=0; i < waveletImage.getNumBitPlanes(); i++)
        {
          result = waveletImage.save(ImageFormat.RIM_WAVELET_IMAGE, i, 1);
          if(result != ImageResult.NO_ERROR)
          {
            System.out.println("Error saving bit-plane " + i + " of WaveletImage (non-app mode): " + result);
          }
          else
          {
            // save to file
            StringBuilder fileName = new StringBuilder(outputName);
            fileName.append("_nonappmode_bp").append(i);
            fileName.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
            saveBytesToFile(waveletImage.getSavedImageData(), fileName.toString());
          }
        }
      }
    }
    finally
    {
      if (waveletImage != null)
      {
        waveletImage.freeNativeResources();
      }
    }
  }
  
  /**
   * Builds a progressive image from the shared RGB image with up to MAX_PROGRESSIVE_PALETTE_SIZE
   * colours, cuts it to CURRENT_HIGH_SETTING_FOR_PALETTE_IMAGES, saves it, then writes its
   * bit-plane files. It depends on doGif, not doJpeg.
   */
  private static void transformImageBatchRGBtoProgressive(RGBImage rgbImage, String destPrefix, int multithreadLevel) throws Exception
  {
    ProgressiveImage progImage = null;

    try
    {
      if (doGif) {
        StringBuilder outputName = new StringBuilder(destPrefix);

        progImage = new ProgressiveImage();
        ImageResult result = progImage.read(rgbImage, MAX_PROGRESSIVE_PALETTE_SIZE);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error converting to ProgressiveImage: " + result);
    
        // The current high setting for progressive images is for 64 so reduce the palette
        result = progImage.reduceColours(CURRENT_HIGH_SETTING_FOR_PALETTE_IMAGES);
        if (result != ImageResult.NO_ERROR)
          throw new Exception("Error reducing colours for ProgressiveImage: " + result);

        result = progImage.save(ImageFormat.RIM_PROGRESSIVE_IMAGE);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving ProgressiveImage: " + result);
        }
        else
        {
          StringBuilder fileName = new StringBuilder(outputName);
          fileName.append(ImageFormat.RIM_PROGRESSIVE_IMAGE.getFileSuffix());
          saveBytesToFile(progImage.getSavedImageData(), fileName.toString());
        }

        // Save each bit-plane separately
        writeProgressiveImage(progImage, outputName);
      }
    }
    finally
    {
      if (progImage != null)
      {
        progImage.freeNativeResources();
      }
    }
  }

  /**
   * Fans out transformImageBatchRGBtoDCTQuality over QUALITIES, threaded or in sequence like the
   * paletted fan-out, and joins the started threads before returning.
   */
  private static void transformImageBatchRGBtoDCT(RGBImage rgbImage, String destPrefix, int multithreadLevel) throws Exception
  {
    if (doJpeg) {

      Thread[] threads = new Thread[QUALITIES.length];
      for (int qualityIndex = 0; qualityIndex < QUALITIES.length; qualityIndex++)
      {
        // An entry that getQuality cannot map stops the loop with an exception; the entries before
        // it have already been processed or started.
        ImageQuality quality = ImageQuality.getQuality(QUALITIES[qualityIndex]);
        if (quality == null) {
          throw new Exception("Invalid quality at QUALITIES[" + qualityIndex + "]: " + QUALITIES[qualityIndex]);
        }
  
        if (multithreadLevel > 0)
        {
          threads[qualityIndex] = new Thread(new RGBtoDCTImageTransformer(rgbImage, destPrefix, quality, multithreadLevel));
          threads[qualityIndex].start();
        } else {
          System.out.println("Quality:          " + quality);
          transformImageBatchRGBtoDCTQuality(rgbImage, destPrefix, quality, 0);
        }
      }

      for (int x=0; x<threads.length; x++) {
        if (threads[x] != null) {
          try {
            threads[x].join();
          } catch (InterruptedException e) {
            System.out.println("InterruptedException");
            e.printStackTrace();
          }
        }
      }
    }
  }

  
  /**
   * Writes 8-bit and binarised grey PNGs from the shared RGB image. It returns early, writing
   * nothing, for sources with transparency or PNG_RGBA, the same rule transformImageFormat
   * applies.
   */
  private static void transformImageBatchRGBtoGrayscale(ImageSniffer sniffer, RGBImage rgbImage, String destPrefix, int multithreadLevel) throws Exception
  {
    ImageFormat sourceFormat = sniffer.getFormat();
    GrayImage grayImage = null;

    try
    {
      StringBuilder grayName    = null;
      StringBuilder graybinName = null;

      if (sniffer.hasTransparency() || sourceFormat == ImageFormat.PNG_RGBA) 
      {
        return;
      }
      grayName = new StringBuilder(destPrefix);
      grayImage = new GrayImage();
      ImageResult result = grayImage.read(rgbImage, false);
      if(result != ImageResult.NO_ERROR)
        throw new Exception("Error converting to Grayscale Image: " + result);
      grayName.append("_gray8");

      graybinName = new StringBuilder(destPrefix);
      graybinName.append("_gray1");

      result = grayImage.save(ImageFormat.PNG_GRAY);
      if(result != ImageResult.NO_ERROR)
      {
        System.out.println("Error saving grayscale image: " + result);
      }
      else
      {
        grayName.append(ImageFormat.PNG_GRAY.getFileSuffix());
        saveBytesToFile(grayImage.getSavedImageData(), grayName.toString());
      }

      result = grayImage.binarize();
      if(result != ImageResult.NO_ERROR)
        throw new Exception("Error binarizing grayscale image: " + result);

      result = grayImage.save(ImageFormat.PNG_GRAY);
      if(result != ImageResult.NO_ERROR)
      {
        System.out.println("Error saving grayscale image: " + result);
      }
      else
      {
        graybinName.append(ImageFormat.PNG_GRAY.getFileSuffix());
        saveBytesToFile(grayImage.getSavedImageData(), graybinName.toString());
      }
    }
    finally
    {
      if (grayImage != null)
      {
        grayImage.freeNativeResources();
      }
    }
  }

  
  /**
   * Fans out transformImageBatchDCTQuality over QUALITIES for a JPEG or RIM_DCT_IMAGE source at
   * one size. Each quality re-reads the source bytes into its own DCTImage, so the threads share
   * only the byte array and the sniffer.
   */
  private static void transformImageBatchDCT(ImageSniffer sniffer, byte[] imageData, String destPrefix, int destWidth, int destHeight, int multithreadLevel) throws Exception
  {
    if (doJpeg) {

      Thread[] threads = new Thread[QUALITIES.length];
      for (int qualityIndex = 0; qualityIndex < QUALITIES.length; qualityIndex++)
      {
        ImageQuality quality = ImageQuality.getQuality(QUALITIES[qualityIndex]);
        if (quality == null) {
          throw new Exception("Invalid quality at QUALITIES[" + qualityIndex + "]: " + QUALITIES[qualityIndex]);
        }
  
        if (multithreadLevel > 0)
        {
          threads[qualityIndex] = new Thread(new DCTImageTransformer(sniffer, imageData, destPrefix, destWidth, destHeight, quality, multithreadLevel));
          threads[qualityIndex].start();
        } else {
          System.out.println("Quality:          " + quality);
          transformImageBatchDCTQuality(sniffer, imageData, destPrefix, destWidth, destHeight, quality, 0);
        }
      }

      for (int x=0; x<threads.length; x++) {
        if (threads[x] != null) {
          try {
            threads[x].join();
          } catch (InterruptedException e) {
            System.out.println("InterruptedException");
            e.printStackTrace();
          }
        }
      }
  
    }
  }
  
  
  /**
   * Reads the source into a DCTImage, reduces its quality, resizes it to the given size, then
   * saves JPEG and RIM_DCT_IMAGE as prefix_qNNN_sWWWxHHHdct. Here JPEG_QUALITY_TOO_HIGH throws
   * like any other failing status, so that quality writes no file.
   */
  private static void transformImageBatchDCTQuality(ImageSniffer sniffer, byte[] imageData, String destPrefix, int destWidth, int destHeight, ImageQuality quality, int multithreadLevel) throws Exception
  {
    ImageFormat sourceFormat = sniffer.getFormat();
    DCTImage dctImage = null;
    try
    {
      StringBuilder dctResizedName = new StringBuilder(destPrefix);

      dctImage = new DCTImage();
      ImageResult result = dctImage.read(sourceFormat, imageData, 0, imageData.length);
      if (result != ImageResult.NO_ERROR)
        throw new Exception("Error reading image to resize: " + result);

      result = dctImage.reduceQuality(quality);
      if(result != ImageResult.NO_ERROR)
        throw new Exception("Error Reducing quality of of DCT image: " + result);
      dctResizedName.append("_q").append(formatInt(quality.getType()));

      result = dctImage.resize(destWidth,  destHeight);
      if(result != ImageResult.NO_ERROR)
        throw new Exception("Error resizing of DCT image: " + result);
      dctResizedName.append("_s").append(formatInt(destWidth)).append("x").append(formatInt(destHeight)).append("dct");

      result = dctImage.save(ImageFormat.JPEG);
      if(result != ImageResult.NO_ERROR)
      {
        System.out.println("Error saving DCT image: " + result);
      }
      else
      {
        StringBuilder fileName = new StringBuilder(dctResizedName);
        fileName.append(ImageFormat.JPEG.getFileSuffix());
        saveBytesToFile(dctImage.getSavedImageData(), fileName.toString());
      }
      result = dctImage.save(ImageFormat.RIM_DCT_IMAGE);
      if(result != ImageResult.NO_ERROR)
      {
        System.out.println("Error saving DCT image: " + result);
      }
      else
      {
        StringBuilder fileName = new StringBuilder(dctResizedName);
        fileName.append(ImageFormat.RIM_DCT_IMAGE.getFileSuffix());
        saveBytesToFile(dctImage.getSavedImageData(), fileName.toString());
      }
    }
    finally
    {
      if (dctImage != null)
      {
        dctImage.freeNativeResources();
      }
    }
  }

  
  /**
   * Full-size wavelet outputs for a JPEG source in batch mode: the whole file named by the bare
   * prefix, app-mode slices of that saved buffer, and one per-plane save each. It runs once per
   * batch, after the size loop.
   */
  private static void transformImageBatchWavelet(ImageSniffer sniffer, byte[] imageData, String destPrefix, int multithreadLevel) throws Exception
  {
    ImageFormat sourceFormat = sniffer.getFormat();
    WaveletImage waveletImage = null;

    try
    {
      StringBuilder waveletNameSF  = new StringBuilder(destPrefix);

      waveletImage = new WaveletImage();
      ImageResult result = waveletImage.read(sourceFormat, imageData, 0, imageData.length, waveletImageID);
      if (result != ImageResult.NO_ERROR)
        throw new Exception("Error reading wavelet image: " + result);
      
      result = waveletImage.save(ImageFormat.RIM_WAVELET_IMAGE);
      if(result != ImageResult.NO_ERROR)
      {
        System.out.println("Error saving WaveletImage: " + result);
      }
      else
      {
        StringBuilder fileName = new StringBuilder(waveletNameSF);
        fileName.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
        saveBytesToFile(waveletImage.getSavedImageData(), fileName.toString());
      }

      // Saved image   
      byte[] savedImageData = waveletImage.getSavedImageData();
      
      // Planes are counted from the saved buffer before the per-plane saves below run, matching
      // the order used for the other wavelet outputs.
      int numBitPlanes = WaveletImage.getNumBitPlanes(savedImageData, 0, savedImageData.length);
      if (numBitPlanes <= 0)
      {
        System.out.println("Error retrieving number of bitplanes (app mode)");
      }
      else
      {
        int[] offsets = new int[numBitPlanes];
        int[] numBytes = new int[numBitPlanes];
        result = WaveletImage.getBitPlaneOffsets(savedImageData, 0, savedImageData.length, offsets, numBytes);
        if (result != ImageResult.NO_ERROR)
        {
          System.out.println("Error retrieving bitplane offsets and lengths (app mode)");
        }
        else
        {
          // Save each bit-plane separately
          for(int i = 0; i < numBitPlanes; i++)
          {
            // save to file
            StringBuilder fileName = new StringBuilder(waveletNameSF);
            fileName.append("_appmode_bp").append(i);
            fileName.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
      
            saveBytesToFile(savedImageData, offsets[i], numBytes[i], fileName.toString());
          }
        }
      }
      
      // Save each bit-plane separately in Non application mode
      for(int i=0; i < waveletImage.getNumBitPlanes(); i++)
      {
        result = waveletImage.save(ImageFormat.RIM_WAVELET_IMAGE, i, 1);
        if(result != ImageResult.NO_ERROR)
        {
          System.out.println("Error saving bit-plane " + i + " of WaveletImage (non-app mode): " + result);
        }
        else
        {
          // save to file
          StringBuilder fileName = new StringBuilder(waveletNameSF);
          fileName.append("_nonappmode_bp").append(i);
          fileName.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
          saveBytesToFile(waveletImage.getSavedImageData(), fileName.toString());
        }
      }
    }
    finally
    {
      if (waveletImage != null)
      {
        waveletImage.freeNativeResources();
      }
    }
  }
  
  
  /**
   * Full-size progressive output for a GIF or PNG_PALETTE source in batch mode: reads the source
   * directly, cuts it to CURRENT_HIGH_SETTING_FOR_PALETTE_IMAGES colours, saves it, then writes
   * bit-plane files. writeProgressiveImage gets the name without a suffix, so its files are
   * prefix_appmode_bpN and prefix_nonappmode_bpN plus the suffix.
   */
  private static void transformImageBatchProgressive(ImageSniffer sniffer, byte[] imageData, String destPrefix, int multithreadLevel) throws Exception
  {
    ImageFormat sourceFormat = sniffer.getFormat();
    ProgressiveImage progImageSF = null;
    
    try
    {
      // Convert the source format to PROGRESSIVE format
      StringBuilder sameProgName = new StringBuilder(destPrefix);
      
      progImageSF = new ProgressiveImage();
      ImageResult result = progImageSF.read(sourceFormat, imageData, 0, imageData.length);
      if (result != ImageResult.NO_ERROR)
        throw new Exception("Error reading prog image: " + result);

      result = progImageSF.reduceColours(CURRENT_HIGH_SETTING_FOR_PALETTE_IMAGES);
      if (result != ImageResult.NO_ERROR)
        throw new Exception("Error reducing colours for ProgressiveImage: " + result);

      result = progImageSF.save(ImageFormat.RIM_PROGRESSIVE_IMAGE);
      if(result != ImageResult.NO_ERROR)
      {
        System.out.println("Error saving ProgressiveImage: " + result);
      }
      else
      {
        StringBuilder fileName = new StringBuilder(sameProgName);
        fileName.append(ImageFormat.RIM_PROGRESSIVE_IMAGE.getFileSuffix());
        saveBytesToFile(progImageSF.getSavedImageData(), fileName.toString());
      }
      writeProgressiveImage(progImageSF, sameProgName);
    }
    finally
    {
      if (progImageSF != null)
      {
        progImageSF.freeNativeResources();
      }
    }
  }

  
  /**
   * Batch RGB pipeline at one size: reads the source into an RGBImage and resizes it to exactly
   * the given size, which the caller has fitted. Paletted, DCT and grayscale outputs follow, on
   * three threads when multithreadLevel > 0; wavelet, progressive and a PNG_RGB copy are written
   * on this thread.
   */
  private static void transformImageBatchRGB(ImageSniffer sniffer, byte[] imageData, String destPrefix, int destWidth, int destHeight, int multithreadLevel) throws Exception
  {
    ImageFormat sourceFormat = sniffer.getFormat();
    RGBImage rgbImage = null;
    Thread pngPaletteTransformer = null;
    Thread jpegTransformer = null;
    Thread pngGrayTransformer = null;

    try
    {
      StringBuilder rgbName     = new StringBuilder(destPrefix);

      rgbImage = new RGBImage();
      ImageResult result = rgbImage.read(sourceFormat, imageData, 0, imageData.length);
      if (result != ImageResult.NO_ERROR)
        throw new Exception("Error reading image to resize: " + result);
  
      // Nearest neighbour for transparency or PNG_RGBA, bilinear for JPEG, RIM_DCT_IMAGE and
      // RIM_WAVELET_IMAGE sources, triangle for the rest.
      if (sniffer.hasTransparency() || sourceFormat == ImageFormat.PNG_RGBA)
      {
        result = rgbImage.resize(destWidth,  destHeight, ResizeFilter.NEAREST_NEIGHBOUR);
      }
      else
      {
        if((sourceFormat == ImageFormat.JPEG) || (sourceFormat == ImageFormat.RIM_DCT_IMAGE)
            || (sourceFormat == ImageFormat.RIM_WAVELET_IMAGE))
        {
          result = rgbImage.resize(destWidth,  destHeight, ResizeFilter.BILINEAR);
        }
        else
        {
          result = rgbImage.resize(destWidth,  destHeight, ResizeFilter.TRIANGLE);
        }
      }
          
      if(result != ImageResult.NO_ERROR)
        throw new Exception("Error resizing of RGB image: " + result);
      // All derived names start from prefix_sWWWxHHHrgb; a 640x480 source at the 160 box gives
      // "out_s160x120rgb".
      rgbName.append("_s").append(formatInt(destWidth)).append("x").append(formatInt(destHeight)).append("rgb");

      // All three threads share rgbImage while this thread writes the wavelet, progressive and
      // PNG_RGB outputs from it. The finally joins them before it frees rgbImage, so the threads
      // are finished before it is released, even when a step here throws. That order must stay.
      if (multithreadLevel > 0) {
        pngPaletteTransformer = new Thread(new RGBImageTransformer(ImageFormat.PNG_PALETTE, sniffer, rgbImage, rgbName.toString(), multithreadLevel));
        pngPaletteTransformer.start();
        jpegTransformer = new Thread(new RGBImageTransformer(ImageFormat.JPEG, sniffer, rgbImage, rgbName.toString(), multithreadLevel));
        jpegTransformer.start();
        pngGrayTransformer = new Thread(new RGBImageTransformer(ImageFormat.PNG_GRAY, sniffer, rgbImage, rgbName.toString(), multithreadLevel));
        pngGrayTransformer.start();
      }
      else
      {
        transformImageBatchRGBtoPaletted(rgbImage, rgbName.toString(), 0);
        transformImageBatchRGBtoDCT(rgbImage, rgbName.toString(), 0);
        transformImageBatchRGBtoGrayscale(sniffer, rgbImage, rgbName.toString(), 0);
      }
      transformImageBatchRGBtoWavelet(rgbImage, rgbName.toString(), 0);
      transformImageBatchRGBtoProgressive(rgbImage, rgbName.toString(), 0);
      
      // _RGB is added after the derived names were taken, so only the PNG_RGB file carries it.
      rgbName.append("_RGB");
      result = rgbImage.save(ImageFormat.PNG_RGB);
      if(result != ImageResult.NO_ERROR)
      {
        System.out.println("Error saving RGB image: " + result);
      }
      else
      {
        rgbName.append(ImageFormat.PNG_RGB.getFileSuffix());
        saveBytesToFile(rgbImage.getSavedImageData(), rgbName.toString());
      }
    }
    finally
    {
      if (pngGrayTransformer != null) {
        try {
          // Each join is tried in turn; an InterruptedException is printed and the next join still
          // runs.
          pngPaletteTransformer.join();
        } catch (InterruptedException e) {
          System.out.println("InterruptedException");
          e.printStackTrace();
        }
        try {
          jpegTransformer.join();
        } catch (InterruptedException e) {
          System.out.println("InterruptedException");
          e.printStackTrace();
        }
        try {
          pngGrayTransformer.join();
        } catch (InterruptedException e) {
          System.out.println("InterruptedException");
          e.printStackTrace();
        }
      }
      if (rgbImage != null)
      {
        rgbImage.freeNativeResources();
      }
    }
  }
  
  
  /**
   * Batch driver: reads and sniffs the source, then fits it into each SIZES box and runs the
   * per-size pipelines. A PNG_GRAY source takes the gray path; any other source takes the RGB
   * path, with the DCT fan-out added first for JPEG and RIM_DCT_IMAGE. With multithreadLevel > 0
   * each size runs on its own ImageTransformer thread. Full-size wavelet output for JPEG and
   * progressive output for GIF and PNG_PALETTE follow on this thread.
   */
  private static void transformImageBatch(String srcPath, String destPrefix, int multithreadLevel) throws Exception
  {
    byte[] imageData;
    ImageSniffer sniffer = null;
    Thread[] threads = new Thread[SIZES.length];

    try
    {
      imageData = readBytesFromFile(srcPath);

      sniffer = new ImageSniffer();

      ImageResult result = sniffer.sniff(imageData, 0, imageData.length);
  
      printSniffer(sniffer);

      if (result != ImageResult.NO_ERROR)
        throw new Exception("Error in Image Sniffer: " + result);

      if (sniffer.getFormat() == ImageFormat.UNKNOWN)
        throw new Exception("Cannot handle unknown image format");

      // Resized dimensions of the previous size, used to skip duplicates
      Dimensions previousDim = null;

      for (int resizedDimIndex = 0; resizedDimIndex < SIZES.length; resizedDimIndex++)
      {
        int destWidth  = SIZES[resizedDimIndex][0];
        int destHeight = SIZES[resizedDimIndex][1];

        Dimensions resizedDim;
        Dimensions destDim  = new Dimensions(destWidth, destHeight);
        Dimensions srcDim   = new Dimensions(sniffer.getWidth(), sniffer.getHeight());
        resizedDim          = new Dimensions(destDim, srcDim);

        // A box that fits to the same size as the box before it is skipped: a 200x150 source fits
        // the 160 box as 160x120, then the 240 box as 200x150, and the 320 and 640 boxes also give
        // 200x150 and are skipped.
        if (previousDim != null && previousDim.equals(resizedDim))
        {
          System.out.println("Skipping:         " + resizedDim.width + "x" + resizedDim.height);
        }
        else
        {
          if (multithreadLevel > 0) {
            // The thread receives the fitted size rather than the box, and ImageTransformer.run
            // repeats the dispatch of the sequential branch below.
            threads[resizedDimIndex] = new Thread(new ImageTransformer(sniffer, imageData, destPrefix, resizedDim.width, resizedDim.height, multithreadLevel));
            threads[resizedDimIndex].start();
          } else {
            // Prints the box size, while the work below uses the fitted size.
            System.out.println("Dimensions:       " + destWidth + "x" + destHeight);
            if (sniffer.getFormat() == ImageFormat.PNG_GRAY) {
              transformImageBatchGray(sniffer, imageData, destPrefix, resizedDim.width, resizedDim.height, 0);
            } else {
              if (sniffer.getFormat() == ImageFormat.JPEG || sniffer.getFormat() == ImageFormat.RIM_DCT_IMAGE) {
                transformImageBatchDCT(sniffer, imageData, destPrefix, resizedDim.width, resizedDim.height, 0);
              }
              transformImageBatchRGB(sniffer, imageData, destPrefix, resizedDim.width, resizedDim.height, 0);
            }
          }

        }
        previousDim = resizedDim;
      }

      // These full-size outputs run once, not per size, and may overlap with size threads that are
      // still running; the finally joins those threads.
      if (sniffer.getFormat() == ImageFormat.JPEG) {
        transformImageBatchWavelet(sniffer, imageData, destPrefix, 0);
      }

      if (sniffer.getFormat() == ImageFormat.GIF || sniffer.getFormat() == ImageFormat.PNG_PALETTE) {
        transformImageBatchProgressive(sniffer, imageData, destPrefix, 0);
      }
    }
    finally
    {
      // The per-size threads share the sniffer, so they end before it is freed
      for (int x=0; x<threads.length; x++) {
        if (threads[x] != null) {
          try {
            threads[x].join();
          } catch (InterruptedException e) {
            System.out.println("InterruptedException");
            e.printStackTrace();
          }
        }
      }
      if (sniffer != null)
      {
        sniffer.freeNativeResources();
      }
    }
  }


  private static void usage ()
  {
    System.out.println("ImageConverter [-options]\n");
    System.out.println("	-s  <Source File>");
    System.out.println("	-d  <Destination File prefix>");
    System.out.println("	-b  <batch> (true|false) (default is false)");
    System.out.println("	-m  <multithread level> (batch only)");
    System.out.println("	-l  <Log File> Full path to log file");
    System.out.println("Specify source file (-s) and omit destination file prefix (-d) to get sniffer output.");
    System.out.println("If batch is false (default), the following options are available:");
    System.out.println("	-w  <Desired Image Width>");
    System.out.println("	-h  <Desired Image Height>");
    System.out.println("	-c  <Image Colour Depth>");
    System.out.println("	-q  <Image Quality (JPEG)> (5,10,20,30,50)");
    System.out.println("	-f  <Destination Image file format> (png|gif|jpg|rpi|rdi|rwi|rgi)");
    System.out.println("	-r  <RWI format [v1(default)/v2 quality/v2 resolution]> (v1|v2q|v2r)");
    System.out.println();
    System.out.println("Example: java ImageConverter -s input.jpg -d output -w 300 -h 200 -c 16 -q 20");
    System.out.println("Example: java ImageConverter -s input.jpg -d output -b true");
  }

  /**
   * Maps -f values, trimmed and in any case: jpg to JPEG, png to PNG_PALETTE, gif, rpi, rdi, rgi
   * and rwi to their formats. Any other text gives UNKNOWN, which main rejects.
   */
  private static ImageFormat getFileFormatSupported (String value)
  {
    ImageFormat fileFormat = ImageFormat.UNKNOWN;

    value = value.trim();
    value = value.toUpperCase();
    if (value.equals("JPG"))
      fileFormat = ImageFormat.JPEG;
    else if (value.equals("PNG"))
      fileFormat = ImageFormat.PNG_PALETTE;
    else if (value.equals("GIF"))
      fileFormat = ImageFormat.GIF;
    else if (value.equals("RPI"))
      fileFormat = ImageFormat.RIM_PALETTED_IMAGE;
    else if (value.equals("RDI"))
      fileFormat = ImageFormat.RIM_DCT_IMAGE;
    else if (value.equals("RGI"))
      fileFormat = ImageFormat.RIM_PROGRESSIVE_IMAGE;
    else if (value.equals("RWI"))
      fileFormat = ImageFormat.RIM_WAVELET_IMAGE;
    
    return fileFormat;
  }
  
  /**
   * Maps -r values v1, v2q and v2r, trimmed and in any case, to WaveletImage versions; any other
   * text gives null, which main treats as an error.
   */
  private static Version getRWIVersion (String name)
  {
    Version version = null;
    name = name.trim().toUpperCase();
    
    if(name.equals("V1"))
      version = WaveletImage.VERSION_1;
    else if(name.equals("V2Q"))
      version = WaveletImage.VERSION_2_QUALITY;
    else if (name.equals("V2R"))
      version = WaveletImage.VERSION_2_RESOLUTION;
      
    return version;
  }

  /**
   * Sends both System.out and System.err to the log file after checking that the directory part
   * exists and a file name follows it. The directory is the text up to the last '/', or up to the
   * last backslash when there is no '/': "logs/run.txt" splits into "logs/" and "run.txt", and a
   * bare "run.txt" gives an empty directory that resolves to the working directory. It prints the
   * reason and returns false on failure.
   */
  private static boolean redirectToLogFile(String logFile)
  {
    if(logFile != null)
    {
      int separatorIndex = logFile.lastIndexOf("/");
      if(separatorIndex < 0)
        separatorIndex = logFile.lastIndexOf("\\");
      String  directoryName = logFile.substring(0, separatorIndex+1);
      File directoryFile = new File(directoryName).getAbsoluteFile();

      if(!directoryFile.exists())
      {
        System.out.println("Unable to redirect output to log file " + logFile + " because directory " + directoryName + " does not exist.");
        return false;
      }
      else
      {
        String nameString = logFile.substring(separatorIndex+1);
        if (nameString.trim().length() == 0)
        {
          System.out.println("Unable to redirect output to log file " + logFile + " because no filename was given.");
          return false;
        }
        try {
          File file = new File(logFile);
          // autoflush is on, so each println reaches the file without an explicit flush; opening
          // the file creates or truncates it.
          PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)), true);
          System.setErr(ps);
          System.setOut(ps);
        }
        catch (FileNotFoundException e) {
          System.out.println("Unable to redirect output to log file " + logFile + ": " + e.getMessage());
          return false;
        }
      }
      return true;
    }
    else
    {
      System.out.println("Missing log file argument!");
      return false;
    }
  }
  
  /**
   * Parses flag and value pairs, then picks sniff mode (-s without -d), batch mode (-b true) or a
   * single conversion, checking the values that mode needs and printing usage when any are
   * missing.
   */
  public static void main(String[] args) {

    String  srcPath        = null;
    String  destPrefix         = null;
    int   destWidth          = -1;
    int   destHeight         = -1;
    int   colours          = -1;
    int   quality          = -1;
    ImageFormat fileFormat = null;
    Version version    = null;
    boolean  batch          = false;
    int   multithreadLevel = 0;

    ImageQuality imageQuality  = null;
    boolean resize       = false;
    
    // Number of parameters should be an even number
    int numParams = args.length;
      
    // Flags come in pairs, so an odd count is rejected before parsing; "-s in.jpg -d" has three
    // arguments and stops here.
    if (numParams % 2 != 0) {
      System.out.println("Odd number of arguments passed.");
      usage();
      return;
    }
        
    // loop this size to only reading in parameter values
    for (int i = 0; i+1 < numParams; i+=2) {
      // Unknown flags are skipped. A number that fails to parse leaves its default: -1 for -w, -h,
      // -c and -q, which the checks below treat as missing, or 0 for -m.
      if (args[i].equals("-w")) {
        try {
          destWidth = Integer.parseInt(args[i+1]);
        } catch (NumberFormatException e) {
        }
      } else if (args[i].equals("-h")) {
        try {
          destHeight = Integer.parseInt(args[i+1]);
        } catch (NumberFormatException e) {
        }
      } else if (args[i].equals("-c")) {
        try {
          colours = Integer.parseInt(args[i+1]);
        } catch (NumberFormatException e) {
        }
      } else if (args[i].equals("-q")) {
        try {
          quality = Integer.parseInt(args[i+1]);
        } catch (NumberFormatException e) {
        }
      } else if (args[i].equals("-s")) {
        srcPath = args[i+1];
      } else if (args[i].equals("-d")) {
        destPrefix = args[i+1];
      } else if (args[i].equals("-b")) {
        // Boolean.parseBoolean gives true only for "true" in any case; any other value leaves
        // batch mode off.
        batch = Boolean.parseBoolean(args[i+1]);
      } else if (args[i].equals("-m")) {
        try {
          multithreadLevel = Integer.parseInt(args[i+1]);
        } catch (NumberFormatException e) {
        }
      } else if (args[i].equals("-f")) {
        fileFormat = getFileFormatSupported(args[i+1]);
        if (fileFormat == ImageFormat.UNKNOWN) {
          System.out.println("Unsupported destination format: " + fileFormat);
          usage();
          return;
        }
      } else if (args[i].equals("-r")) {
        version = getRWIVersion(args[i+1]);
        if(version == null){
          usage();
          return;
        }
      } else if (args[i].equals("-l")) {
        if(args[i+1] == null)
        {
          System.out.println("Missing log file argument!");
          usage();
          return;
        }
        // The redirect happens during parsing, so everything printed afterwards, including usage
        // for a later bad flag, goes to the log.
        if(!redirectToLogFile(args[i+1]))
        {
          usage();
          return;
        }
      }
    }
    
    // Sniff mode needs only -s; every other flag is ignored in this mode.
    if (srcPath != null && destPrefix == null) {
      System.out.println("Sniff mode enabled:");
      try {
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
          System.out.println("Source file " + srcPath + " not found.");
          usage();
          return;
        }
        sniffImage(srcPath);
      } catch (Exception e) {
        System.out.println(e.getMessage());
      }
      return;
    }
    
    // Check to ensure not missing any parameters
    if (srcPath == null || destPrefix == null) {
      usage();
      return;
    }

    if(fileFormat != null)
    {
      // A single conversion resizes only when both -w and -h were given, and transformImage may
      // still clear the flag if the source already fits.
      if ((destWidth != -1) && (destHeight != -1))
      {
        resize = true;
      }
      
      // Quality-based targets need a -q value that ImageQuality.getQuality accepts; palette
      // targets need -c instead.
      if(fileFormat == ImageFormat.JPEG || fileFormat == ImageFormat.RIM_DCT_IMAGE ||
          fileFormat == ImageFormat.RIM_WAVELET_IMAGE)
      {
        imageQuality = ImageQuality.getQuality(quality);
        if (imageQuality == null) {
          usage();
          return;
        }
      }
      else
      {
        if (colours == -1) {
          usage();
          return;
        }
      }
    }
    else
    {
      // Without -f and outside batch mode, all four of -w, -h, -c and -q are required, since
      // transformImageFormat produces both quality-based and colour-based outputs.
      if (!batch) {
        // Check to ensure not missing any parameters
        if (destWidth == -1 || destHeight == -1 || colours == -1 || quality == -1) {
          usage();
          return;
        }
  
        // Check quality level
        imageQuality = ImageQuality.getQuality(quality);
        if (imageQuality == null) {
          usage();
          return;
        }
      }
    }

    System.out.println("Source:           " + srcPath);
    System.out.println("Dest Prefix:      " + destPrefix);
    if (batch) {
      System.out.println("Batch:            " + batch);
      System.out.println("Multithread Level:" + multithreadLevel);
    } else {
      System.out.println("Dimensions:       " + destWidth + "x" + destHeight);
      System.out.println("Colours:          " + colours);
      System.out.println("Quality:          " + imageQuality);
    }
    
    // Batch mode takes precedence: -f and the single-conversion values are not used on this path.
    if (batch) {
      try {
        transformImageBatch(srcPath, destPrefix, multithreadLevel);
      } catch (Exception e) {
        System.out.println("Error transforming image: " + srcPath);
        e.printStackTrace();
      }
    }
    else{
      try
      {
        transformImage(srcPath, destPrefix, fileFormat, destWidth, destHeight, colours, imageQuality, version, resize);
      }
      catch (Exception e)
      {
        System.out.println("Error transforming image: " + srcPath);
        e.printStackTrace();
      }
    }
  }

  
  /**
   * Per-size batch worker started by transformImageBatch; run repeats that method's sequential
   * dispatch, passing one less level so nested fan-outs use threads only while the level stays
   * positive. With -m 1 the sizes run in parallel and everything under them runs in sequence; with
   * -m 2 the RGB and DCT fan-outs also use threads, and with -m 3 so do the colour and quality
   * fan-outs.
   */
  public static class ImageTransformer implements Runnable {
  
    protected final ImageSniffer imageSniffer;
    protected final byte[]   imageData;
    protected final String   destPrefix;
    protected int   width;
    protected int   height;
    protected int   multiThreadLevel;

    public ImageTransformer(ImageSniffer imageSniffer, byte[] imageData, String destPrefix, int destWidth, int destHeight, int multithreadLevel) {
      this.imageSniffer = imageSniffer;
      this.imageData    = imageData;
      this.destPrefix   = destPrefix;
      this.width        = destWidth;
      this.height       = destHeight;
      this.multiThreadLevel   = multithreadLevel;
    }
  
    public void run() {
      System.out.println("Thread level: " + multiThreadLevel + " Dimensions: " + width + "x" + height);
      try {
        if (imageSniffer.getFormat() == ImageFormat.PNG_GRAY) {
          transformImageBatchGray(imageSniffer, imageData, destPrefix, width, height, multiThreadLevel - 1);
        } else {
          if (imageSniffer.getFormat() == ImageFormat.JPEG || imageSniffer.getFormat() == ImageFormat.RIM_DCT_IMAGE) {
            transformImageBatchDCT(imageSniffer, imageData, destPrefix, width, height, multiThreadLevel - 1);
          }
          transformImageBatchRGB(imageSniffer, imageData, destPrefix, width, height, multiThreadLevel - 1);
        }
      } catch (Exception e) {
        System.out.println("Error transforming image (from thread)");
        e.printStackTrace();
      }
    }
  }

  /**
   * Worker for one of the three RGB fan-outs, chosen by format: PNG_PALETTE runs the colour
   * fan-out, JPEG the quality fan-out and PNG_GRAY the grayscale output. Any other format throws
   * inside run and is only printed. It holds rgbImage without freeing it; transformImageBatchRGB
   * frees it after joining.
   */
  public static class RGBImageTransformer implements Runnable {
  
    protected final ImageFormat format;
    protected final ImageSniffer imageSniffer;
    protected final RGBImage  rgbImage;
    protected final String   rgbDest;
    protected int   multiThreadLevel;

    public RGBImageTransformer(ImageFormat imageFormat, ImageSniffer imageSniffer, RGBImage rgbImage, String rgbDest, int multithreadLevel) {
      this.format     = imageFormat;
      this.imageSniffer = imageSniffer;
      this.rgbImage     = rgbImage;
      this.rgbDest      = rgbDest;
      this.multiThreadLevel   = multithreadLevel;
    }
  
    public void run() {
      System.out.println("Thread level: " + multiThreadLevel + " Format: " + format);
      try {
        if (format == ImageFormat.PNG_PALETTE) {
          transformImageBatchRGBtoPaletted(rgbImage, rgbDest, multiThreadLevel - 1);
        } else if (format == ImageFormat.JPEG) {
          transformImageBatchRGBtoDCT(rgbImage, rgbDest, multiThreadLevel - 1);
        } else if (format == ImageFormat.PNG_GRAY) {
          transformImageBatchRGBtoGrayscale(imageSniffer, rgbImage, rgbDest, multiThreadLevel - 1);
        } else {
          throw new Exception("Invalid image format for RGBImageTransformer: " + format);
        }
      } catch (Exception e) {
        System.out.println("Error transforming image (from thread)");
        e.printStackTrace();
      }
    }
  }

  /**
   * Worker for one colour count on the shared RGB image; exceptions are printed inside the thread,
   * so the joining thread sees no failure.
   */
  public static class RGBtoPaletteImageTransformer implements Runnable {
  
    protected final RGBImage  rgbImage;
    protected final String   rgbDest;
    protected int   colours;
    protected int   multiThreadLevel;

    public RGBtoPaletteImageTransformer(RGBImage rgbImage, String rgbDest, int colours, int multithreadLevel) {
      this.rgbImage     = rgbImage;
      this.rgbDest      = rgbDest;
      this.colours   = colours;
      this.multiThreadLevel   = multithreadLevel;
    }
  
    public void run() {
      System.out.println("Thread level: " + multiThreadLevel + " Colours: " + colours);
      try {
        transformImageBatchRGBtoPalettedColours(rgbImage, rgbDest, colours, multiThreadLevel - 1);
      } catch (Exception e) {
        System.out.println("Error transforming image (from thread)");
        e.printStackTrace();
      }
    }
  }

  /**
   * Worker for one quality on the shared RGB image; like the other workers it prints its
   * exceptions rather than passing them to the joining thread.
   */
  public static class RGBtoDCTImageTransformer implements Runnable {
  
    protected final RGBImage  rgbImage;
    protected final String   rgbDest;
    protected ImageQuality   quality;
    protected int   multiThreadLevel;

    public RGBtoDCTImageTransformer(RGBImage rgbImage, String rgbDest, ImageQuality quality, int multithreadLevel) {
      this.rgbImage     = rgbImage;
      this.rgbDest      = rgbDest;
      this.quality   = quality;
      this.multiThreadLevel   = multithreadLevel;
    }
  
    public void run() {
      System.out.println("Thread level: " + multiThreadLevel + " Quality: " + quality);
      try {
        transformImageBatchRGBtoDCTQuality(rgbImage, rgbDest, quality, multiThreadLevel - 1);
      } catch (Exception e) {
        System.out.println("Error transforming image (from thread)");
        e.printStackTrace();
      }
    }
  }

  
  /**
   * Worker for one quality at one size; the DCT pipeline re-reads the shared source bytes into its
   * own DCTImage, so threads share only imageData, the prefix and the sniffer.
   */
  public static class DCTImageTransformer implements Runnable {
  
    protected final ImageSniffer imageSniffer;
    protected final byte[]   imageData;
    protected final String   destPrefix;
    protected int   width;
    protected int   height;
    protected ImageQuality   quality;
    protected int   multiThreadLevel;

    public DCTImageTransformer(ImageSniffer imageSniffer, byte[] imageData, String destPrefix, int destWidth, int destHeight, ImageQuality quality, int multithreadLevel) {
      this.imageSniffer = imageSniffer;
      this.imageData    = imageData;
      this.destPrefix   = destPrefix;
      this.width        = destWidth;
      this.height       = destHeight;
      this.quality      = quality;
      this.multiThreadLevel   = multithreadLevel;
    }
  
    public void run() {
      System.out.println("Thread level: " + multiThreadLevel + " Dimensions: " + width + "x" + height + " Quality: " + quality);
      try {
        transformImageBatchDCTQuality(imageSniffer, imageData, destPrefix, width, height, quality, multiThreadLevel - 1);
      } catch (Exception e) {
        System.out.println("Error transforming image (from thread)");
        e.printStackTrace();
      }
    }
  }
}
