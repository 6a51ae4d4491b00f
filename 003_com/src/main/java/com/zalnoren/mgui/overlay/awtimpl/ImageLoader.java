/*
 * Loads an AWT image into an ImageAWT and blocks the caller until AWT reports the image finished
 * or failed, or a timeout passes. loadImage asks for the width with this loader as observer. If
 * either size is still -1, it waits on lock for up to timeout milliseconds, 30000 unless the
 * mgui.awt.image.timeout property sets it. imageUpdate sets lockNotified, wakes the waiter and
 * forwards the status to the ImageAWT.
 */
package com.zalnoren.mgui.overlay.awtimpl;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.URL;

public class ImageLoader implements ImageObserver {

  Image image;
  int imageWidth = -1;
  int imageHeight = -1;
  /**
   * lockNotified is checked under the lock before waiting, so a notification that arrives before
   * the wait is not lost.
   */
  volatile boolean lockNotified = false;
  Object lock = new Object();
  URL url;
  ImageAWT mguiImage;
  static long timeout = Long.parseLong(System.getProperty("mgui.awt.image.timeout", "30000"));

  public ImageLoader(Image img){
    image = img;
    loadImage(img);
  }

  public ImageLoader(Image img, URL url){
    image = img;
    this.url = url;
    loadImage(img);
  }

  public ImageLoader(){

  }

  protected void loadImage(Image img){
    loadImage(img, timeout);
  }

  protected void loadImage(Image img, long time){
    if (img != null){
      // An ImageAWT that already exists is kept, so a later loadImage call reuses the same
      // wrapper.
      mguiImage = mguiImage == null ? new ImageAWT(img, img.getSource()) : mguiImage;

      try {
        imageWidth = img.getWidth(this);
        imageHeight = img.getHeight(null);
      } catch (Throwable t) {
        mguiImage.addAWTStatus(ImageObserver.ERROR);
        return;
      }
      if (imageWidth == -1 || imageHeight == -1){
        synchronized(lock){
          if (!lockNotified){
            try {
              lock.wait(time);
            } catch (Throwable t){

            }
          }
        }
      }
    }
  }

  public ImageAWT getImage(){
    return mguiImage;
  }

  public void setImage(Image img){
    image = img;
  }

  public boolean imageUpdate(Image img, int infoFlags, int x, int y, int width,
      int height) {
    boolean error = (infoFlags & java.awt.image.ImageObserver.ERROR) != 0 ||
                    (infoFlags & java.awt.image.ImageObserver.ABORT) != 0;
    boolean finish = (infoFlags & java.awt.image.ImageObserver.ALLBITS) != 0 ||
                     (infoFlags & java.awt.image.ImageObserver.FRAMEBITS) != 0;


      if (finish || error) {
        imageWidth  = img.getWidth(null);
        imageHeight = img.getHeight(null);
        // On error the stored sizes go back to -1 even if AWT reported some.
        if (error){
          imageWidth = imageHeight = - 1;
        }
        synchronized(lock){
          lockNotified = true;
          lock.notifyAll();
        }
      }

      if (error) {
        mguiImage.addAWTStatus(1);
      }
      if (finish) {
        mguiImage.addAWTStatus(3);
      }

    // Further updates are wanted only until loading finishes.
    return !finish;
  }

}
