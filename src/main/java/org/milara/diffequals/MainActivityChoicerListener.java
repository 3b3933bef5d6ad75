/*
 * Shows a choicer's results once it finishes. MainActivityInputListener.onChoicer creates the
 * choicer, registers this listener holding that same choicer, then runs it; onComplete hands the
 * choicer to the activity's rendering.
 */
package org.milara.diffequals;

import self.milara.krapi.KrApiChoicer;
import self.milara.krapi.KrApiChoicerListener;

/**
 * Choicer listener
 * */


class MainActivityChoicerListener implements KrApiChoicerListener {
    final MainActivityInputListener owner;
    final KrApiChoicer choicer;

    MainActivityChoicerListener(MainActivityInputListener owner, KrApiChoicer choicer) {
        this.owner = owner;
        this.choicer = choicer;
    }

    @Override
    public void onComplete() {
        MainActivity.getKrApiRendering(owner.activity).showChoices(choicer);
    }


}
