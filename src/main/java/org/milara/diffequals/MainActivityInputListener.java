/*
 * Handles KrApiInput events for MainActivity. onAddOk builds a fresh session from the activity's
 * input, prepares the rendering and starts a KrApiChecker whose callbacks go to a
 * MainActivityCheckerListener. onChoicer runs a KrApiChoicer that reports to a
 * MainActivityChoicerListener. The fields are shared with the checker listener, which reads the
 * progress bar, the related-links grid and the error text through this owner.
 */
package org.milara.diffequals;

import android.widget.GridLayout;
import android.widget.ProgressBar;

import self.milara.krapi.KrApiChecker;
import self.milara.krapi.KrApiChoicer;
import self.milara.krapi.KrApiInputListener;
import self.milara.krapi.KrApiSession;

/**
 * KrApiInputListener of the activity
 */
class MainActivityInputListener implements KrApiInputListener {

    final MainActivity activity;
    final ProgressBar progressbar;
    final GridLayout relatedLinksLayout;
    final String serverError;

    MainActivityInputListener(MainActivity activity,
                              ProgressBar progressbar,
                              GridLayout relatedLinksLayout,
                              String serverError) {
        this.activity = activity;
        this.progressbar = progressbar;
        this.relatedLinksLayout = relatedLinksLayout;
        this.serverError = serverError;
    }

    @Override
    public void onAddOk() {


        KrApiSession krapiSession = new KrApiSession(activity, MainActivity.getKrApiInput(activity));
        // clearPods runs before createAll, so every add starts from cleared pods.
        krapiSession.clearPods();
        krapiSession.createAll();

        MainActivity.getKrApiRendering(activity).createSession();

        KrApiChecker krapiChecker = new KrApiChecker();

        krapiChecker.setCheckListener(new MainActivityCheckerListener(this));

        // The progress-bar count is set before runChecker, ahead of the onNext updates that the
        // run produces.
        MainActivity.getKrApiRendering(activity).setCountOnProgressBar();
        krapiChecker.runChecker(activity, krapiSession);


    }

    @Override
    public void onChoicer() {
        KrApiChoicer krapiChoicer = new KrApiChoicer(activity, MainActivity.getKrApiInput(activity));

        krapiChoicer.setChoiceListener(new MainActivityChoicerListener(this, krapiChoicer));

        krapiChoicer.run();
    }

}
