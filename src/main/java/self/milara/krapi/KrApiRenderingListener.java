/*
 * Receives what KrApiRendering hands back to its screen, such as picked examples, close clicks,
 * finished HTML and the pod count.
 */
package self.milara.krapi;

public interface KrApiRenderingListener
{
    void onChoiceExample (String pod_name, String field, String pprint);
    void onChoiceExample (String pod_name, String field, String[] pprints);
    void closeSessionButton ();
    default void fullHtmlComplete (String html) {}
    default void onCountProgressBar (int count) {}
    default void removeBlurredClicked () {}
}
