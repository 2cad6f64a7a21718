/*
 * Screen that offers an invitation text to several third-party messaging apps. onCreate builds the
 * text once from a string resource, a link prefix and the stored user id. Each click handler first
 * checks that the target package is installed, showing a toast and stopping if it is not. It then
 * sends the text as plain text to a fixed activity of that package, in a new task.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

public class ShareFriendByCommunityActivity extends Activity {
	/**
	 * The leading space separates the link from the resource text, and the user id is appended to
	 * this prefix to complete the link.
	 */
	private static final String Pixer_Invite_Website = " http://dev.vendor.example/applink/?Id=";
	private String mInvitationText;

	private String TAG = ShareFriendByCommunityActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_community_invite_friend);
		Preferences pref = Preferences.getInstance();
		mInvitationText = getString(R.string.invite_3rd_friends)
				+ Pixer_Invite_Website + pref.getUserId();
	}

	public void onFBClick(View v){
		try{
			// getApplicationInfo serves only as an installed check; NameNotFoundException means
			// the package is missing, so the explicit intent below would have no target.
			getPackageManager().getApplicationInfo("com.facebook.orca", 0);
		} catch (PackageManager.NameNotFoundException e) {
			DialogUtil.showToast(this, R.string.no_Messenger);
			return;
		}

		// Naming the component sends the text straight to that app with no chooser; text/plain
		// with EXTRA_TEXT carries the invitation.
		Intent intent = new Intent(Intent.ACTION_SEND)
				.setClassName("com.facebook.orca", "com.facebook.messenger.intents.ShareIntentHandler")
				.setPackage("com.facebook.orca")
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, mInvitationText);
		startActivity(intent);
	}

	public void onLineClick(View v){
		try{
			getPackageManager().getApplicationInfo("jp.naver.line.android", 0);
		} catch (PackageManager.NameNotFoundException e) {
			DialogUtil.showToast(this, R.string.no_Line);
			return;
		}

		Intent intent = new Intent(Intent.ACTION_SEND)
				.setClassName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity")
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, mInvitationText);
		startActivity(intent);
	}

	public void onWeiboClick(View v){
		try {
			getPackageManager().getApplicationInfo("com.sina.weibo", 0);
		} catch (PackageManager.NameNotFoundException e) {
			DialogUtil.showToast(this, R.string.no_Weibo);
			return;
		}

		Intent intent = new Intent(Intent.ACTION_SEND)
				.setClassName("com.sina.weibo", "com.sina.weibo.EditActivity")
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, mInvitationText);
		startActivity(intent);
	}

	public void onWeChatClick (View v){
		try {
			getPackageManager().getApplicationInfo("com.tencent.mm", 0);
		} catch (PackageManager.NameNotFoundException e) {
			DialogUtil.showToast(this, R.string.no_WeChat);
			return;
		}

		Intent intent = new Intent(Intent.ACTION_SEND)
				.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, mInvitationText);
		startActivity(intent);
	}

	public void onQQClick(View v){
		String QQ = "com.tencent.mobileqq";
		// Tries the first package name, then the second; the variable keeps whichever is found,
		// and the same activity class name is used with either.
		try{
			getPackageManager().getApplicationInfo(QQ, 0);
		} catch (PackageManager.NameNotFoundException e) {
			try {
				QQ = "com.tencent.mobileqqi";
				getPackageManager().getApplicationInfo(QQ, 0);
			} catch (PackageManager.NameNotFoundException e1) {
				DialogUtil.showToast(this, R.string.no_QQ);
				return;
			}
		}

		Intent intent = new Intent(Intent.ACTION_SEND)
				.setClassName(QQ, "com.tencent.mobileqq.activity.JumpActivity")
				.setType("text/plain")
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(Intent.EXTRA_TEXT, mInvitationText);
		startActivity(intent);
	}

	public void onDoneClick(View v) {
		// finishAffinity closes this screen and the activities below it in its task that share its
		// affinity, leaving the new MainActivity.
		startActivity(new Intent(this, MainActivity.class));
		finishAffinity();
	}
	
}
