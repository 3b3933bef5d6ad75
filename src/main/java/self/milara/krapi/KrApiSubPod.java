/*
 * Holds one sub-result read from a JSON object: text, markup and an image URL, plus a flag for
 * rendering as HTML. fillFromRemoteData copies each key on its own, and the with* methods report
 * which fields arrived by checking for null.
 */
package self.milara.krapi;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class KrApiSubPod {

	private String pretty = null;
	private String pprint = null;
	private String html = null;
	private String imgUrl = null;

	/**
	 * Set from "is_html"; stays false when that key is absent.
	 */
	private boolean renderHtml = false;

	public String getPretty() {
		return pretty;
	}

	public String getPPrint() {
		return pprint;
	}

	public void setPretty(String pretty) {
		this.pretty = pretty;
	}

	public void setPPrint(String pprint) {
		this.pprint = pprint;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Each key sits in its own try block, so a missing or unconvertible key leaves only that field
	 * at its earlier value while the others still load. The HTML comes from the "android" key, not
	 * "html".
	 */
	public void fillFromRemoteData(JSONObject subPodData) {
		try {
			setPretty(subPodData.getString("pretty"));
			Log.d("KrApiSubPod", "Pretty is set");
		} catch (JSONException jsone) { }
		try {
			setPPrint(subPodData.getString("pprint"));
		} catch (JSONException jsone) { }
		try {
			setHtml(subPodData.getString("android"));
		} catch (JSONException jsone) { }
		try {
			setRenderHtml(subPodData.getBoolean("is_html"));
		} catch (JSONException jsone) { }
		try {
			setImgUrl(subPodData.getString("img"));
		} catch (JSONException jsone) { }
	}

	public boolean withPretty() {
		return (pretty != null);
	}

	public boolean withPPrint() {
		return (pprint != null);
	}

	public boolean withHtml() {
		return (html != null);
	}

	public boolean withRenderHtml() {
		return renderHtml;
	}

	public String getHtml() {
		return html;
	}

	public void setRenderHtml(boolean renderHtml) {
		this.renderHtml = renderHtml;
	}

	public boolean withImg() {
		return (imgUrl != null);
	}

	public void setImgUrl(String img) {
		imgUrl = img;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
