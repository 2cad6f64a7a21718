package com.pelvaro.main.pixer;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain "about" screen opened from the settings.
 */
public class AboutUsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
    }
}
