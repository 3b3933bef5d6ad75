/*
 * Runs when examples for a pod finish loading: it passes the pod name and the JSON array to the
 * activity's rendering, then hides the rendering's progress bar.
 */
package org.milara.diffequals;

import org.json.JSONArray;

import self.milara.krapi.KrApiExamplesListener;

/**
 * KrApiExamplesListener of the activity
 */
class MainActivityExamplesListener implements KrApiExamplesListener {

    final MainActivity activity;

    MainActivityExamplesListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(String pod_name, JSONArray examples) {
        MainActivity.getKrApiRendering(activity).showExamples(pod_name, examples);
        MainActivity.getKrApiRendering(activity).hideProgressBar();
    }

}
