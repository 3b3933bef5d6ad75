/*
 * Click handler that passes the package name org.milara.equals to MainActivity.goToApp, which
 * launches that app or opens its store page.
 */
package org.milara.diffequals;

import android.view.View;

class EqualsAppClickListener implements View.OnClickListener{
    final MainActivity activity;

    EqualsAppClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.goToApp("org.milara.equals");
    }
}
