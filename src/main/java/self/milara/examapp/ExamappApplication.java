package self.milara.examapp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application of the app; it keeps the one analytics tracker.
 */
public class ExamappApplication extends Application {

    private Tracker mTracker; //google analytics tracker

    /** the tracker of the app, made on first use from xml/global_tracker */
    public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
