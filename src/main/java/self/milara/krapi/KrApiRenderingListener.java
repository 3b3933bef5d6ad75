package self.milara.krapi;

public interface KrApiRenderingListener
{
    void onChoiceExample (String pod_name, String field, String pprint);
    void onChoiceExample (String pod_name, String field, String[] pprints);
    void closeSessionButton ();
}
