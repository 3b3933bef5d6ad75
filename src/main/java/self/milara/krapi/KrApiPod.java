package self.milara.krapi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pod of a KrApi session: one part of the answer, computed by KrApi under its own session ID.
 */
public class KrApiPod {
    
    public static final String STATUS_OK = "ok";
    public static final String STATUS_ERROR = "error";
    public static final String STATUS_PROGRESS = "progress";
    
    private String name;
    private String sessionId;
    private String status;
    private String title;
    private List<KrApiSubPod> subPods;
    
    // True while a check of this pod waits for its answer.
    private boolean processed;
    // True once the rendering has dealt with this pod.
    private boolean filled;
    
    /**
     * @param name The pod name, e.g. "limit.function".
     * @param sessionId The KrApi session ID of this pod.
     */
    public KrApiPod(String name, String sessionId) {
        this.name = name;
        this.sessionId = sessionId;
        status = STATUS_PROGRESS;
        subPods = new ArrayList<KrApiSubPod>();
    }
    
    /**
     * Fills the title and the subpods from the pod data of a session answer.
     * @param podData The pod data: {"title": T, "subpods": [SUB, ...]}.
     * @throws JSONException If the title or the subpods are missing.
     */
    public void fillFromRemoteData(JSONObject podData) throws JSONException {
        title = podData.getString("title");
        JSONArray subPodsData = podData.getJSONArray("subpods");
        for (int i = 0; i < subPodsData.length(); i++) {
            KrApiSubPod subPod = new KrApiSubPod();
            subPod.fillFromRemoteData(subPodsData.getJSONObject(i));
            subPods.add(subPod);
        }
    }
    
    /**
     * @return The pod name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * @return The KrApi session ID of this pod.
     */
    public String getSessionId() {
        return sessionId;
    }
    
    /**
     * @return The pod title, or null before the pod is filled.
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * @return The subpods, empty before the pod is filled.
     */
    public List<KrApiSubPod> getSubPods() {
        return subPods;
    }
    
    /**
     * @param processed true while a check of this pod is sent and not answered.
     */
    public void setProcessed(boolean processed) {
        this.processed = processed;
    }
    
    /**
     * @return true while a check of this pod is sent and not answered.
     */
    public boolean isProcessed() {
        return processed;
    }
    
    public void setStatusOK() {
        status = STATUS_OK;
    }
    
    public void setStatusError() {
        status = STATUS_ERROR;
    }
    
    /**
     * @return true once KrApi has answered this pod with ok or error.
     */
    public boolean withStatus() {
        return !status.equals(STATUS_PROGRESS);
    }
    
    /**
     * @return true if KrApi has answered this pod with ok.
     */
    public boolean isSuccess() {
        return status.equals(STATUS_OK);
    }
    
    /**
     * @return true once the rendering has dealt with this pod.
     */
    public boolean isFilled() {
        return filled;
    }
    
    public void setFilled() {
        filled = true;
    }
}
