/*
 * Blocks the calling thread until the toolkit has fully loaded an image, using this object as both
 * the wait monitor and the image observer.
 */
package com.selnotia;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

public class ImageLoader implements ImageObserver {
    private transient Image image = null;

    public synchronized Image finishIt(Image pImage) {
        image = pImage;
        if (image != null) {
            // If prepareImage returns true the image is already complete and there is no wait.
            if (!Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this)) {
                try {
                    // Woken by notify in imageUpdate; wait(0) has no timeout, and an interruption
                    // is swallowed, so the current field is returned.
                    wait(0);
                }
                catch (Throwable t) {}
            }
        }
        return image;
    }

    public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        if (((infoflags & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0) || image != img) {
            notify();
            return false;
        }

        if (((infoflags & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0)) {
            // On error or abort the field is cleared, so finishIt returns null.
            image = null;
            notify();
            return false;
        }

        return true;
    }
}
