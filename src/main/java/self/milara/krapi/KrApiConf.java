package self.milara.krapi;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The configuration of a KrApi input rule. This class reads the rule's config XML file and is able
 * to set the current conf rule. And it may give some of the rule's conf parameter.
 */
public class KrApiConf {
    
    private String base_pod;
    private boolean choicer;
    private String[] avail_pods;
    private String[] fields;
    private String example_field;
    private String short_name;
    private Activity act;
    
    private static String BASE_POD_TAG = "base_pod";
    private static String CHOICER_TAG = "choicer";
    private static String AVAIL_PODS_TAG = "avail_pods";
    private static String FIELDS_TAG = "fields";
    private static String EXAMPLE_FIELD_TAG = "example_field";
    private static String SHORT_NAME_TAG = "short_name";
    
    /**
     * @param context The context (Activity) calling this constructor.
     */
    public KrApiConf(Activity context) {
        act = context;
        base_pod = context.getString(R.string.krapi_base_pod);
        choicer = context.getResources().getBoolean(R.bool.krapi_choicer);
        avail_pods = context.getResources().getStringArray(R.array.krapi_avail_pods);
        fields = act.getResources().getStringArray(R.array.krapi_fields);
        example_field = act.getString(R.string.example_field);
    }
    
    /**
     * This sets the default rule.
     */
    public void setDefaultRule() {
        setRule(act.getString(R.string.krapi_base_pod));
    }
    
    /**
     * Sets a specific rule.
     * @param ruleName the rule name, e.g. "Time.Diff". Has to be non-null.
     */
    public void setRule(String ruleName) {
        int confXmlId = act.getResources().getIdentifier("krapi_" +
            ruleName.replace(".","_"), "xml", act.getPackageName());
        XmlResourceParser xrp = act.getResources().getXml(confXmlId);
        int eventType = 0; try { eventType = xrp.getEventType(); }
            catch (XmlPullParserException e) {e.printStackTrace();}
        String tagName = null;
        
        /*
        Why tagName as an extra? Because each tag name is yielded in the first immediate pass, but
        the closing one (</base_pod>) isn't (yields null). So we take what we got and store it.
        */
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try { xrp.next();}
                catch (XmlPullParserException e) {
                    e.printStackTrace();
                    break;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            try {
                eventType = xrp.getEventType();
            }
                catch (XmlPullParserException e) {
                    e.printStackTrace();
                    break;
                }
            
            if (eventType == XmlPullParser.START_TAG) {
                tagName = xrp.getName();
            }
            
            // Let's fill all our conf information in one parser pass, it's less convenient here:
            String valueText = xrp.getText();
            if (valueText != null) {
                if (tagName.equals(BASE_POD_TAG)) this.base_pod = valueText;
                else if (tagName.equals(CHOICER_TAG)) {
                    this.choicer = Boolean.parseBoolean(valueText);}
                else if (tagName.equals(AVAIL_PODS_TAG)) this.avail_pods = valueText.split(",");
                else if (tagName.equals(FIELDS_TAG)) {
                    this.fields = valueText.split(",");
                }
                else if (tagName.equals(EXAMPLE_FIELD_TAG)) this.example_field = valueText;
                else if (tagName.equals(SHORT_NAME_TAG)) this.short_name = valueText;
            }
        }
        xrp.close();
    }
    
    /**
     * Gets the basic Pod call.
     * @return The base input Pod. Dataset.Diff for example.
     */
    public String getBasePod() {
        return this.base_pod;
    }
    
    /**
     * Indication of whether a KrApi Choice is allowed for this basic Pod.
     * @return true if so.
     */
    public boolean withChoicer() {
        return this.choicer;
    }
    
    /**
     * Gets a list of the pods that can be accepted by this rule.
     * @return a list of pod names, similar to base_pod with a dot notation.
     */
    public String[] getAvailPods() {
        return this.avail_pods;
    }
    
    /**
     * Gets the input fields of this rule.
     * @return a list of strings which represents the text of each input field.
     */
    public String[] getFields() {
        return this.fields;
    }
    
    /**
     * Gets a request that can be used as an example by user.
     * @return a string of an example input field text.
     */
    public String getExampleField() {
        return this.example_field;
    }
    
    /**
     * Gets the short name of the rule.
     * @return a string of the short rule name.
     */
    public String getShortName() {
        return this.short_name;
    }
}
