/*
 * Asks the remote service, over HTTP GET with JSON replies, for one remote session per configured
 * pod, then checks each pod's status. createAll sends one create request per pod name, and each
 * reply that carries a session id adds a KrApiPod. Each isComplete call starts a status check for
 * every pod that has neither a status nor a check in flight. It returns true only when every
 * listed pod has a status and every create request has answered. The connection settings and the
 * input are static and rewritten by every constructor, so URLs and KrApiRendering read the newest
 * session's input.
 */
package self.milara.krapi;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.AjaxOptions;
import self.philbrown.droidQuery.Function;
import self.philbrown.droidQuery.Headers;

public class KrApiSession
{
    private static String base_url;
    private static String version;
    private static String ua;
    /**
     * Connection timeout read from resources; it is multiplied by 1000 when passed to each
     * request, so 30 becomes 30000.
     */
    private static int timeout;
    private static String err_try_again;
    private static String info_in_progress;

    private String[] avail_pods;
    private Context act;
    /**
     * Counts create requests that have answered, by success or by error. isLoaded turns true when
     * this count reaches the number of configured pods.
     */
    private int podsCount;
    private boolean isLoaded;

    /**
     * KrApiRendering reads the input id and the share URI from this field.
     */
    public static KrApiInput input;

    /**
     * Only pods whose create reply held a session id are added.
     */
    private List<KrApiPod> pods;

    public KrApiSession (Context context, KrApiInput input, KrApiConf conf)
    {
        avail_pods = conf.getAvailPods();
        base_url = context.getString(R.string.krapi_base_url);
        version = context.getString(R.string.krapi_version);
        // A {} placeholder in the user-agent resource becomes the default locale's language code,
        // such as en.
        ua = context.getString(R.string.krapi_user_agent).replace("{}", Locale.getDefault().getLanguage());
        timeout = context.getResources().getInteger(R.integer.krapi_conn_timeout);
        pods = new ArrayList<KrApiPod>();
        act = context;
        KrApiSession.input = input;
        isLoaded = false;
        err_try_again = context.getString(R.string.err_try_again);
        info_in_progress = context.getString(R.string.info_in_progress);
    }

    /**
     * A session of the default rule's pods.
     */
    public KrApiSession (Activity act, KrApiInput input)
    {
        this(act, input, new KrApiConf(act));
    }

    /**
     * The requests run independently, so pods are added in reply order rather than in conf order.
     */
    public void createAll ()
    {
        for (String podName: avail_pods) {
            String url = getCreateSessionUrl(podName);
            create(podName, url);
        }
    }

    private void create (final String podName, String url)
    {
        Function ajaxSuccess = new Function() {
            public void invoke($ droidQuery, Object... params) {
                JSONObject data = (JSONObject)params[0];
                try {
                    _invoke(data);
                } catch (KrApiException e) {
                    droidQuery.toast(e.getMessage(), Toast.LENGTH_SHORT);
                }
                // Counted even when the reply lacked a session id and a toast was shown, so one
                // bad reply does not hold isLoaded back.
                podsCount++;
                if (podsCount == avail_pods.length) isLoaded = true;
            }
            private void _invoke (JSONObject data) throws KrApiException
            {
                String sessionId;
                try {
                    sessionId = data.getJSONObject("result").getString("session_id");
                } catch (JSONException e) {
                    throw new KrApiException(err_try_again);
                }
                if (sessionId != null) {
                    KrApiPod pod = new KrApiPod(podName, sessionId);
                    appendPod(pod);
                }
            }
        };
        // a pod whose session could not be created counts as created, so that the session loads
        Function ajaxError = new Function() {
            @Override
            public void invoke($ droidQuery, Object... params) {
                podsCount++;
                if (podsCount == avail_pods.length) isLoaded = true;
            }
        };
        Headers ajaxHeaders = new Headers().
            user_agent(ua).
            if_modified_since(null);
        AjaxOptions ajaxOptions = new AjaxOptions().
            url(url).
            headers(ajaxHeaders).
            timeout(timeout*1000).
            context(act).
            type("GET").
            dataType("json").
            error(ajaxError).
            success(ajaxSuccess).
            ifModified(false);
        $.ajax(ajaxOptions);
    }

    /**
     * Uses the http scheme with the base_url resource as the encoded authority, then the path
     * version/create/session/. The empty segment adds the trailing slash, and the pod and input_id
     * query values come from the static input.
     */
    private String getCreateSessionUrl (String podName)
    {
        Uri.Builder builder = new Uri.Builder()
            .scheme("http")
            .encodedAuthority(base_url)
            .appendPath(version)
            .appendPath("create")
            .appendPath("session")
            .appendPath("")
            .appendQueryParameter("pod", podName)
            .appendQueryParameter("input_id", KrApiSession.input.getInputId());
        return builder.build().toString();
    }

    public void appendPod (KrApiPod pod)
    {
        pods.add(pod);
    }

    /**
     * Replaces the list rather than emptying it, so a list obtained earlier from getPods keeps its
     * pods.
     */
    public void clearPods ()
    {
        pods = new ArrayList<KrApiPod>();
    }

    /**
     * Returns the live list, so changes made through it reach the session.
     */
    public List<KrApiPod> getPods ()
    {
        return this.pods;
    }

    /**
     * Asks for one pod's status. The processed flag is set before sending and cleared on any
     * reply, so isComplete does not send a second check for the pod in the meantime. An ok reply
     * fills the pod from result[pod name]. An error reply toasts the server message. An
     * in-progress reply leaves the pod without a status, so the next isComplete checks it again. A
     * failed request marks the pod as an error.
     */
    public void checkPod (final KrApiPod pod)
    {
        pod.setProcessed(true);
        String session_id = pod.getSessionId();
        String url = getCheckSessionUrl(session_id);

        Function ajaxSuccess = new Function() {
            public void invoke($ droidQuery, Object... params) {
                pod.setProcessed(false);
                JSONObject data = (JSONObject)params[0];
                try {
                    _invoke(data);
                } catch (KrApiException e) {
                    droidQuery.toast(e.getMessage(), Toast.LENGTH_SHORT);
                }
            }
            private void _invoke (JSONObject data) throws KrApiException
            {
                String podStatus;
                try {
                    podStatus = data.getString("status");
                } catch (JSONException e) {
                    throw new KrApiException(err_try_again);
                }
                Log.d("KrApiSession", "Remote Pod status: " + podStatus);
                if (podStatus.equals(KrApiPod.STATUS_OK)) {
                    // Status ok is set before the data is read, so a pod whose data fails to parse
                    // still counts as having a status.
                    pod.setStatusOK();
                    JSONObject podData;
                    try {
                        podData = data.getJSONObject("result").getJSONObject(pod.getName());
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                    try {
                        pod.fillFromRemoteData(podData);
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                } else if (podStatus.equals(KrApiPod.STATUS_ERROR)) {
                    pod.setStatusError();
                    String errMsg;
                    try {
                        errMsg = data.getString("error");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                    throw new KrApiException(errMsg);
                } else if (podStatus.equals(KrApiPod.STATUS_PROGRESS)) {
                    // in progress
                } else {
                    // Any other status leaves the pod without a status and is shown in a toast.
                    throw new KrApiException("Unknown status: " + podStatus);
                }
            }
        };

        Function ajaxError = new Function() {
            @Override
            public void invoke($ droidQuery, Object... params) {
                pod.setStatusError();
                pod.setProcessed(false);
                droidQuery.toast(err_try_again, Toast.LENGTH_SHORT);
            }
        };

        Headers ajaxHeaders = new Headers().
            user_agent(ua).
            if_modified_since(null);

        AjaxOptions ajaxOptions = new AjaxOptions().
            url(url).
            context(act).
            timeout(timeout*1000).
            headers(ajaxHeaders).
            type("GET").
            dataType("json").
            error(ajaxError).
            success(ajaxSuccess).
            ifModified(false);
        $.ajax(ajaxOptions);
    }

    /**
     * Builds the path version/session/<session id>/ on the same http base, with no query.
     */
    private String getCheckSessionUrl (String sessionId)
    {
        Uri.Builder builder = new Uri.Builder()
            .scheme("http")
            .encodedAuthority(base_url)
            .appendPath(version)
            .appendPath("session")
            .appendPath(sessionId)
            .appendPath("");
        return builder.build().toString();
    }

    /**
     * True as soon as one pod has succeeded; an empty list gives false.
     */
    public Boolean isSuccess ()
    {
        Boolean res = false;
        for (KrApiPod pod: this.getPods()) {
            if (pod.isSuccess()) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Not a pure query, because it starts checkPod for each pod still waiting. Example: with pod A
     * having a status and pod B having none and not processed, B gets a check and the result is
     * false. A later call returns true once B has a status and every create request has answered.
     * With no configured pods no callback runs, so isLoaded stays false and this always returns
     * false.
     */
    public boolean isComplete ()
    {
        boolean ret = true;
        for (KrApiPod pod: getPods()) {
            if (!pod.withStatus() && !pod.isProcessed()) {
                checkPod(pod);
                ret = false;
            }
            if (!pod.withStatus()) {
                ret = false;
            }
            Log.d("KrApiSession", "Pod '"+ pod.getName() + "' with status: " + Boolean.toString(pod.withStatus()));
            Log.d("KrApiSession", "Pod '"+ pod.getName() + "' is success: " + Boolean.toString(pod.isSuccess()));
            Log.d("KrApiSession", "Pod '"+ pod.getName() + "' is processed: " + Boolean.toString(pod.isProcessed()));
        }
        if (!isLoaded) {
            ret = false;
        }
        return ret;
    }

    /**
     * Counts pods with a status, whether ok or error. A pod whose create request failed is never
     * listed, so the count then stays below the configured total that fillSession compares it
     * with.
     */
    public int getCompletePodNums ()
    {
        int podNums = 0;
        for (KrApiPod pod: getPods()) {
            if (pod.withStatus()) {
                podNums++;
            }
        }
        return podNums;
    }

}
