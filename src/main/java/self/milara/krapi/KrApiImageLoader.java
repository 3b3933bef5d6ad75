package self.milara.krapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.AjaxOptions;
import self.philbrown.droidQuery.Function;

/**
 * Loads an image from KrApi.
 */
public class KrApiImageLoader {
    
    private String imgUrl;
    private static String base_url;
    private static String version;
    
    private KrApiImageLoaderListener imgLoaderListener;
    
    /**
     * Constructs an image loader object.
     * @param context The context that calls this constructor, for example an Activity.
     * @param img The path and the name of the image, relative to the base KrApi images URL.
     */
    public KrApiImageLoader(Context context, String img) {
        
        imgUrl    = img;
        base_url  = context.getString(R.string.krapi_base_url);
        version   = context.getString(R.string.krapi_version);
        
    }
    
    /**
     * Loads the image from KrApi and passes it to the image loader listener.
     */
    public void run() {
        
        final Function ajaxSuccess = new Function() {
            
            @Override
            public void invoke($ droidQuery, Object... params) {
                Bitmap imgBitmap = (Bitmap) params[0];
                imgLoaderListener.onComplete(imgBitmap);
            }
        };
        
        AjaxOptions ajaxOptions = new AjaxOptions()
            .url(getFullImgUrl())
            .type("GET")
            .dataType("image")
            .success(ajaxSuccess)
            .ifModified(false);
        
        $.ajax(ajaxOptions);
    }
    
    /**
     * Sets the image loader listener.
     * @param listen The KrApiImageLoaderListener.
     */
    public void setImageLoaderListener(final KrApiImageLoaderListener listen) {
        this.imgLoaderListener = listen;
    }
    
    /**
     * Return the full URL of the input image.
     * @return URL of the input image, like http://krapi.example/v1/krcore-images/test.png
     */
    private String getFullImgUrl() {
        Uri.Builder builder = new Uri.Builder();
        builder
            .scheme("http")
            .encodedAuthority(base_url)
            .appendPath(version)
            .appendPath("krcore-images")
            .appendPath(""); // Extra slash.
        return builder.build().toString() + imgUrl;
    }
}
