package self.milara.krapi;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.AjaxOptions;
import self.philbrown.droidQuery.Function;
import self.philbrown.droidQuery.Headers;

/**
 * The krAPI input class.
 * This makes the life easier on user input.
 */
public class KrApiInput {
    
    public Boolean withChoicer;
    
    private static String base_url;
    private static String share_scheme;
    private static String share_host;
    private static String share_path;
    private static String version;
    private static String lang;
    private static String format;
    private static String graph_format;
    private static String ua;
    private static Boolean choicer;
    private static Boolean use_unicode;
    private static int timeout;
    
    private static String err_invalid_input;
    private static String err_try_again;
    
    private static String info_starting;
    
    private static double imgWidth;
    
    private String base_pod;
    private JSONObject input_data;
    private String inputId;
    
    private Activity act;
    private KrApiConf conf;
    private KrApiRendering rendering;
    private KrApiChecker checker;
    
    // The listener that waits for the input ID.
    private KrApiInputListener inputListener;
    
    /**
     * KrApiInput constructor to init this class.
     *
     * @param context The context (Activity) calling this constructor.
     * @param krApiConf The krAPI configuration to be loaded. We'll need the base Pod.
     */
    public KrApiInput(Activity context, KrApiConf krApiConf)  {
        
        base_url = context.getString(R.string.krapi_base_url);
        version = context.getString(R.string.krapi_version);
        lang = context.getString(R.string.krapi_lang);
        format = context.getString(R.string.krapi_format);
        graph_format = context.getString(R.string.krapi_graph_format);
        ua = context.getString(R.string.krapi_user_agent).replace("{}", Locale.getDefault().getLanguage());
        base_pod = krApiConf.getBasePod();
        choicer = krApiConf.withChoicer();
        use_unicode = context.getResources().getBoolean(R.bool.krapi_use_unicode);
        timeout = context.getResources().getInteger(R.integer.krapi_conn_timeout);
        
        share_scheme = context.getString(R.string.share_scheme);
        share_host = context.getString(R.string.share_host);
        share_path = context.getString(R.string.share_path);
        
        // The activity where this object is used in:
        act = context;
        conf = krApiConf;
        
        /*
        this variable is true if a choice is allowed.
        KrApiInput starts with a default value, regardless of what is
        in the conf.
        */
        withChoicer = true;
        
        input_data = null; // That variable will be filled in addIfPossible().
        
        // KrApi Errors:
        err_invalid_input = context.getString(R.string.err_invalid_input);
        err_try_again = context.getString(R.string.err_try_again);
        
        // KrApi Info Messages:
        info_starting = context.getString(R.string.info_starting);
        
        // The image width:
        imgWidth = context.getResources().getInteger(R.integer.krapi_img_width);
        
    }
    
    /**
     * Requests a new KrApi ID from KrApi for the given input.
     * @param inputData The identifier value pairs of the user [#Dataset, Diff].
     * @param inputDataList A list input, used when inputData is null.
     */
    public void addIfPossible(JSONObject inputData, JSONArray inputDataList) {
        boolean success;
        try {
            add(inputData, inputDataList);
            success = true;
        } catch (KrApiException e) {
            success = false;
            $.with(act).toast(e.getMessage(), Toast.LENGTH_SHORT);
        }
        
        if (success) {
            input_data = inputData;
            $.with(act).toast(info_starting, Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * Sends the KrApi input to KrApi in inputData. If inputData is invalid,
     * an exception is thrown. Only call this method when the user has completed the input.
     * @param inputData The identifier value pairs of the user [#Dataset, Diff].
     * @param inputDataList A list input, used when inputData is null.
     * @throws KrApiException Whenever the add url can't be built from the input.
     */
    private void add(JSONObject inputData, JSONArray inputDataList) throws KrApiException {
        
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
                String remoteStatus;
                try {
                    remoteStatus = data.getString("status");
                }
                catch (JSONException e) {
                    throw new KrApiException(err_try_again);
                }
                boolean isError = remoteStatus.equals("error");
                boolean isOk = remoteStatus.equals("ok");
                boolean isChoicer = remoteStatus.equals("choicer");
                if (isError) {
                    String errMsg;
                    try { errMsg = data.getString("error");}
                        catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                    throw new KrApiException(errMsg);
                }
                
                if (isOk) {
                    try {
                        inputId = data.getJSONObject("result").getString("input_id");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                }
                else {
                    if (isChoicer) {
                        try {
                            inputId = data.getJSONObject("result").getString("input_id");
                        } catch (JSONException e) {
                            throw new KrApiException(err_try_again);
                        }

                    } else {
                        // This should be impossible:
                        throw new KrApiException(err_try_again);
                    }
                }

                if (isOk) {
                    if (rendering != null && checker != null) runSession();
                    inputListener.onAddOk();
                } else {
                    if (isChoicer)
                        inputListener.onChoicer();
                }
                
                if (!withChoicer) {
                    withChoicer = true;
                }
            }
        };
        
        String url;
        try {
            url = getAddUrl(inputData, inputDataList);
        } catch (JSONException e) {
            throw new KrApiException(err_invalid_input);
        }
        
        Headers ajaxHeaders = new Headers()
            .user_agent(ua)
            .if_modified_since(null);
        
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
     * Gets the (Dataset) add url with all its query parameters.
     * @param inputData The identifier value pairs of the user [#Dataset, Diff].
     * @param inputDataList A list input, used when inputData is null.
     * @return The built url with query parameters.
     * @throws JSONException In case the given parameters are wrong in terms of JSON.
     */
    private String getAddUrl(JSONObject inputData, JSONArray inputDataList) throws JSONException {
        
        String inputDataString = null;
        if (inputData != null)
            inputDataString = inputData.toString();
        else if (inputDataList != null)
            inputDataString = inputDataList.toString();
        
        boolean withRemoteChoicer = withChoicer && choicer;
        
        String confDataString = new JSONObject()
            .put("lang", lang)
            .put("format", format)
            .put("graph_format", graph_format)
            .put("img_width", imgWidth)
            .put("choicer", withRemoteChoicer)
            .put("use_unicode", use_unicode)
            .toString();
        
        
        Uri.Builder builder = new Uri.Builder();
        builder
            .scheme("http")
            .encodedAuthority(base_url)
            .appendPath(version)
            .appendPath("add")
            .appendPath("input")
            .appendPath("") // Extra slash.
            .appendQueryParameter("pod", base_pod)
            .appendQueryParameter("input", inputDataString)
            .appendQueryParameter("conf", confDataString)
        ;
        
        return builder.build().toString();
    }
    
    /**
     * Gets the Http-URI, which is bookmarkable and can be shared.
     * @return An Http-URI containing the Input data in its fragment, or null if there is no input yet.
     */
    public Uri getShareUri() {
        
        if (input_data == null) {
            return null;    
        }
        
        Uri.Builder queryBuilder = new Uri.Builder();
        Iterator<?> keys = input_data.keys();
        while(keys.hasNext()){
            final String key = (String)keys.next();
            String val = null;
            try {
                val = input_data.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            queryBuilder = queryBuilder.appendQueryParameter(key, val);
        }
        
        // The query string without its leading "?"; null, so no fragment, for an empty input.
        final String queryString = queryBuilder.build().getEncodedQuery();
        
        Uri.Builder builder = new Uri.Builder();
        builder
            .scheme(share_scheme)
            .encodedAuthority(share_host)
            .appendPath(share_path)
            .encodedFragment(queryString);
        
        return builder.build();
    }
    
    /**
     * @return The KrApi Input ID.
     */
    public String getInputId() {
        return this.inputId;
    }
    
    /**
     * Runs the session of the added input through the rendering and the checker set on this input.
     */
    private void runSession() {
        KrApiSession session = new KrApiSession(act, this, conf);
        session.clearPods();
        session.createAll();
        rendering.createSession();
        rendering.setCountOnProgressBar();
        checker.runChecker(act, session);
    }
    
    /**
     * Sets the rendering that an "ok" answer runs its session with.
     * @param rendering The KrApiRendering.
     */
    public void setRendering(final KrApiRendering rendering) {
        this.rendering = rendering;
    }
    
    /**
     * Sets the checker that an "ok" answer runs its session with.
     * @param checker The KrApiChecker.
     */
    public void setChecker(final KrApiChecker checker) {
        this.checker = checker;
    }
    
    /**
     * Sets the input listener.
     * @param listen The KrApiInputListener.
     */
    public void setInputListener(final KrApiInputListener listen) {
        this.inputListener = listen;
    }
}
