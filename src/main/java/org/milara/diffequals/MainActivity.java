package org.milara.diffequals;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import self.milara.examapp.ExamappActivity;

public class MainActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hands off straight to the exam activity; this activity sets no layout of its own.
        Intent examappIntent = new Intent(this,ExamappActivity.class);
        startActivity(examappIntent);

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
