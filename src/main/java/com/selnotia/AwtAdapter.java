/*
 * Creates and reads AWT images in two pixel layouts: 8-bit indexed with a palette of up to 256
 * entries, and packed 24-bit RGB ints. getImage copies any other image into the RGB layout, and
 * getPixelBytes, getPixels and getImagePalette read those buffers. Device contexts are pooled in a
 * stack linked through their m_next field. getDC pops a context or makes a new RenderContext, and
 * releaseDC disposes it and pushes it back. Both methods, and destroy, hold the instance lock.
 * Print jobs, the off-screen graphics and the clipboard image flavor are also supplied here.
 */
package com.selnotia;

import app.printing.ChartSetup;
import app.printing.PrintConfig;

import app.richtext.DeviceContext;

import sheet.core.SharedContext;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.print.PrinterJob;

import javax.swing.ImageIcon;

/**
 * Platform adapter implementation that uses the JDK AWT.
 * The implementation of this class must be thread safe.
 */
public class AwtAdapter {

  /**
   * The shared instance, created on the first call to getJDKAdapter.
   */
  private static AwtAdapter instance;

  /**
   * Head of the stack of released device contexts. It is read and changed only inside the
   * synchronized destroy, getDC and releaseDC.
   */
  private DeviceContext freeList;

  public static final AwtAdapter getJDKAdapter() {
    if (instance == null) {
      instance = new AwtAdapter();
    }
    return instance;
  }

  private static String[] fontFamilies =
    GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();


  /**
   * A null palette, or one with more than 256 entries, gives a TYPE_INT_RGB image. Otherwise the
   * color model holds exactly palette.length entries. For example, palette {0xFF0000, 0x00FF00}
   * gives a 2-entry map whose entry 0 has red 0xFF.
   */
  public Image createImage(int type, int[] palette, int width, int height) {
    final Image img;
    if (palette == null || palette.length > 256) {
      img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    } else {
      byte r[] = new byte[palette.length];
      byte g[] = new byte[palette.length];
      byte b[] = new byte[palette.length];
     for (int i = 0; i < palette.length; i++) {
            int tmpPaleteColor = palette[i];
            // The byte cast keeps the low 8 bits, so 255 is stored as -1, and IndexColorModel
            // reads it back as unsigned 255.
            r[i] = (byte) redChannel(tmpPaleteColor);
            g[i] = (byte) greenChannel(tmpPaleteColor);
            b[i] = (byte) blueChannel(tmpPaleteColor);
        }
      IndexColorModel cm = new IndexColorModel(8, r.length, r, g, b);
      img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);
    }
    return img;
  }
  public Image getImage(Image origImage) {
    int origWidth = -1;
    int origHeight = -1;
    // A BufferedImage is returned as it is only when its single-bank buffer already matches a
    // layout that getPixelBytes or getPixels reads directly; any other image is copied below.
    if (origImage instanceof BufferedImage) {
      BufferedImage bi = (BufferedImage) origImage;
      DataBuffer db = bi.getRaster().getDataBuffer();
      if (db.getNumBanks() == 1) {
        ColorModel cm = bi.getColorModel();
        if (bi.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
          if (cm instanceof IndexColorModel && db instanceof DataBufferByte &&
              ((IndexColorModel) cm).getPixelSize() == 8)
          {
            return origImage;
          }
        } else if (bi.getType() == BufferedImage.TYPE_INT_RGB && cm instanceof DirectColorModel &&
          db instanceof DataBufferInt) {
          DirectColorModel dcm = (DirectColorModel) cm;
          // This accepts only 0xRRGGBB with no alpha, the same packing the channel helpers below
          // take apart.
          if (dcm.getPixelSize() == 24 &&
            dcm.getRedMask() == 0xff0000 &&
            dcm.getGreenMask() == 0x00ff00 &&
            dcm.getBlueMask() == 0x0000ff &&
            dcm.getAlphaMask() == 0)
          {
            return origImage;
          }
        }
      }
      origWidth = bi.getWidth();
      origHeight = bi.getHeight();
    } else {
      // AWT reports -1 while the size is unknown, and a BufferedImage cannot be created with that
      // size. ImageIcon waits until the image has loaded before its size is read.
      ImageIcon loaded = new ImageIcon(origImage);
      origWidth = loaded.getIconWidth();
      origHeight = loaded.getIconHeight();
    }
    // Drawing onto a new TYPE_INT_RGB image converts any source format. Transparent source pixels
    // leave the zero-filled, black background showing.
    BufferedImage newImage = new BufferedImage(origWidth, origHeight, BufferedImage.TYPE_INT_RGB);
    newImage.getGraphics().drawImage(origImage, 0, 0, null);
    return newImage;
  }

  /**
   * This checks only the image type, not the buffer, and any non-BufferedImage gives false.
   */
  public boolean isByteImage(Image image) {
    if (image instanceof BufferedImage) {
      BufferedImage bi = (BufferedImage) image;
      return bi.getType() == BufferedImage.TYPE_BYTE_INDEXED;
    } else {
      return false;
    }
  }

  /**
   * printerJob may be null or a PrinterJob; any other object gives null instead of a job.
   */
  public PrintJob createPrintJob(PrintConfig pcfg, Object jobTitle, SwingComponentView composite, SharedContext sc, Object printerJob) {
    if (printerJob != null && !(printerJob instanceof PrinterJob)) {
      return null;
    } else {
      return new PrintJob(pcfg, jobTitle, composite, sc, printerJob);
    }
  }

  /**
   * Dropping the head lets every pooled context be collected; later getDC calls build new ones.
   */
  public synchronized void destroy() {
    freeList = null;
  }

  public synchronized DeviceContext getDC(
      Component comp, Graphics g,
      ChartSetup adapter, boolean isMetafileMode, SharedContext group) {
    // A null Graphics returns before the pool is touched, so no context is taken.
    if (g == null) {
      return null;
    }
    final DeviceContext dc;
    final DeviceContext previous = freeList;
    if (previous != null) {
      freeList = previous.m_next;
      // Unlinking keeps the context handed out from holding the rest of the stack.
      previous.m_next = null;
      dc = previous;
    } else {
      dc = new RenderContext();
    }
    // Reused and new contexts are both initialised here, so no state from an earlier use survives
    // init.
    dc.init(comp, g, adapter, isMetafileMode, group);
    return dc;
  }

  /**
   * The component is not used. The Graphics comes from a 1x1 RGB off-screen image, and null is
   * returned if creating it throws.
   */
  public Graphics getGraphics(Component c) {
    Graphics g = null;
    try {
      BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
      g = bi.getGraphics();
    } catch (Throwable t) {
    }
    return g;
  }

  /**
   * The cast throws ClassCastException for a non-BufferedImage. The array returned is the image's
   * own backing array, so writing to it changes the image.
   */
  public byte[] getPixelBytes(Image image) {
    BufferedImage bi = (BufferedImage) image;
    if (bi.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
      DataBuffer db = bi.getRaster().getDataBuffer();
      if (db.getNumBanks() == 1 && db instanceof DataBufferByte) {
        return ((DataBufferByte) db).getData();
      }
    }
    return null;
  }
  /**
   * Each of the color model's getMapSize() entries is packed as opaque 0xAARRGGBB; for example red
   * 0x12, green 0x34 and blue 0x56 give 0xFF123456. Images that are not single-bank indexed give
   * null.
   */
  public sheet.core.ColorTable getImagePalette(Image image) {
        BufferedImage bi = (BufferedImage)image;
        if(bi.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
            DataBuffer db = bi.getRaster().getDataBuffer();
            if(db.getNumBanks() == 1 && db instanceof DataBufferByte) {
                ColorModel cm = bi.getColorModel();
                if(cm instanceof IndexColorModel) {
                    IndexColorModel icm = (IndexColorModel)cm;
                    sheet.core.ColorTable t = new sheet.core.ColorTable();
                    for(int i = 0; i < icm.getMapSize(); i++) {
                        int col = 0xff000000 | icm.getRed(i) << 16 | icm.getGreen(i) << 8 | icm.getBlue(i);
                        t.add(col);
                    }

                    return t;
                }
            }
        }
        return null;
    }
  public int[] getPixels(Image image) {
    BufferedImage bi = (BufferedImage) image;
    if (bi.getType() == BufferedImage.TYPE_INT_RGB) {
      DataBuffer db = bi.getRaster().getDataBuffer();
      if (db.getNumBanks() == 1 && db instanceof DataBufferInt) {
        // the backing buffer is returned directly, or a copy trimmed to the image size
        int[] buffer = ((DataBufferInt) db).getData();
        // For example, a 10x10 image whose buffer holds 120 ints gets a new 100-int array copied
        // from the start.
        if (buffer.length >  bi.getWidth() * bi.getHeight()) {
          int[] pixels = new int[bi.getWidth() * bi.getHeight()];
          System.arraycopy(buffer, 0, pixels, 0, pixels.length);
          buffer = pixels;
        }
        return buffer;
      }
    }
    // Other layouts go through getRGB, which returns a new array of ARGB values in rows of the
    // image width.
    return bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
  }

  public boolean isDispatchThread() {
    return EventQueue.isDispatchThread();
  }

  /**
   * The context is disposed before it is pushed, so a caller must not use it after releasing it.
   */
  public synchronized void releaseDC(DeviceContext dc) {
    dc.dispose();

    dc.m_next = freeList;
    freeList = dc;
  }

  public void setFocusable(Component comp, boolean focusable) {

  }

  /**
   * For 0x123456, blueChannel gives 0x56, greenChannel 0x34 and redChannel 0x12.
   */
  static private final int blueChannel(int i) {
    return i & 0xFF;
  }

  static private final int greenChannel(int i) {
    return (i >> 8) & 0xFF;
  }

  static private final int redChannel(int i) {
    return (i >> 16) & 0xFF;
  }

  /**
   * Returns null if the DataFlavor constructor throws any Exception.
   */
  private static DataFlavor createFlavor(String mimeRepresentation, String presentationClass) {
    try {
      return new DataFlavor(mimeRepresentation, presentationClass);
    } catch (Exception e) {
    }
    return null;
  }
  /**
   * Built once when the class loads and shared through getImageFlavor, which the clipboard code
   * compares against by identity.
   */
  private static final DataFlavor imageFlavor = createFlavor("image/x-java-image; class=java.awt.Image", "Image");

  public DataFlavor getImageFlavor() {
    return imageFlavor;
  }
  


}
