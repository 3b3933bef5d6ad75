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
 * The choicer gets the dataset name that most matches the given formatted input.
 */
public class KrApiChoicer {
    
    private JSONArray choices;
    private Activity act;
    
    private static int timeout;
    private static String base_url;
    private static String version;
    private static String ua;
    
    public KrApiInput input;
    private static String err_try_again;
    
    /** The object that listens for choicer completion. */
    private KrApiChoicerListener choiceListener;
    
    
    /**
     * @param act The Activity that asks for the choicer.
     * @param input The KrApiInput that will be completed if possible (userinput was unspecific).
     */
    public KrApiChoicer(final Activity act, final KrApiInput input) {
        
        this.act  = act;
        this.input = input;
        
        base_url  = act.getString(R.string.krapi_base_url);
        version   = act.getString(R.string.krapi_version);
        ua        = act.getString(R.string.krapi_user_agent).replace("{}", Locale.getDefault().getLanguage());
        timeout   = act.getResources().getInteger(R.integer.krapi_conn_timeout);
        
        err_try_again = act.getString(R.string.err_try_again);
    }
    
    /**
     * Runs the choicer.
     */
    public void run() {
        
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
                try {
                    choices = data.getJSONArray("result");
                }
                catch (JSONException e) {
                    throw new KrApiException(err_try_again);
                }
                input.withChoicer = false;
                choiceListener.onComplete();
            }
        };
        
        Headers ajaxHeaders = new Headers()
            .user_agent(ua)
            .if_modified_since(null);
        
        String url = getUrl();
        AjaxOptions ajaxOptions = new AjaxOptions()
            .url(url)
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
     * Gets the (Dataset) choicer url with all its query parameters.
     * @return The built url with query parameters.
     */
    private String getUrl() {
        
        Uri.Builder builder = new Uri.Builder();
        
        builder
            .scheme("http")
            .encodedAuthority(base_url)
            .appendPath(version)
            .appendPath("get")
            .appendPath("choicer")
            .appendPath("") // Place a slash at the end.
            .appendQueryParameter("input_id", input.getInputId())
        ;
        
        return builder.build().toString();
    }
    
    /**
     * @return The JSONArray dataset choices.
     */
    public JSONArray getChoices() {
        return choices;
    }
    
    /**
     * Sets the choice listener.
     * @param listen The KrApiChoicerListener.
     */
    public void setChoiceListener(final KrApiChoicerListener listen) {
        this.choiceListener = listen;
    }
}
