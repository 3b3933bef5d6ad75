/*
 * Function callback that, when invoked, shows the stored message as a short toast and hides the
 * progress bar of MainActivity's rendering; it ignores its invoke arguments.
 */
package org.milara.diffequals;

import android.widget.Toast;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.Function;

class ToastRetryFunction implements Function {
    final MainActivity activity;
    final String message;

    ToastRetryFunction(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void invoke($ droidQuery, Object... objects) {
        $.with(activity).toast(message, Toast.LENGTH_SHORT);
        MainActivity.getKrApiRendering(activity).hideProgressBar();
    }
}
