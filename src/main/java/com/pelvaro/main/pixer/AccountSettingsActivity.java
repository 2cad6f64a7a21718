/*
 * Shows the signed-in user's account (avatar, display name and email) and lets the user edit the
 * name and avatar and change the password. onCreate fills the views from Preferences and loads a
 * saved avatar from a private file named after the user id. onEditClick toggles between view and
 * edit mode; leaving edit mode sends a name update and stores any newly picked avatar. Picking an
 * avatar chains two activity results, a content chooser (request 1) and a crop intent (request 2)
 * that writes to a temp file, and the result is masked into a circle and held in mHeadBmp until
 * saved. Server replies come back through RequestTask, which routes them by a numeric tag.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingsActivity extends Activity {
	private String TAG = "AccountSettingsActivity";
	private ImageView mHead;
	private EditText mName;
	private TextView mEmail;
	Preferences mPref;
	/**
	 * Keeps the EditText's own background so edit mode can restore it; view mode clears it so the
	 * name reads as plain text.
	 */
	private Drawable mNameBackground;
	/**
	 * True while in view mode; onEditClick flips it on every call.
	 */
	private boolean test = true;
	private TextView myImageViewText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accountsettings);

		mPref = Preferences.getInstance(null);
		mHead = (ImageView) findViewById(R.id.head);
		myImageViewText = (TextView) findViewById(R.id.myImageViewText);
		mHead.setClickable(false);
		myImageViewText.setVisibility(View.INVISIBLE);
		// If the avatar file is missing or cannot be decoded, the exception is ignored and the
		// layout's default background stays.
		try {
			Bitmap savedBmp;
			InputStream in = openFileInput(mPref.getUserId() + "_head.png");
			try {
				savedBmp = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			mHead.setBackground(new BitmapDrawable(getResources(), savedBmp));
		} catch (Exception e) {

		}

		mName = (EditText) findViewById(R.id.name);
		mNameBackground = mName.getBackground();
		mName.setBackground(null);
		mName.setText(mPref.getUserName());
		mEmail = (TextView) findViewById(R.id.email);
		mEmail.setText(mPref.getUserId());
		mPasswordView = findViewById(R.id.password);
	}

	public void onBackPressed() {
		String name = mName.getText().toString();
		// Unsaved work means the field differs from the stored name or an avatar was picked but
		// not yet saved; mHeadBmp is only cleared after saving in onEditClick.
		if (!mPref.getUserName().equals(name) || (mHeadBmp != null)) {
			new AlertDialog.Builder(this).setMessage(R.string.quit_without_saving).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AccountSettingsActivity.this.finish();
				}
			}).show();
		} else {
			finish();
		}
	}

	public void onBackClick(View view) {
		onBackPressed();
	}

	public void onEditClick(View v) {
		if (test) {
			myImageViewText.setVisibility(View.VISIBLE);
			mHead.setClickable(true);
			mName.setEnabled(true);
			mPasswordView.setVisibility(View.VISIBLE);
			mName.setBackground(mNameBackground);
			test = false;
		} else {
			myImageViewText.setVisibility(View.INVISIBLE);
			mHead.setClickable(false);
			mPasswordView.setVisibility(View.GONE);
			test = true;

			mName.setBackground(null);
			mName.setEnabled(false);

			// Hides the soft keyboard now that the name can no longer be edited.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			String name = mName.getText().toString();
			// Only a changed name sends a request. The stored name is updated later in
			// handleChName and only on code 200, so a failed request leaves Preferences unchanged.
			if (!mPref.getUserName().equals(name)) {
				new RequestTask(20).execute(PixerApi.MEMBER_UPDATE_INFO, PixerApi.requestUpdateInfo(mPref.getAccessToken(), mPref.getUserId(), name, true));
			}

			if (mHeadBmp != null) {
				// Separate try blocks, so a failure updating the main screen's avatar still lets
				// the file save run.
				try {
					MainActivity.headView.setBackground(new BitmapDrawable(getResources(), mHeadBmp));
				} catch (Exception e) {
					Log.d(TAG, "exception", e);
				}
				try {
					EditActivity.saveBitmap(mHeadBmp, openFileOutput(mPref.getUserId() + "_head.png", Context.MODE_PRIVATE));

				} catch (Exception e) {
					Log.d(TAG, "exception", e);
				}
				// Clearing marks the avatar as saved, so onBackPressed stops asking for
				// confirmation.
				mHeadBmp = null;
			}
		}

	}

	public void onPhotoChangeClick(View v) {

		Log.d(TAG, "onPhotoChangeClick");
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		// Request code 1 makes onActivityResult start cropping the chosen image.
		startActivityForResult(Intent.createChooser(intent, null), 1);
	}

	// Cuts a square of the shorter side from the top-left corner and masks it with a circle.
	public static Bitmap getCircleBmp(Bitmap bmp) {
		Bitmap bmOut;
		int w, h;
		w = bmp.getWidth();
		h = bmp.getHeight();
		// Example: a 300x200 bitmap gives a 200x200 output, a circle of radius 100 at (100,100),
		// and the source rect (0,0,200,200) takes its left part.
		if (w > h) {
			w = h;
		} else {
			h = w;
		}

		bmOut = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOut);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);

		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);

		// Clears the output to fully transparent, so everything outside the circle stays
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(rectF.left + rectF.width() / 2, rectF.top + rectF.height() / 2, w / 2, paint);

		// SRC_IN keeps bitmap pixels only where the circle was painted, so the circle's colour
		// matters only through its opaque alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, rect, rect, paint);

		return bmOut;
	}

	File mTempFile;
	Uri mTempfileUri;

	/**
	 * Returns null when the Uri cannot be opened or decoded; the caller checks for that.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (FileNotFoundException e) {
			Log.d(TAG, "exception", e);
		} catch (IOException e) {
			Log.d(TAG, "exception", e);
		}
		return bitmap;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			try {
				// The temp file is opened to all users because the crop result is written by
				// whatever activity handles the crop intent, through this file Uri.
				mTempFile = File.createTempFile("head_pic", ".jpg", null);
				mTempFile.setReadable(true, false);
				mTempFile.setWritable(true, false);
				mTempfileUri = Uri.fromFile(mTempFile);
			} catch (IOException e) {
				Log.d(TAG, "IOException", e);
				return;
			}
			if (null != uri) {
				Log.d(TAG, "uri=" + uri + "mTempfileUri=" + mTempfileUri);
				// Asks for a 1:1 crop scaled to 256x256, written to the temp file as PNG rather
				// than returned in the result intent.
				Intent intent = new Intent("com.android.camera.action.CROP").setDataAndType(uri, "image/*").setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra("crop", true).putExtra("outputX", 256).putExtra("outputY", 256).putExtra("aspectX", 1).putExtra("aspectY", 1).putExtra("return-data", false).putExtra(MediaStore.EXTRA_OUTPUT, mTempfileUri)
						.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

				startActivityForResult(intent, 2);
			}
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// Masks the crop into a circle and shows it as a preview only; saving waits for
			// onEditClick. The temp file is deleted whether or not decoding worked.
			Bitmap cropBmp = (mTempfileUri == null) ? null : decodeUriAsBitmap(mTempfileUri);
			if (cropBmp != null) {
				mHeadBmp = getCircleBmp(cropBmp);
				mHead.setBackground(new BitmapDrawable(this.getResources(), mHeadBmp));
			}
			if (mTempFile != null) {
				mTempFile.delete();
			}
		}
	}

	Bitmap mHeadBmp;
	private View mPasswordView;

	public void onChpwdClick(View v) {

		Log.d(TAG, "onChpwdClick");
		View view = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
		final EditText oldPwdText = (EditText) view.findViewById(R.id.old_password);
		final EditText newPwdText = (EditText) view.findViewById(R.id.new_password);
		final EditText confText = (EditText) view.findViewById(R.id.confirm_password);

		// The positive button gets a null listener here and is overridden after show(), so a
		// mismatched confirmation does not close the dialog.
		final AlertDialog passEdit = new AlertDialog.Builder(this).setView(view).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, null).show();

		passEdit.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ((oldPwdText.length() != 0) && (newPwdText.length() != 0) && (newPwdText.length() != 0)) {
					String oldPwd = oldPwdText.getText().toString();
					String newPwd = newPwdText.getText().toString();
					String confPwd = confText.getText().toString();

					// A match sends the request tagged 10 and closes the dialog before the reply
					// arrives; a mismatch shows a toast and keeps it open.
					if (newPwd.equals(confPwd)) {
						new RequestTask(10).execute(PixerApi.MEMBER_CHANGE_PASSWORD, PixerApi.requestChangePassword(mPref.getAccessToken(), mPref.getUserId(), oldPwd, newPwd));
						passEdit.dismiss();

					} else {
						Toast.makeText(AccountSettingsActivity.this, R.string.confirm_password, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Code stays -1 when the reply is null or has no "Code" and is then reported as a connection
	 * error. If "Code" parses but "Message" is missing, the code is kept and the message is empty.
	 */
	private void handleChPwd(JSONObject json) {
		int code = -1;
		String msg = "";
		if (json != null) {
			try {
				code = json.getInt("Code");
				msg = json.getString("Message");
			} catch (JSONException e) {
				Log.d(TAG, "exception", e);
			}
		}

		if (code == 200) {
			showToast(getString(R.string.change_password_success));
		} else if (code == -1) {
			showToast(getString(R.string.connection_error));

		} else {
			showToast(getString(R.string.general_request_error, code, msg));
		}
	}

	private void handleChName(JSONObject json) {
		int code = -1;
		String msg = "";
		if (json != null) {
			try {
				code = json.getInt("Code");
				msg = json.getString("Message");
			} catch (JSONException e) {
				Log.d(TAG, "exception", e);
			}
		}

		if (code == 200) {
			// Saves the field's current text, not the value that was sent, so edits made during
			// the request would be stored.
			mPref.setUserName(mName.getText().toString());
		} else if (code == -1) {
			showToast(getString(R.string.connection_error));

		} else {
			showToast(getString(R.string.general_request_error, code, msg));
		}
	}

	/**
	 * Tag 10 routes a reply to handleChPwd and tag 20 to handleChName; any other tag drops the
	 * reply.
	 */
	private class RequestTask extends PixerApi.PostTask {

		int mMsg = -1;

		public RequestTask(int msg) {
			mMsg = msg;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (mMsg == 10) {
				handleChPwd(json);
			} else if (mMsg == 20) {
				handleChName(json);
			}
		}
	}

	void showToast(String m) {
		// Uses the application context and centres the toast, shown for the long duration.
		Toast t = Toast.makeText(this.getApplicationContext(), m, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
}
