/*
 * Screen that offers to pair a new frame, skip that step, or log out. The add button opens
 * PairingActivity and keeps this screen on the back stack. The skip button clears the
 * show-new-frame preference, opens MainActivity and finishes this screen. Logout asks for
 * confirmation, then posts a logout request through SendRegisterIDTask. Only a response whose Code
 * is 200 clears the stored access token and returns to EntryActivity.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

public class NewFrameActivity extends Activity {


    private static final String TAG = "NewFrameActivity";
    private Preferences mPref = null;

    private Button addnewframeButton;
    private Button passButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_frame);

        mPref = Preferences.getInstance();

        addnewframeButton = (Button) findViewById(R.id.addnewframe);
        passButton = (Button) findViewById(R.id.pass);

        addnewframeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(NewFrameActivity.this, PairingActivity.class);
                startActivity(intent);
            }
        });

        passButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPref.setShowNewFrame(false);
                Intent intent = new Intent();
                intent.setClass(NewFrameActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // ORing in the flag keeps the paint flags the button already has while adding the
        // underline.
        passButton.setPaintFlags(passButton.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Handles user clicking on the logout button.
     * @param v The view that was clicked.
     */
    public void onLogoutClick(View v) {
        // Choosing No sends nothing. Choosing Yes starts the logout request, and this screen stays
        // open until the response is handled.
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_to_logout)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new SendRegisterIDTask().execute(PixerApi.MEMBER_LOGOUT , PixerApi.requestLogout());
                    }
                })
                .show();
    }
    /**
     * Handles the logout response. A null response is ignored. A response without a Message or
     * Code key makes org.json throw, which is only logged. Any Code other than 200 leaves the user
     * logged in on this screen.
     */
    private class SendRegisterIDTask extends PixerApi.PostTask  {
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null) {
                try {
                    String Message = jsonObject.getString("Message");
                    int Code =jsonObject.getInt("Code") ;
                    Log.d(TAG, "Message=" + Message+ "Code=" + Code);
                    if(Code==200)
                    {
                        // The token is cleared before EntryActivity starts and this activity
                        // finishes.
                        mPref.setAccessToken(null);
                        startActivity(new Intent(getApplicationContext(), EntryActivity.class));
                        finish();
                    }
                  } catch (JSONException e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }



}
