// Stand-in for droidQuery's AjaxOptions (self.philbrown.droidQuery): the settings of one $.ajax request.
package self.philbrown.droidQuery;

import android.content.Context;

/**
 * The settings of one $.ajax request, set fluently.
 */
public class AjaxOptions {

    String url;
    Headers headers;
    int timeout;
    Context context;
    String type;
    String dataType;
    Function success;
    Function error;

    /**
     * @param url The URL to request.
     * @return this
     */
    public AjaxOptions url(String url) {
        this.url = url;
        return this;
    }

    /**
     * @param headers The request headers.
     * @return this
     */
    public AjaxOptions headers(Headers headers) {
        this.headers = headers;
        return this;
    }

    /**
     * @param timeout The connect and read timeout in milliseconds, 0 for none.
     * @return this
     */
    public AjaxOptions timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * @param context The context whose $ the callbacks receive.
     * @return this
     */
    public AjaxOptions context(Context context) {
        this.context = context;
        return this;
    }

    /**
     * @param type The HTTP method, for example "GET".
     * @return this
     */
    public AjaxOptions type(String type) {
        this.type = type;
        return this;
    }

    /**
     * @param dataType "json" for a JSONObject answer, "image" for a Bitmap answer.
     * @return this
     */
    public AjaxOptions dataType(String dataType) {
        this.dataType = dataType;
        return this;
    }

    /**
     * @param success Called with the parsed answer.
     * @return this
     */
    public AjaxOptions success(Function success) {
        this.success = success;
        return this;
    }

    /**
     * @param error Called when the request fails.
     * @return this
     */
    public AjaxOptions error(Function error) {
        this.error = error;
        return this;
    }

    /**
     * The stand-in takes every answer as new; the app passes false only.
     * @param ifModified Whether only changed answers count.
     * @return this
     */
    public AjaxOptions ifModified(boolean ifModified) {
        return this;
    }
}
