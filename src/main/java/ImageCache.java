import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Helper class to use a global image cache to avoid reloading of images
 */
public final class ImageCache {

    private static Hashtable imageCache = new Hashtable();
    public static final Image placeholder = Image.createImage(10, 10);

    /**
     * Load a image with image cache
     * 
     * @param name image path
     */
    public static Image loadImage(String name) {
        // The literal string "null" is treated like a null name and yields null.
        if(name == null ||  name.equals("null")) {
            return null;
        }
        Object cimg;
        // A failed load caches the shared placeholder under the name, so a missing image is not
        // retried.
        if((cimg = imageCache.get(name)) == null) {
            cimg = createImageUncached(name);
            imageCache.put(name, cimg);
        }
        return (Image) cimg;
    }

    /**
     * Load image without using image caching, placeholder on failure
     */
    private static Image createImageUncached(String name) {
        Image img;
        try {
            // Loading errors are caught here so cache callers never see an exception, only the
            // 10x10 placeholder.
            img = Image.createImage(name);
        }
        catch (Exception e) {
            Application.reportMessage(3000, name + "");
            img = placeholder;
        }
        return img;
    }
}
