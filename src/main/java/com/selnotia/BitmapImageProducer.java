/*
 * Adapts a decoded image to the AWT ImageProducer protocol. The constructor picks a colour model
 * and pixel array by colour type: a direct RGB model with int pixels for type 0, or an indexed
 * palette model with byte pixels for types 1 and 2. addConsumer then pushes the whole frame in one
 * setPixels call, followed by STATICIMAGEDONE. Only one consumer is held at a time, and adding
 * another replaces it.
 */
package com.selnotia;

import app.image.DecodedImage;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
 * An ImageProducer implemntation for producing images from bitmaps.
 */
public class BitmapImageProducer implements ImageProducer
{
    private ImageConsumer consumer;
    private int width;
    private int height;
    private ColorModel colorModel;
    private byte[] bytePixels;
    private int[] intPixels;

    public BitmapImageProducer(DecodedImage decodedImage)
    {
        width = decodedImage.m_nWidth;
        height = decodedImage.m_nHeight;
        // A type 2 image with alpha first goes through bloat(), and the switch below reads the
        // colour type of the image that call returns.
        if (decodedImage.m_nColorType == 2 && decodedImage.m_bHasAlpha)
            decodedImage = decodedImage.bloat();
        switch (decodedImage.m_nColorType)
        {
            case 0:
                // With alpha, the 32-bit model reads alpha from the top byte, so 0x80FF0000 is red
                // at alpha 128; without alpha the 24-bit model has no alpha channel.
                colorModel = decodedImage.m_bHasAlpha ? new DirectColorModel(
                        32, 0xff0000, 0x00ff00, 0x0000ff, 0xff000000)
                        : new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff);
                intPixels = decodedImage.m_iImage;
                bytePixels = null;
                break;
            case 1:
            case 2:
                // The palette size is taken from the red table's length, and bits per pixel comes
                // from the decoded image.
                colorModel = (decodedImage.m_bHasAlpha) ? new IndexColorModel(
                        decodedImage.m_nBitsPerPixel, decodedImage.m_red.length, decodedImage.m_red,
                        decodedImage.m_green, decodedImage.m_blue, decodedImage.m_alpha)
                        : new IndexColorModel(decodedImage.m_nBitsPerPixel,
                                decodedImage.m_red.length, decodedImage.m_red, decodedImage.m_green,
                                decodedImage.m_blue);
                bytePixels = decodedImage.m_bImage;
                intPixels = null;
                break;
            // Any other colour type leaves colorModel null, so addConsumer sends no dimensions or
            // pixels, only the completion call.
            default:
                break;
        }
    }

    public synchronized void addConsumer(ImageConsumer ic)
    {
        consumer = ic;
        if (consumer != null)
        {
            if (colorModel != null)
            {
                consumer.setDimensions(width, height);
                consumer.setProperties(new Hashtable());
                // Offset 0 and scansize width mean the rows are packed: pixel (x, y) sits at index
                // y * width + x, so (3, 2) in a 10-wide image is index 23.
                if (intPixels == null)
                    consumer.setPixels(0, 0, width, height, colorModel, bytePixels, 0, width);
                else
                    consumer.setPixels(0, 0, width, height, colorModel, intPixels, 0, width);
            }
            // Sent whether or not pixels were delivered, so every non-null consumer receives a
            // completion call.
            consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
        }
    }

    public synchronized boolean isConsumer(ImageConsumer ic)
    {
        return ic == consumer;
    }

    public synchronized void removeConsumer(ImageConsumer ic)
    {
        // Only the consumer currently held is cleared; passing any other consumer changes nothing.
        if (consumer == ic)
        {
            consumer = null;
        }
    }

    public void startProduction(ImageConsumer ic)
    {
        // Production is synchronous: the whole image is delivered inside this call.
        addConsumer(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic)
    {
    }
}
