package self.milara.krapi;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.AjaxOptions;
import self.philbrown.droidQuery.Function;
import self.philbrown.droidQuery.Headers;

/**
 * Gets the input examples of a base pod from KrApi.
 */
public class KrApiExamples {
    
    private Activity act;
    private String basePod;
    
    private static int timeout;
    private static String base_url;
    private static String version;
    private static String ua;
    private static String err_try_again;
    
    /** The object that listens for the examples. */
    private KrApiExamplesListener examplesListener;
    
    /**
     * @param act The Activity that asks for examples.
     * @param basePod The base pod whose examples are asked for.
     */
    public KrApiExamples(final Activity act, final String basePod) {
        
        this.act     = act;
        this.basePod = basePod;
        
        base_url  = act.getString(R.string.krapi_base_url);
        version   = act.getString(R.string.krapi_version);
        ua        = act.getString(R.string.krapi_user_agent).replace("{}", Locale.getDefault().getLanguage());
        timeout   = act.getResources().getInteger(R.integer.krapi_conn_timeout);
        
        err_try_again = act.getString(R.string.err_try_again);
    }
    
    /**
     * Asks KrApi for the examples of the current base pod.
     */
    public void run() {
        
        final String pod = basePod;
        final Function ajaxSuccess = new Function() {
            
            @Override
            public void invoke($ droidQuery, Object... params) {
                JSONObject data = (JSONObject) params[0];
                try {
                    _invoke(data);
                }
                catch (KrApiException e) {
                    droidQuery.toast(e.getMessage(), Toast.LENGTH_SHORT);
                }
            }
            
            private void _invoke(JSONObject data) throws KrApiException {
                JSONArray examples;
                try {
                    examples = data.getJSONArray("result");
                }
                catch (JSONException e) {
                    throw new KrApiException(err_try_again);
                }
                examplesListener.onComplete(pod, examples);
            }
        };
        
        Headers ajaxHeaders = new Headers()
            .user_agent(ua)
            .if_modified_since(null);
        
        AjaxOptions ajaxOptions = new AjaxOptions()
            .url(getUrl(pod))
            .headers(ajaxHeaders)
            .timeout(timeout * 1000)
            .context(act)
            .type("GET")
            .dataType("json")
            .success(ajaxSuccess)
            .ifModified(false);
        
        $.ajax(ajaxOptions);
    }
    
    /**
     * Gets the examples url with its query parameter.
     * @param pod The base pod.
     * @return The built url with query parameters.
     */
    private String getUrl(String pod) {
        
        Uri.Builder builder = new Uri.Builder();
        
        builder
            .scheme("http")
            .encodedAuthority(base_url)
            .appendPath(version)
            .appendPath("get")
            .appendPath("examples")
            .appendPath("") // Place a slash at the end.
            .appendQueryParameter("pod", pod)
        ;
        
        return builder.build().toString();
    }
    
    /**
     * Sets the base pod whose examples run() asks for.
     * @param basePod The base pod, e.g. "limit.function".
     */
    public void setBasePod(final String basePod) {
        this.basePod = basePod;
    }
    
    /**
     * Sets the examples listener.
     * @param listen The KrApiExamplesListener.
     */
    public void setExamplesListener(final KrApiExamplesListener listen) {
        this.examplesListener = listen;
    }
}
