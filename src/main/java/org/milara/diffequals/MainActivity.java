package org.milara.diffequals;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import self.milara.examapp.ExamappActivity;
import self.milara.krapi.KrApiInput;
import self.milara.krapi.KrApiRendering;

public class MainActivity extends AppCompatActivity {

    // The rendering, input and ads of a screen of this activity, which the listeners of this package
    // reach through the getters below. This activity shows no screen (it hands off in onCreate), so
    // nothing sets them.
    private KrApiRendering krApiRendering;
    private KrApiInput krApiInput;
    private static boolean show_ads; // true or false show ads
    private AdView adViewTop;
    private AdView adViewBottom;
    private InterstitialAd interstitial; //google interstitial ads

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hands off straight to the exam activity; this activity sets no layout of its own.
        Intent examappIntent = new Intent(this,ExamappActivity.class);
        startActivity(examappIntent);

    }



    static KrApiRendering getKrApiRendering(MainActivity activity) {
        return activity.krApiRendering;
    }

    static KrApiInput getKrApiInput(MainActivity activity) {
        return activity.krApiInput;
    }

    static boolean isShowAds() {
        return show_ads;
    }

    static AdView getAdViewTop(MainActivity activity) {
        return activity.adViewTop;
    }

    static AdView getAdViewBottom(MainActivity activity) {
        return activity.adViewBottom;
    }

    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /** go to app by package name **/
    public void goToApp(String packageName) {
        //get launch intent
        Intent intent = this.getPackageManager().getLaunchIntentForPackage(packageName);
        //check if app is installed
        if (intent == null) { //if not go to google play to download
            // A null launch intent means the package is not installed, so its store page is opened
            // instead.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        // start in a new task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }
}
