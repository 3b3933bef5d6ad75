// Stand-in for EasyRatingDialog (com.github.fernandodev.easyratingdialog.library): counts app starts
// and, after a few, asks the user to rate the app (the erd_* strings of the app's resources).
package com.github.fernandodev.easyratingdialog.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been started a few times.
 */
public class EasyRatingDialog {

    /** Starts counted before the dialog is shown. */
    private static final int STARTS_BEFORE_ASKING = 5;
    private static final String KEY_STARTS = "erd_starts";
    private static final String KEY_NEVER = "erd_never";

    private final Context context;
    private final SharedPreferences prefs;

    /**
     * @param context The activity that shows the dialog.
     */
    public EasyRatingDialog(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("easy_rating_dialog", Context.MODE_PRIVATE);
    }

    /**
     * Counts one start of the app.
     */
    public void onStart() {
        prefs.edit().putInt(KEY_STARTS, prefs.getInt(KEY_STARTS, 0) + 1).apply();
    }

    /**
     * Shows the rating dialog when the app has been started often enough and the user has not
     * declined or rated yet.
     */
    public void showIfNeeded() {
        if (prefs.getBoolean(KEY_NEVER, false) || prefs.getInt(KEY_STARTS, 0) < STARTS_BEFORE_ASKING) return;
        new AlertDialog.Builder(context)
                .setTitle(R.string.erd_title)
                .setMessage(R.string.erd_message)
                .setPositiveButton(R.string.erd_rate_now, (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_NEVER, true).apply();
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                })
                .setNeutralButton(R.string.erd_remind_me_later,
                        (dialog, which) -> prefs.edit().putInt(KEY_STARTS, 0).apply())
                .setNegativeButton(R.string.erd_no_thanks,
                        (dialog, which) -> prefs.edit().putBoolean(KEY_NEVER, true).apply())
                .show();
    }
}
