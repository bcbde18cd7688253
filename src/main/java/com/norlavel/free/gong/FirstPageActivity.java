/*
 * An activity that only inflates the activity_first_page layout when created; it keeps no state
 * and handles no input.
 */
package com.norlavel.free.gong;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class FirstPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_page);


    }

}
