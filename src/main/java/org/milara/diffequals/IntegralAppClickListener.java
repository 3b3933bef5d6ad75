/*
 * Click handler that passes the package name org.milara.integral to MainActivity.goToApp, which
 * launches that app or opens its store page.
 */
package org.milara.diffequals;

import android.view.View;

class IntegralAppClickListener implements View.OnClickListener{
    final MainActivity activity;

    IntegralAppClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.goToApp("org.milara.integral");
    }
}
