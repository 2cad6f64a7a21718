package com.pelvaro.main.pixer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Menu screen that opens the share, group-invite or introduce-app screen. Handlers take a View to
 * match the android:onClick signature, and this class sets no listeners itself.
 */
public class InviteFriendActivity extends Activity {

    private String TAG = InviteFriendActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitefriend);
    }

    public void onBackClick(View v) {
        // Closes without returning a result.
        finish();
    }

    //Share To Friend Button Func
    public void shareToFriend(View view) {      //Go to ShareFrameActivity
        Intent intent = new Intent();
        intent.setClass(InviteFriendActivity.this, ShareFrameActivity.class);
        startActivity(intent);
    }

    //Invite To Group Button Func
    public void inviteToGroup(View view) {      //Go to Invite-Group Activity (InviteFriendGroupActivity.class)
        Intent intent = new Intent();
        intent.setClass(InviteFriendActivity.this, InviteFriendGroupActivity.class);
        startActivity(intent);
    }

    //Introduce Apps Button Func
    public void introduceApp(View view) {      //Go to IntroduceAppActivity
        Intent intent = new Intent();
        intent.setClass(InviteFriendActivity.this,IntroduceAppActivity.class);
        startActivity(intent);
    }

}
