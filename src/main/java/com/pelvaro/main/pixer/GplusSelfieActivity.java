/*
 * Settings screen with a single switch for the selfie flag stored in Preferences. On devices
 * without Bluetooth LE the switch is hidden and a not-supported message is shown instead. The
 * switch's selected state is read from Preferences on create and on every resume, and written back
 * when it is tapped.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class GplusSelfieActivity extends Activity {

    private String TAG = "GplusSelfieActivity";
    private Preferences mPref;
    private Button mSelfieSwitch;
    private TextView mNotSupport;
    private Boolean mIsCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gplusselfie);

        mPref = Preferences.getInstance();
        mSelfieSwitch = (Button) findViewById(R.id.mySwitch);
        mNotSupport = (TextView) findViewById(R.id.not_support);

        // The Bluetooth LE system feature decides whether the switch or the not-supported message
        // is shown.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mSelfieSwitch.setVisibility(View.GONE);
            mNotSupport.setVisibility(View.VISIBLE);
        } else {
            mSelfieSwitch.setVisibility(View.VISIBLE);
            mNotSupport.setVisibility(View.GONE);
            mSelfieSwitch.setSelected(mPref.getSelfieStatus());

            //Set text like Multiple Color
            String sub = getString(R.string.start_gplus_selfie);
            SpannableString subSpan = new SpannableString(sub);
            // The subtitle is gray and 80% size, appended on its own line under the button's
            // label.
            subSpan.setSpan(new ForegroundColorSpan(0xFFAAAAAA), 0, sub.length(), 0);
            subSpan.setSpan(new RelativeSizeSpan((float)0.8), 0, sub.length(), 0);

            Spannable textResume = new SpannableStringBuilder(mSelfieSwitch.getText()+"\n").append(subSpan);
            mSelfieSwitch.setText(textResume);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored flag on each resume so the switch matches Preferences.
        mSelfieSwitch.setSelected(mPref.getSelfieStatus());
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    public void onSelfieSwitchClick(View v) {

        //update UI
        mIsCheck = !v.isSelected();
            // update flag
            if (mPref.getSelfieStatus() != mIsCheck) {
                // The flag is written only when it differs from the stored one; the button's
                // selected state then shows the new value.
                mPref.setSelfieStatus(mIsCheck);
            }
        v.setSelected(mIsCheck);

    }
}
