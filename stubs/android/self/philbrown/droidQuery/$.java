// Stand-in for droidQuery's $ (self.philbrown.droidQuery): $.ajax over HttpURLConnection, $.ajaxError
// and $.with(context).toast.
package self.philbrown.droidQuery;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs HTTP requests in the background and shows toasts.
 */
public class $ {

    /** Called after the request's own error function whenever a request fails. */
    private static Function globalError;

    private final Context context;

    private $(Context context) {
        this.context = context;
    }

    /**
     * @param context The context to toast in.
     * @return A $ of the context.
     */
    public static $ with(Context context) {
        return new $(context);
    }

    /**
     * Sets the function called whenever a request fails.
     * @param error The function.
     */
    public static void ajaxError(Function error) {
        globalError = error;
    }

    /**
     * Shows a toast.
     * @param text The text.
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public void toast(CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Makes the request in the background, then calls success with the parsed answer, or the error
     * functions, on the main thread.
     * @param options The request.
     */
    public static void ajax(final AjaxOptions options) {
        new Thread(() -> {
            Object answer;
            try {
                answer = fetch(options);
            } catch (Exception e) {
                answer = null;
            }
            final Object result = answer;
            new Handler(Looper.getMainLooper()).post(() -> {
                $ droidQuery = with(options.context);
                if (result != null) {
                    options.success.invoke(droidQuery, result);
                    return;
                }
                if (options.error != null) options.error.invoke(droidQuery);
                if (globalError != null) globalError.invoke(droidQuery);
            });
        }).start();
    }

    /**
     * Requests the URL and parses the answer.
     * @return A JSONObject or a Bitmap, or null if the image does not decode.
     */
    private static Object fetch(AjaxOptions options) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(options.url).openConnection();
        try {
            connection.setRequestMethod(options.type);
            connection.setConnectTimeout(options.timeout);
            connection.setReadTimeout(options.timeout);
            if (options.headers != null) {
                if (options.headers.userAgent != null)
                    connection.setRequestProperty("User-Agent", options.headers.userAgent);
                if (options.headers.ifModifiedSince != null)
                    connection.setRequestProperty("If-Modified-Since", options.headers.ifModifiedSince);
            }
            int status = connection.getResponseCode();
            if (status >= 400) throw new IOException("HTTP " + status);
            byte[] body;
            try (InputStream in = connection.getInputStream()) {
                body = in.readAllBytes();
            }
            if ("image".equals(options.dataType)) return BitmapFactory.decodeByteArray(body, 0, body.length);
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
