package self.milara.krapi;

import android.graphics.Bitmap;

/**
 * Listens for the image of a KrApiImageLoader.
 */
public interface KrApiImageLoaderListener {
    
    /**
     * @param imgBitmap The loaded image.
     */
    void onComplete(Bitmap imgBitmap);
}
