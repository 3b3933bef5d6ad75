package org.milara.diffequals;

import android.content.Intent;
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



}
