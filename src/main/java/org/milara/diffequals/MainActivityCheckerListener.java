/*
 * Relays the progress of the KrApiChecker run started in MainActivityInputListener.onAddOk back to
 * the owner's activity. onNext moves the progress bar and onTick fills the rendered session as
 * pods finish. onComplete and onStopAttempts both end the run by hiding the progress bar and
 * revealing the related-links grid. onComplete also brings up ads when they are enabled, and
 * onStopAttempts shows the owner's serverError text as a short toast.
 */
package org.milara.diffequals;

import android.view.View;
import android.widget.Toast;

import self.milara.krapi.KrApiCheckerListener;
import self.milara.krapi.KrApiSession;
import self.philbrown.droidQuery.$;

/**
* Checker listener
 * */


class MainActivityCheckerListener implements KrApiCheckerListener {
    final MainActivityInputListener owner;

    MainActivityCheckerListener(MainActivityInputListener owner) {
        this.owner = owner;
    }

    @Override
    public void onNext(KrApiSession krapiCheckerSession) {

        // The progress value is the session's count of completed pods.
        owner.progressbar.setProgress(krapiCheckerSession.getCompletePodNums());

    }
    @Override
    public void onSessionSuccess() {
        MainActivity.getKrApiRendering(owner.activity).showSession();
    }
    @Override
    public void onComplete() {
        MainActivity.getKrApiRendering(owner.activity).hideProgressBar();
        owner.relatedLinksLayout.setVisibility(View.VISIBLE);
        // isShowAds reads a static flag, so one setting governs every MainActivity instance.
        if (MainActivity.isShowAds()) {
            owner.activity.displayInterstitial();
            MainActivity.getAdViewTop(owner.activity).setVisibility(View.VISIBLE);
            MainActivity.getAdViewBottom(owner.activity).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTick(KrApiSession krapiCheckerSession) {
        MainActivity.getKrApiRendering(owner.activity).fillSession(krapiCheckerSession);
    }

    @Override
    public void onStopAttempts() {
        MainActivity.getKrApiRendering(owner.activity).hideProgressBar();
        owner.relatedLinksLayout.setVisibility(View.VISIBLE);
        $.with(owner.activity).toast(owner.serverError, Toast.LENGTH_SHORT);
    }

}
