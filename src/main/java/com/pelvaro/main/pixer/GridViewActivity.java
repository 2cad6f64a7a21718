/*
 * Shows one photo album in a grid, and tapping a photo opens EditActivity with its path and the
 * frame MAC list from the intent. The activity finishes at once if no devices are known. On each
 * resume it shows a tutorial overlay if the tutorial is not skipped or the user type is 2. For
 * user type 2 it also schedules a finish when the guest login time runs out, and cancels that in
 * onPause.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Arrays;

public class GridViewActivity extends Activity {
	private GridView gridView;
	private GridViewAdapter adapter;
	private PixerDataTracker mPixer;
	private PhotoUpImageBucket photoUpImageBucket;
	private static final String TAG = "GridViewActivity";
	private Preferences	mPref;
	private FrameBar		mFrameBar;
	private boolean mTutorial = false;
	private static final int EVENT_GUEST_TIMEOUT = 104;
	/**
	 * Runs on the main thread. Its only message is the guest timeout, which closes the screen.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_GUEST_TIMEOUT:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Finishing inside onCreate sends the activity straight to onDestroy, so onResume never
		// runs with the fields unset.
		if (Devices.mDevices.size() == 0) {
			finish();
		} else {
			setContentView(R.layout.activity_gridview);

			mPixer = PixerDataTracker.getInstance(this);

			Intent intent = getIntent();

			// Expects the album under "imagelist" and the frame MACs under "frameList".
			photoUpImageBucket = (PhotoUpImageBucket) intent.getSerializableExtra("imagelist");
			final String[] frameMacAddress = intent.getStringArrayExtra("frameList");

			TextView title = (TextView) findViewById(R.id.album_name);
			title.setText(photoUpImageBucket.getBucketName());

			gridView = (GridView) findViewById(R.id.main_page_gridview);
			adapter = new GridViewAdapter(photoUpImageBucket.getImageList(), this);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Looks up the photo path by its grid position and passes the frame list on
					// unchanged.
					String p = adapter.takepath(position);
					Intent intent = new Intent(GridViewActivity.this, EditActivity.class);
					intent.putExtra("selectIma", p);
					intent.putExtra("frameList", frameMacAddress);
					startActivity(intent);
				}
			});

			mPref = Preferences.getInstance();
			mFrameBar = (FrameBar) findViewById(R.id.frame_bar);
			// The frame bar is filled with the frames from the intent.
			mFrameBar.update(Arrays.asList(frameMacAddress), true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// User type 2 always sees the tutorial, even if it was skipped.
		if ((mPref.getSkipTutor() == false) || (mPref.getUserType() == 2)){
			showTutorial();
		} else {
			dismissTutorial();
		}

		if (mPref.getUserType() == 2) {
			final long remain = mPixer.getGuestLoginRemainingTimeMs();
			// A remaining time of 0 means the guest time is already over; otherwise the finish is
			// scheduled for exactly the remaining milliseconds.
			if (remain == 0) {
				finish();
			} else {
				mHandler.sendEmptyMessageDelayed(EVENT_GUEST_TIMEOUT, remain);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pending timeout is cancelled while the screen is paused, and onResume schedules it
		// again with a fresh remaining time.
		mHandler.removeMessages(EVENT_GUEST_TIMEOUT);
	}

	public void onBackClick(View v) {
		finish();
	}

	private void showTutorial() {
		// The mTutorial flag prevents repeated visibility changes when the state has not changed.
		if (!mTutorial) {
			mTutorial = true;
			findViewById(R.id.shadow_layer).setVisibility(View.VISIBLE);
			findViewById(R.id.tutorial_03_messgae).setVisibility(View.VISIBLE);
		}
	}

	private void dismissTutorial() {
		if (mTutorial) {
			mTutorial = false;
			findViewById(R.id.shadow_layer).setVisibility(View.INVISIBLE);
			findViewById(R.id.tutorial_03_messgae).setVisibility(View.INVISIBLE);
		}
	}
}
