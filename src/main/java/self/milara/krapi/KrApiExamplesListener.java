package self.milara.krapi;

import org.json.JSONArray;

/**
 * Listens for the examples of a KrApiExamples.
 */
public interface KrApiExamplesListener {
    
    /**
     * @param basePod The pod that the examples are for.
     * @param examples The examples as KrApi gives them.
     */
    void onComplete(String basePod, JSONArray examples);
}
